package com.quaratra.teacherassistant.javabean;

/** Posted when a video was made: HomeActivity shows the works tab, refreshed. */
public class ZhizuoEventBus {
    public String type;

    public ZhizuoEventBus(String type) {
        this.type = type;
    }
}
