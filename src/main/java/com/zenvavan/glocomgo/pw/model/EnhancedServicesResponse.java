/*
 * Gson-mapped list of enabled service names. getEnabled returns a new HashSet copy, which drops
 * duplicates and order, so a caller can change it without touching this object.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnhancedServicesResponse extends PwResponse {

	@SerializedName("enabled") private List<String> enabled= new ArrayList<>();

	public Set<String> getEnabled() {
		Set<String> set = new HashSet<>();
		set.addAll(enabled);
		return set;
	}

	public void setEnabled(List<String> enabled) {
		this.enabled = enabled;
	}
}
