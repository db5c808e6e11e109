package com.quaratra.teacherassistant.eventbus;

/** A choice in the personal information lists: type "1" sex, "2" city. */
public class CityEventBus {
    public String type;
    public String name;

    public CityEventBus(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
