/*
 * Immutable name/value pair, built once and read through its getters.
 */
package com.zenvavan.glocomgo.ui.phone.call;

/**
 * One name/value line of the call statistics list.
 */
public class CallInfoParameter {
    private String name;
    private String value;

    public CallInfoParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Example: name "codec" and value "PCMU" give "codec=PCMU".
        return name + "=" + value;
    }
}
