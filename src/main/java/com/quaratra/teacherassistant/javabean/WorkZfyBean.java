package com.quaratra.teacherassistant.javabean;

/** A written blessing: its text and time. */
public class WorkZfyBean {
    public String content;
    public String addtime;
}
