/*
 * Gson reads the "numbers" array as a list of string maps.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Numbers the user may show as caller ID, each a one-entry map of number to label.
 */
public class CallerIdNumbersResponse extends PwResponse {

    /**
     * Starts empty, so a reply without "numbers" yields no entries instead of null.
     */
    @SerializedName("numbers")
    private List<Map<String, String>> numbers = new ArrayList<>();

    public List<Map<String, String>> getNumbers() {
        return numbers;
    }
}
