package com.quaratra.teacherassistant.javabean;

/** A sex choice; isxz marks the chosen one. */
public class PersonaalBean {
    public String name;
    public boolean isxz;

    public PersonaalBean(String name) {
        this.name = name;
    }
}
