/*
 * Gson-mapped caller ID blocking status. The block and next integers read as true only when
 * exactly 1, so 0, 2 or a missing key read as false.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class CallerIdStatusResponse extends PwResponse {

	@SerializedName("block") private int blocked;
	@SerializedName("next") private int blockedForNextCall;

	public boolean getBlockedForNextCall() {
		return (blockedForNextCall == 1);
	}

	public void setBlockedForNextCall(int blockedForNextCall) {
		this.blockedForNextCall = blockedForNextCall;
	}

	public boolean getBlocked() {
		return (blocked == 1);
	}

	public void setBlocked(int blocked) {
		this.blocked = blocked;
	}
}
