/*
 * Gson fills the list of numbers that calls are forwarded to from the reply's "numbers" array.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Call forwarding status: the numbers calls are forwarded to.
 */
public class CallForwardingStatusResponse extends PwResponse {

    /**
     * Empty rather than null when the key is missing.
     */
    @SerializedName("numbers")
    private List<String> numbers = new ArrayList<>();

    public List<String> getNumbers() {
        return numbers;
    }
}
