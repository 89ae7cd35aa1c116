/*
 * Gson reads the reply's "phones" array into a list of string maps. The list starts empty, so a
 * missing key leaves no entries.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's mobile phones, each a one-entry map of number to label.
 */
public class MobilePhonesResponse extends PwResponse {

    @SerializedName("phones")
    private List<Map<String, String>> phones = new ArrayList<>();

    public List<Map<String, String>> getPhones() {
        return phones;
    }
}
