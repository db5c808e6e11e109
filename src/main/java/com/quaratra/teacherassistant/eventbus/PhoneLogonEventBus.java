package com.quaratra.teacherassistant.eventbus;

/** WeChat's authorisation code (null when cancelled or denied). */
public class PhoneLogonEventBus {
    public String code;

    public PhoneLogonEventBus(String code) {
        this.code = code;
    }
}
