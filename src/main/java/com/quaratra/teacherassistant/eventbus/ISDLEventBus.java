package com.quaratra.teacherassistant.eventbus;

/** Login state: "1" logged in (refetch the user), "2" logged out. */
public class ISDLEventBus {
    public String type;

    public ISDLEventBus(String type) {
        this.type = type;
    }
}
