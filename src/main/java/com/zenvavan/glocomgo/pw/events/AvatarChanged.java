/*
 * Gson-mapped event that names the extension whose avatar changed ("from") and the new avatar's
 * file name ("file_name"); the type and event name come from PwEvent.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class AvatarChanged extends PwEvent {
	@SerializedName("from")
	private String fromExtension;

	@SerializedName("file_name")
	private String newAvatar;

	public AvatarChanged(String fromExtension, String newAvatar) {
		super();
		this.fromExtension = fromExtension;
		this.newAvatar = newAvatar;
	}

	@Override
	public String toString() {
		return "AvatarChangeEvent [fromExtension=" + fromExtension + ", newAvatar=" + newAvatar + "]";
	}

	public String getFromExtension() {
		return fromExtension;
	}

	public String getNewAvatar() {
		return newAvatar;
	}
}
