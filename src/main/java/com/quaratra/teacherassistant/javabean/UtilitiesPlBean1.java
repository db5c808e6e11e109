/*
 * Holds a chip's label and its isxz flag, which starts false.
 */
package com.quaratra.teacherassistant.javabean;

/** A blessing category chip. */
public class UtilitiesPlBean1 {
    public String name;
    public boolean isxz;

    public UtilitiesPlBean1(String name) {
        this.name = name;
    }
}
