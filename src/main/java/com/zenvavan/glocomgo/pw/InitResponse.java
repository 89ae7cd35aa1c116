/*
 * Gson fills the list from the reply's "responses" array, and each entry is left as a raw
 * JsonObject for its own parser.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to "init": each entry is the reply the stand-alone command would give, with its own
 * "action" key.
 */
public class InitResponse extends PwResponse {
    /**
     * Starts as an empty list, so a reply without this key gives no entries rather than null.
     */
    @SerializedName("responses")
    private List<JsonObject> responses = new ArrayList<>();

    public List<JsonObject> getInitResponses() {
        return responses;
    }
}
