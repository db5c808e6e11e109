package com.quaratra.teacherassistant.javabean;

/** A city of the city list. */
public class PersonalCityBean {
    public String name;
    /** The initial letter, shown (isxs) on the first city of its letter. */
    public String szm;
    public boolean isxs;
    public boolean isxz;

    public PersonalCityBean(String name, String szm, boolean isxs) {
        this.name = name;
        this.szm = szm;
        this.isxs = isxs;
    }
}
