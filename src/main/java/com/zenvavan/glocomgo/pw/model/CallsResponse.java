/*
 * Gson-mapped snapshot of active calls, conferences and parked calls returned in one response.
 * Each list starts empty, so a response lacking one of these keys still yields an empty list
 * rather than null. The getters return the live lists themselves, so a caller that changes a
 * returned list changes this object.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CallsResponse extends PwResponse {

	@SerializedName("calls") private ArrayList<Call> calls = new ArrayList<>();
	@SerializedName("conferences") private ArrayList<Conference> conferences = new ArrayList<>();
	@SerializedName("parked_calls") private ArrayList<ParkedCall> parkedCalls = new ArrayList<>();

	public ArrayList<Call> getCalls() {
		return calls;
	}

	public void setCalls(ArrayList<Call> calls) {
		this.calls = calls;
	}

	public ArrayList<Conference> getConferences() {
		return conferences;
	}

	public void setConferences(ArrayList<Conference> conferences) {
		this.conferences = conferences;
	}

	public ArrayList<ParkedCall> getParkedCalls() {
		return parkedCalls;
	}

	public void setParkedCalls(ArrayList<ParkedCall> parkedCalls) {
		this.parkedCalls = parkedCalls;
	}

	@Override
	public String toString() {
		return "CallsResponse{" +
				"calls=" + calls +
				", conferences=" + conferences +
				", parkedCalls=" + parkedCalls +
				'}';
	}
}
