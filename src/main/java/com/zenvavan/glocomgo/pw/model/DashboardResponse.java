/*
 * Gson-mapped dashboard summary for the user's extension. It carries call counts, time on call,
 * billing, forwarding, do-not-disturb, caller ID blocking, voicemail count and registration
 * details. The server sends most counts and flags as strings. The has* methods treat null, empty
 * and "0" as absent, and each is* flag is true only for the exact string "1". The boolean and int
 * setters write back the same string encoding, so a value set here reads back through the matching
 * predicate. ExtensionInfo and its Contact list report whether the extension is online and where
 * each registered endpoint connects from.
 */
package com.zenvavan.glocomgo.pw.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DashboardResponse extends PwResponse {

	@SerializedName("answered_calls") private String answeredCalls;
	@SerializedName("billing") private String billingEnabled;
	@SerializedName("call_forwarding") private String callForwarding;
	@SerializedName("call_forwarding_number") private String callForwardingNumber;
	@SerializedName("dnd") private String dndEnabled;
	@SerializedName("time_on_call") private String timeOnCall;
	@SerializedName("total_bill") private String totalBill;
	@SerializedName("total_calls") private String totalCalls;
	@SerializedName("voicemail") private String voicemailCount;
	@SerializedName("ext_info") private ExtensionInfo extensionInfo;
	/**
	 * toString leaves this field out, unlike the others.
	 */
	@SerializedName("caller_id_blocked") private String callerIdBlocked;

	@Override
	public String toString() {
		return "DashboardResponse{" +
				"answeredCalls='" + answeredCalls + '\'' +
				", billingEnabled='" + billingEnabled + '\'' +
				", callForwarding='" + callForwarding + '\'' +
				", callForwardingNumber='" + callForwardingNumber + '\'' +
				", dndEnabled='" + dndEnabled + '\'' +
				", timeOnCall='" + timeOnCall + '\'' +
				", totalBill='" + totalBill + '\'' +
				", totalCalls='" + totalCalls + '\'' +
				", voicemailCount='" + voicemailCount + '\'' +
				", extensionInfo=" + extensionInfo +
				'}';
	}

	public String getCallForwardingNumber() {
		return callForwardingNumber;
	}

	public void setCallForwardingNumber(String callForwardingNumber) {
		this.callForwardingNumber = callForwardingNumber;
	}

	public ExtensionInfo getExtensionInfo() {
		return extensionInfo;
	}

	public void setExtensionInfo(ExtensionInfo extensionInfo) {
		this.extensionInfo = extensionInfo;
	}

	/**
	 * Uses exact string comparison, so "0" reads as no calls but "00" would still count as
	 * present.
	 */
	public boolean hasTotalCalls() {
		return (!TextUtils.isEmpty(totalCalls) && !totalCalls.equals("0"));
	}

	public boolean hasAnsweredCalls() {
		return (!TextUtils.isEmpty(answeredCalls) && !answeredCalls.equals("0"));
	}

	public boolean hasTimeOnCall() {
		return (!TextUtils.isEmpty(timeOnCall) && !timeOnCall.equals("0"));
	}

	/**
	 * Only the exact string "1" enables the flag; "true", "2" or "0" all read as disabled.
	 */
	public boolean isBillingEnabled() {
		return (!TextUtils.isEmpty(billingEnabled) && billingEnabled.equals("1"));
	}

	public boolean isCallForwardingEnabled() {
		return (!TextUtils.isEmpty(callForwarding) && callForwarding.equals("1"));
	}

	public boolean isDndEnabled() {
		return (!TextUtils.isEmpty(dndEnabled) && dndEnabled.equals("1"));
	}

	public boolean isBlockCallerIdEnabled() {
		return (!TextUtils.isEmpty(callerIdBlocked) && callerIdBlocked.equals("1"));
	}

	/**
	 * Stored as "1" or "0" so that isBlockCallerIdEnabled reads it back.
	 */
	public void setCallerIdBlocked(boolean blocked) {
		this.callerIdBlocked = blocked ? "1" : "0";
	}

	public String getAnsweredCalls() {
		return answeredCalls;
	}

	public void setAnsweredCalls(String answered_calls) {
		this.answeredCalls = answered_calls;
	}

	public String getBillingEnabled() {
		return billingEnabled;
	}

	public void setBillingEnabled(String billingEnabled) {
		this.billingEnabled = billingEnabled;
	}

	public String getCallForwarding() {
		return callForwarding;
	}

	/**
	 * Writes the string form that isCallForwardingEnabled tests; getCallForwarding returns that
	 * raw string.
	 */
	public void setCallForwardingEnabled(boolean callForwardingEnabled) {
		this.callForwarding = callForwardingEnabled ? "1" : "0";
	}

	public String getDndEnabled() {
		return dndEnabled;
	}

	public void setDndEnabled(String dndEnabled) {
		this.dndEnabled = dndEnabled;
	}

	public String getTimeOnCall() {
		return timeOnCall;
	}

	public void setTimeOnCall(String timeOnCall) {
		this.timeOnCall = timeOnCall;
	}

	public String getTotalBill() {
		return totalBill;
	}

	public void setTotalBill(String totalBill) {
		this.totalBill = totalBill;
	}

	public String getTotalCalls() {
		return totalCalls;
	}

	public void setTotalCalls(String totalCalls) {
		this.totalCalls = totalCalls;
	}

	/**
	 * Parses the stored string, so "12" gives 12 and null or empty gives 0. A non-numeric value
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	public int getVoicemailCount() {
		return TextUtils.isEmpty(voicemailCount) ? 0 : Integer.parseInt(voicemailCount);
	}

	/**
	 * Stores the count as its decimal string, so 3 becomes "3", the form getVoicemailCount parses.
	 */
	public void setVoicemailCount(int voicemailCount) {
		this.voicemailCount = String.valueOf(voicemailCount);
	}

	/**
	 * Registration state of the extension. contacts starts empty, so a missing key gives an empty
	 * list.
	 */
	public static class ExtensionInfo {

		@SerializedName("online") private boolean online;
		@SerializedName("protocol") private String protocol;
		@SerializedName("contacts") private ArrayList<Contact> contacts = new ArrayList<>();

		public boolean isOnline() {
			return online;
		}

		public void setOnline(boolean online) {
			this.online = online;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public ArrayList<Contact> getContacts() {
			return contacts;
		}

		public void setContacts(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}

		/**
		 * One registered endpoint of the extension, with its address, port, country code, online
		 * flag and user agent.
		 */
		public static class Contact {

			@SerializedName("contact") private String contact;
			@SerializedName("ip") private String ipAddress;
			@SerializedName("iso_code") private String countryIsoCode;
			@SerializedName("online") private boolean online;
			@SerializedName("port") private int port;
			@SerializedName("ua") private String userAgent;

			public Contact() {
			}

			/**
			 * Joins address and port with a colon, so ip "h" with port 5060 gives "h:5060". A
			 * missing ip prints as "null" and a missing port as 0.
			 */
			public String getIpAddressAndPort() {
				return (ipAddress + ":" + port);
			}

			public String getContact() {
				return contact;
			}

			public void setContact(String contact) {
				this.contact = contact;
			}

			public String getIpAddress() {
				return ipAddress;
			}

			public void setIpAddress(String ipAddress) {
				this.ipAddress = ipAddress;
			}

			public String getCountryIsoCode() {
				return countryIsoCode;
			}

			public void setCountryIsoCode(String countryIsoCode) {
				this.countryIsoCode = countryIsoCode;
			}

			public boolean isOnline() {
				return online;
			}

			public void setOnline(boolean online) {
				this.online = online;
			}

			public int getPort() {
				return port;
			}

			public void setPort(int port) {
				this.port = port;
			}

			public String getUserAgent() {
				return userAgent;
			}

			public void setUserAgent(String userAgent) {
				this.userAgent = userAgent;
			}
		}
	}
}
