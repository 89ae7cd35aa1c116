/*
 * Callback for each non-event JSON object the connection reads.
 */
package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

public interface PwResponseListener {
    void onPwResponse(JsonObject pwResponse);
}
