/*
 * Contract for receiving each JSON response object that is delivered.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.JsonObject;

public interface PwResponseListener {
	void onPwResponse(JsonObject pwResponse);
}
