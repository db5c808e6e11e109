package com.quaratra.teacherassistant.eventbus;

/** Login state: "1" logged in (refetch the user), "2" logged out, "3" profile changed (refetch the header). */
public class ISDLEventBus {
    public String type;

    public ISDLEventBus(String type) {
        this.type = type;
    }
}
