package com.quaratra.teacherassistant.eventbus;

/** The blessing category chosen in Utilities. */
public class UtilitiesEventBus {
    public String name;

    public UtilitiesEventBus(String name) {
        this.name = name;
    }
}
