/*
 * Gson-mapped response that holds the conference number the server sends under the JSON key
 * conf_number.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class AddToCallResponse extends PwResponse {

	@SerializedName("conf_number")
	private String conferenceNumber;

	public String getConferenceNumber() {
		return conferenceNumber;
	}
}
