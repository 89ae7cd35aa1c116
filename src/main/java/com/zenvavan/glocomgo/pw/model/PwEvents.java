/*
 * Declares the request, notification and result objects that parts of the app pass to each other
 * for call forwarding, caller-ID, voicemail, login and tokens, avatars, phone numbers and
 * conferences. Most are plain holders with public fields or getter/setter pairs. Classes with no
 * fields carry meaning by their type alone. Some results extend PwEvent or PwResponse, so a single
 * type check can treat them as a family. A few expose chained setters that fix the success flag at
 * the same moment they record data or an error, so callers don't set the flag themselves.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.ContentValues;

import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class PwEvents {

	/**
	 * The value equals the constant's own name, so it can serve as a string key such as an intent
	 * action wherever one is expected.
	 */
	public static final String ACTION_CHECK_FOR_UPDATES = "ACTION_CHECK_FOR_UPDATES";

	/**
	 * Request to turn forwarding on or off. A number is only given when there is a destination to
	 * send to.
	 */
	public static class SetCallForwardingEnabled {
		public boolean enabled;
		public String number;

		/**
		 * Leaves number null. This suits turning forwarding off, where no destination is needed.
		 */
		public SetCallForwardingEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public SetCallForwardingEnabled(boolean enabled, String number) {
			this.enabled = enabled;
			this.number = number;
		}
	}

	/**
	 * Request to hide or show caller ID. nextCallOnly limits the change to one call rather than
	 * making it lasting.
	 */
	public static class BlockCallerId {
		public boolean blocked;
		public boolean nextCallOnly;

		/**
		 * nextCallOnly keeps its default of false, so the block applies beyond the next call.
		 */
		public BlockCallerId(boolean blocked) {
			this.blocked = blocked;
		}

		public BlockCallerId(boolean blocked, boolean nextCallOnly) {
			this.blocked = blocked;
			this.nextCallOnly = nextCallOnly;
		}
	}

	/**
	 * Reports the forwarding status for one extension. Both values are kept as given, with no
	 * parsing.
	 */
	public static class CallForwardingEvent extends PwEvent {
		public String extension;
		public String status;

		public CallForwardingEvent(String extension, String status) {
			this.extension = extension;
			this.status = status;
		}
	}

	/**
	 * Adds no fields. Because it extends BlockCallerIdEvent, an instanceof BlockCallerIdEvent
	 * check also matches it, so code that must tell the two apart has to test for this subclass
	 * first.
	 */
	public static class BlockCallerIdForNextCallEvent extends BlockCallerIdEvent {

		public BlockCallerIdForNextCallEvent(String extension, String status) {
			super(extension, status);
		}
	}

	/**
	 * Reports the caller-ID block status for one extension as raw strings.
	 */
	public static class BlockCallerIdEvent extends PwEvent {
		public String extension;
		public String status;

		public BlockCallerIdEvent(String extension, String status) {
			this.extension = extension;
			this.status = status;
		}
	}

	/**
	 * Result of a forwarding change, built by chaining: new
	 * CallForwardingSettingsUpdated().setError("x") gives success false with message "x".
	 */
	public static class CallForwardingSettingsUpdated {
		public boolean success;
		public String errorMessage;

		/**
		 * Leaves errorMessage untouched, so an instance reused after setError still carries the
		 * old message while reporting success.
		 */
		public CallForwardingSettingsUpdated setSuccessful() {
			this.success = true;
			return this;
		}

		/**
		 * Forces success to false even if setSuccessful ran first, so the last setter called
		 * decides the outcome.
		 */
		public CallForwardingSettingsUpdated setError(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			return this;
		}
	}

	/**
	 * Uses the same chained success/error pattern as CallForwardingSettingsUpdated, with the same
	 * rule that the last setter called wins.
	 */
	public static class DndSettingsUpdated {
		public boolean success;
		public String errorMessage;

		public DndSettingsUpdated setSuccessful() {
			this.success = true;
			return this;
		}

		public DndSettingsUpdated setError(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			return this;
		}
	}

	/**
	 * Uses the same chained success/error pattern again, here for caller-ID changes.
	 */
	public static class CallerIdSettingsUpdated {
		public boolean success;
		public String errorMessage;

		public CallerIdSettingsUpdated setSuccessful() {
			this.success = true;
			return this;
		}

		public CallerIdSettingsUpdated setError(String errorMessage) {
			this.success = false;
			this.errorMessage = errorMessage;
			return this;
		}
	}

	/**
	 * Has no data. It is a PwEvent subtype, unlike the field-less markers that follow.
	 */
	public static class Reload extends PwEvent {

	}

	/**
	 * Has no fields. Receivers react to the class itself, as with the other empty classes in this
	 * file.
	 */
	public static class CheckEnhancedServices {

	}

	public static class EnhancedServicesUpdated {

	}

	public static class StartStopPwEvents {

	}

	public static class CheckForUpdates { }

	public static class SendUsageReport { }

	public static class RefreshHints { }

	public static class RetryLogin { }

	public static class DownloadAvatars { }

	public static class DeleteToken { }

	/**
	 * Pairs the previous and the replacement token, so a receiver can drop what was stored under
	 * the old one and register the new one.
	 */
	public static class TokenUpdated {
		private String oldToken;
		private String newToken;

		public TokenUpdated(String oldToken, String newToken) {
			this.oldToken = oldToken;
			this.newToken = newToken;
		}

		public String getNewToken() {
			return newToken;
		}

		public void setNewToken(String newToken) {
			this.newToken = newToken;
		}

		public String getOldToken() {
			return oldToken;
		}

		public void setOldToken(String oldToken) {
			this.oldToken = oldToken;
		}
	}


	/**
	 * Names the call, by its id, that the request refers to.
	 */
	public static class SwitchDevice {
		private String callId;
		public SwitchDevice(String callId) {
			this.callId = callId;
		}

		public String getCallId() {
			return callId;
		}

		public void setCallId(String callId) {
			this.callId = callId;
		}
	}

	public static class InitDone {
	}

	public static class ExtensionsLoaded {
	}

	public static class LoginSuccessful {
	}

	public static class RetryLoginFailed {
	}

	public static class UserUsesOtherDevice {
	}

	public static class SocketConnected {
	}

	public static class StopThreadsEvent {
	}

	public static class RestartThreads {
	}

	public static class ThreadsStarted {
	}

	/**
	 * Carries the number that the callback request is for.
	 */
	public static class InitiateCallback {
		public String number;

		public InitiateCallback(String number) {
			this.number = number;
		}
	}

	/**
	 * Has no constructor. message stays null until a sender assigns the field directly.
	 */
	public static class CallbackFailed extends PwEvent {
		public String message;
	}

	public static class CallbackSuccessful {
	}

	/**
	 * Carries the address whose DNS lookup is requested. The field is public and also has
	 * accessors, so either form of access works.
	 */
	public static class ResolveDnsEvent {
		public String emailAddress;

		public ResolveDnsEvent(String emailAddress) {
			this.emailAddress = emailAddress;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public void setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
		}
	}

	/**
	 * Starts as success true with an empty message. A sender reporting failure must set success to
	 * false itself.
	 */
	public static class DnsResolutionDone {
		public String message = "";
		public boolean success = true;

		@Override
		public String toString() {
			return "DnsResolutionDone{" +
					"message='" + message + '\'' +
					", success=" + success +
					'}';
		}
	}

	public static class StopNotifications {
	}

	/**
	 * Request to move voicemail files between the "new" and "old" folders.
	 */
	public static class ArchiveVoicemail {
		/**
		 * This empty list is replaced by the constructor argument, so the event holds the caller's
		 * own list object, not a copy.
		 */
		List<String> fileNames = new ArrayList<String>();
		String originalFolder;

		public ArchiveVoicemail(List<String> fileNames, String originalFolder) {
			this.fileNames = fileNames;
			this.originalFolder = originalFolder;
		}

		public List<String> getFileNames() {
			return fileNames;
		}

		public void setFileNames(List<String> fileNames) {
			this.fileNames = fileNames;
		}

		public String getOriginalFolder() {
			return originalFolder;
		}

		public void setOriginalFolder(String originalFolder) {
			this.originalFolder = originalFolder;
		}
		
		/**
		 * Flips the folder name: "new" gives "old", and any other value, including "old", gives
		 * "new". originalFolder must be non-null here, because equals is called on it.
		 */
		public String getDestinationFolder() {
			return originalFolder.equals("new") ? "old":"new";
		}

		@Override
		public String toString() {
			return "ArchiveVoicemailsEvent [fileNames=" + fileNames
					+ ", originalFolder=" + originalFolder + "]";
		}

	}

	/**
	 * Reports the result of an avatar change. message is filled only by the two-argument
	 * constructor.
	 */
	public static class AvatarChangeResponse extends PwEvent {
		public boolean success;
		public String message;

		/**
		 * Leaves message null, so receivers must handle a missing message even when success is
		 * false.
		 */
		public AvatarChangeResponse(boolean success) {
			this.success = success;
		}

		public AvatarChangeResponse(boolean success, String message) {
			this.success = success;
			this.message = message;
		}
	}

	/**
	 * Names one voicemail file and the folder to fetch it from. toString prints both.
	 */
	public static class FetchVoicemailFile {
		String fileName;
		String folder;

		public FetchVoicemailFile(String fileName, String folder) {
			this.fileName = fileName;
			this.folder = folder;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFolder() {
			return folder;
		}

		public void setFolder(String folder) {
			this.folder = folder;
		}

		@Override
		public String toString() {
			return "FetchVoicemailFileEvent [fileName=" + fileName
					+ ", folder=" + folder + "]";
		}

	}

	/**
	 * Request to delete the listed files from one folder. As with ArchiveVoicemail, the list
	 * passed in is stored as the same object.
	 */
	public static class DeleteVoicemail {
		List<String> fileNames = new ArrayList<String>();
		String originalFolder;

		public DeleteVoicemail(List<String> fileNames, String originalFolder) {
			this.fileNames = fileNames;
			this.originalFolder = originalFolder;
		}

		public List<String> getFileNames() {
			return fileNames;
		}

		public void setFileNames(List<String> fileNames) {
			this.fileNames = fileNames;
		}

		public String getOriginalFolder() {
			return originalFolder;
		}

		public void setOriginalFolder(String originalFolder) {
			this.originalFolder = originalFolder;
		}

		@Override
		public String toString() {
			return "DeleteVoicemail{" +
					"fileNames=" + fileNames +
					", originalFolder='" + originalFolder + '\'' +
					'}';
		}
	}

	/**
	 * Delivers a fetched voicemail list. toString prints every element, so its length grows with
	 * the list.
	 */
	public static class VoicemailListFetched {
		public List<Voicemail> newVoicemailList;

		public VoicemailListFetched(List<Voicemail> newVoicemailList) {
			this.newVoicemailList = newVoicemailList;
		}

		@Override
		public String toString() {
			return "VoicemailListFetched{" +
					"newVoicemailList=" + newVoicemailList +
					'}';
		}
	}

	public static class CheckVoiceMail {

	}

	public static class GetVoicemailList {
	}

	/**
	 * Reports a mailbox's counts of new and old messages as separate integers.
	 */
	public static class VoicemailWaiting extends PwEvent {
		public String mailbox;
		public int newMessages;
		public int oldMessages;

		public VoicemailWaiting(String mailbox, int newMessages, int oldMessages) {
			this.mailbox = mailbox;
			this.newMessages = newMessages;
			this.oldMessages = oldMessages;
		}

		@Override
		public String toString() {
			return "VoicemailWaiting [mailbox=" + mailbox + ", newMessages="
					+ newMessages + ", oldMessages=" + oldMessages + "]";
		}
	}

	/**
	 * Result of a voicemail fetch. error stays null when the one-argument constructor is used, so
	 * a non-null error marks failure.
	 */
	public static class VoicemailFile {

		String fileName;
		String error;

		public VoicemailFile(String fileName) {
			this.fileName = fileName;
		}

		public VoicemailFile(String fileName, String error) {
			this.error = error;
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		@Override
		public String toString() {
			return "VoicemailFileEvent [fileName=" + fileName + ", error="
					+ error + "]";
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

	}

	/**
	 * Result of a delete. The message constructor leaves success false, and the boolean
	 * constructor keeps the default "Unknown error" text even when success is true.
	 */
	public static class VoicemailDelete {
		public boolean success;
		/**
		 * This default is what receivers read if the boolean constructor was used with false.
		 */
		public String errorMessage = "Unknown error";

		public VoicemailDelete(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public VoicemailDelete(boolean success) {
			this.success = success;
		}
	}

	/**
	 * Follows the same rules as VoicemailDelete, applied to an archive result.
	 */
	public static class VoicemailArchive {
		public boolean success;
		public String errorMessage = "Unknown error";

		public VoicemailArchive(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public VoicemailArchive(boolean success) {
			this.success = success;
		}
	}

	public static class VoicemailDeleted {

	}

	public static class VoicemailMoved {

	}

	/**
	 * Holds new and old voicemail counts unpacked from an array.
	 */
	public static class VoicemailChecked {
		int newVmCount;
		int oldVmCount;

		/**
		 * Expects count to hold at least two elements: index 0 is new and index 1 is old. For
		 * example, {3, 7} gives 3 new and 7 old. A shorter array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public VoicemailChecked(int[] count) {
			super();
			this.newVmCount = count[0];
			this.oldVmCount = count[1];
		}

		public int getNewVmCount() {
			return newVmCount;
		}

		public void setNewVmCount(int newVmCount) {
			this.newVmCount = newVmCount;
		}

		public int getOldVmCount() {
			return oldVmCount;
		}

		public void setOldVmCount(int oldVmCount) {
			this.oldVmCount = oldVmCount;
		}
	}

	/**
	 * Notes which extension the phone-number change came from.
	 */
	public static class PhoneNumbersChanged extends PwEvent {
		public String fromExtension;

		public PhoneNumbersChanged(String fromExtension) {
			this.fromExtension = fromExtension;
		}
	}

	/**
	 * Result of saving phone numbers. Each constructor fills only one field.
	 */
	public static class SetPhoneNumbersResponse extends PwEvent {
		public boolean success;
		public String message;

		public SetPhoneNumbersResponse(boolean success) {
			this.success = success;
		}

		/**
		 * success stays false here, so a message-only response reads as a failure.
		 */
		public SetPhoneNumbersResponse(String message) {
			this.message = message;
		}
	}

	/**
	 * Carries the list of callback numbers to save, stored as the same list object the caller
	 * passed.
	 */
	public static class SetPhoneNumbers {
		public List<CallbackPhoneNumber> phoneNumbers;

		public SetPhoneNumbers(List<CallbackPhoneNumber> phoneNumbers) {
			this.phoneNumbers = phoneNumbers;
		}
	}

	public static class AvatarsDownloaded {
	}

	/**
	 * Carries the new avatar location as a string.
	 */
	public static class ChangeAvatar extends PwEvent {

		private String avatarUriStr;

		public ChangeAvatar(String avatarUriStr) {
			super();
			this.avatarUriStr = avatarUriStr;
		}

		/**
		 * Returns the stored string unchanged, not a parsed Uri object.
		 */
		public String getAvatarUri() {
			return avatarUriStr;
		}

		public void setAvatarUri(String avatarUriStr) {
			this.avatarUriStr = avatarUriStr;
		}

		@Override
		public String toString() {
			return "ChangeAvatar{" +
					"avatarUriStr=" + avatarUriStr +
					'}';
		}
	}

	/**
	 * Holds the current and the new password together, so both travel in one request.
	 */
	public static class ChangePassword {
		private String oldPassword;
		private String newPassword;

		public ChangePassword(String oldPassword, String newPassword) {
			super();
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		public String getNewPassword() {
			return newPassword;
		}

		public void setNewPassword(String newPassword) {
			this.newPassword = newPassword;
		}

		public String getOldPassword() {
			return oldPassword;
		}

		public void setOldPassword(String oldPassword) {
			this.oldPassword = oldPassword;
		}

	}

	/**
	 * Carries the text explaining why no further connection was allowed.
	 */
	public static class MaxConnectionsReached {

		public String message;

		public MaxConnectionsReached(String message) {
			this.message = message;
		}

	}

	/**
	 * Reports a dropped connection with a text reason. The field is declared below the
	 * constructor, but Java still initialises it before the constructor body runs.
	 */
	public static class PwDisconnected extends PwEvent {

		public PwDisconnected(String message) {
			this.message = message;
		}

		public String message;

		@Override
		public String toString() {
			return "PwDisconnected{" +
					"message='" + message + '\'' +
					'}';
		}
	}

	/**
	 * Associates an integer hint with an extension.
	 */
	public static class ExtensionHint extends PwEvent {

		public String extension = "";
		/**
		 * -1 is only an initialiser. The constructor always overwrites both fields.
		 */
		public int hint = -1;

		public ExtensionHint(String extension, int hint) {
			super();
			this.extension = extension;
			this.hint = hint;
		}

		@Override
		public String toString() {
			return "ExtensionHint [extension=" + extension + ", hint=" + hint
					+ "]";
		}

		/**
		 * Builds a row containing only the hint column. For example, hint 2 gives {hint=2}. The
		 * extension is left out, so the caller must choose which row gets updated.
		 */
		public ContentValues getContentValues() {
			ContentValues contentValues = new ContentValues();
			contentValues.put("hint", hint);
			return contentValues;
		}
	}

	/**
	 * Carries the text of a failed connection attempt.
	 */
	public static class ConnectionFailed {

		String message;

		public ConnectionFailed(String message) {
			super();
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

	}

	/**
	 * Carries the text of a failed login. errorCode stays 0 unless setErrorCode is called.
	 */
	public static class LoginFailed {

		private int errorCode;
		String message;

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public LoginFailed(String message) {
			super();
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

	}

	/**
	 * Empty base type. It gives a shared supertype to the events that extend it.
	 */
	public static class PwEvent {
	}

	public static class FirstLogin {

	}

	public static class GetMobilePhones {

	}

	/**
	 * Result of loading mobile numbers. Exactly one of phoneNumbers and errorMessage is set,
	 * depending on the constructor used.
	 */
	public static class GotMobilePhones extends PwEvent {

		public List<PhoneNumber> phoneNumbers;
		public String errorMessage;

		public GotMobilePhones(List<PhoneNumber> phoneNumbers) {
			this.phoneNumbers = phoneNumbers;
		}

		/**
		 * phoneNumbers stays null on this path, so a null list signals the error case.
		 */
		public GotMobilePhones(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		@Override
		public String toString() {
			return "GotMobilePhones{" +
					"phoneNumbers=" + phoneNumbers +
					", errorMessage='" + errorMessage + '\'' +
					'}';
		}
	}

	/**
	 * Holds the two values, from and to, that a logout request carries.
	 */
	public static class LogoutRequest extends PwEvent {

		public String from;
		public String to;

		public LogoutRequest(String from, String to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public String toString() {
			return "LogoutRequest [from=" + from + ", to=" + to + "]";
		}
	}

	public static class GetEditions {

	}

	/**
	 * Carries the text of a failure to add a participant into a call.
	 */
	public static class ErrorAddingIntoCall {
		String message;

		public ErrorAddingIntoCall(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return "ErrorAddingIntoCall{" +
					"message='" + message + '\'' +
					'}';
		}
	}

	/**
	 * Dashboard result. It inherits the flag and error fields from PwResponse.
	 */
	public static class DashboardDataFetched extends PwResponse {
		private DashboardResponse dashboardResponse;

		public DashboardResponse getDashboardResponse() {
			return dashboardResponse;
		}

		/**
		 * Marks the result successful as the data is stored and returns this, so it can be built
		 * in one chain.
		 */
		public DashboardDataFetched setDashboardResponse(DashboardResponse dashboardResponse) {
			this.dashboardResponse = dashboardResponse;
			successful = true;
			return this;
		}

		/**
		 * Each override simply reads or writes the inherited field, matching PwResponse's
		 * behaviour.
		 */
		@Override
		public boolean isSuccessful() {
			return successful;
		}

		@Override
		public void setSuccessful(boolean successful) {
			this.successful = successful;
		}

		@Override
		public int getErrorCode() {
			return errorCode;
		}


		@Override
		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public String toString() {
			return "DashboardDataFetched{" +
					"dashboardResponse=" + dashboardResponse +
					'}';
		}
	}

	public static class FetchDashboardData {
		
	}
	
	/**
	 * Active-calls result. setCallsResponse sets successful to true the same way
	 * setDashboardResponse does.
	 */
	public static class ActiveCallsFetched extends PwResponse {
		private CallsResponse callsResponse;

		public CallsResponse getCallsResponse() {
			return callsResponse;
		}

		public ActiveCallsFetched setCallsResponse(CallsResponse callsResponse) {
			this.callsResponse = callsResponse;
			successful = true;
			return this;
		}
	}
	
	/**
	 * Shared result base. An untouched instance reads as not successful, with errorCode 0 and a
	 * null message.
	 */
	public static class PwResponse {
		protected boolean successful;
		protected int errorCode;
		protected String errorMessage;

		public boolean isSuccessful() {
			return successful;
		}

		public void setSuccessful(boolean successful) {
			this.successful = successful;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}

	/**
	 * Request to add participants to the call identified by callUid.
	 */
	public static class AddToCall {
		private String callUid;
		private ArrayList<String> participantNumbers = new ArrayList<>();

		public AddToCall(String callUid) {
			this.callUid = callUid;
		}

		public String getCallUid() {
			return callUid;
		}

		public void setCallUid(String callUid) {
			this.callUid = callUid;
		}

		@Override
		public String toString() {
			return "AddToCall{" +
					"callUid='" + callUid + '\'' +
					", participantNumbers=" + participantNumbers +
					'}';
		}

		/**
		 * Returns the stored list itself, so callers can add numbers to it directly after
		 * construction.
		 */
		public ArrayList<String> getParticipantNumbers() {
			return participantNumbers;
		}

		public void setParticipantNumbers(ArrayList<String> participantNumbers) {
			this.participantNumbers = participantNumbers;
		}
	}

	/**
	 * Result of adding to a call, including the conference number that was produced.
	 */
	public static class AddToCallResponse {
		private int errorCode;
		private String errorMessage;
		private boolean successful;
		private String conferenceNumber;

		public String getConferenceNumber() {
			return conferenceNumber;
		}

		public void setConferenceNumber(String conferenceNumber) {
			this.conferenceNumber = conferenceNumber;
		}

		public int getErrorCode() {
			return errorCode;
		}

		/**
		 * Also clears successful, so recording an error marks the result failed.
		 */
		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
			this.successful = false;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
			this.successful = false;
		}

		public boolean isSuccessful() {
			return successful;
		}

		/**
		 * Can undo the effect of the error setters. For example, setErrorCode(5) followed by
		 * setSuccessful(true) reports success while still holding code 5.
		 */
		public void setSuccessful(boolean successful) {
			this.successful = successful;
		}

		@Override
		public String toString() {
			return "AddToCallResponse{" +
					"errorCode=" + errorCode +
					", errorMessage='" + errorMessage + '\'' +
					", successful=" + successful +
					", conferenceNumber='" + conferenceNumber + '\'' +
					'}';
		}
	}

	/**
	 * Request to join a conference by number. A dynamic conference id and participant numbers can
	 * be added through setters.
	 */
	public static class JoinConference {
		private ArrayList<String> participantNumbers = new ArrayList<>();
		private String dynamicConferenceId;
		private String conferenceNumber;

		public JoinConference(String conferenceNumber) {
			this.conferenceNumber = conferenceNumber;
		}

		public String getConferenceNumber() {
			return conferenceNumber;
		}

		public void setConferenceNumber(String conferenceNumber) {
			this.conferenceNumber = conferenceNumber;
		}

		@Override
		public String toString() {
			return "JoinConference{" +
					"callUid='" + conferenceNumber + '\'' +
					"dynamicConferenceId='" + dynamicConferenceId + '\'' +
					", participantNumbers=" + participantNumbers +
					'}';
		}

		public ArrayList<String> getParticipantNumbers() {
			return participantNumbers;
		}

		public void setParticipantNumbers(ArrayList<String> participantNumbers) {
			this.participantNumbers = participantNumbers;
		}

		public void setDynamicConferenceId(String dynamicConferenceId) {
			this.dynamicConferenceId = dynamicConferenceId;
		}

		public String getDynamicConferenceId() {
			return dynamicConferenceId;
		}
	}

	/**
	 * Names the call to hang up by its id.
	 */
	public static class HangupCall {
		private String callId;
		public HangupCall(String callId) {
			this.callId = callId;
		}

		public String getCallId() {
			return callId;
		}

		public void setCallId(String callId) {
			this.callId = callId;
		}
	}

	/**
	 * Identifies the participant to remove and the conference to remove them from.
	 */
	public static class KickParticipant {
		private String conferenceId;
		private String participantId;

		/**
		 * Leaves both ids null until the setters fill them.
		 */
		public KickParticipant() {
		}

		public KickParticipant(String conferenceId, String participantId) {
			this.conferenceId = conferenceId;
			this.participantId = participantId;
		}

		public String getConferenceId() {
			return conferenceId;
		}

		public void setConferenceId(String conferenceId) {
			this.conferenceId = conferenceId;
		}

		public String getParticipantId() {
			return participantId;
		}

		public void setParticipantId(String participantId) {
			this.participantId = participantId;
		}
	}

	/**
	 * Identifies a participant in a conference and whether they should end up muted or unmuted.
	 */
	public static class MuteParticipant {
		private String conferenceId;
		private String participantId;
		private boolean muted;

		/**
		 * Leaves both ids null and muted false until the setters fill them.
		 */
		public MuteParticipant() {
		}

		public MuteParticipant(String conferenceId, String participantId, boolean muted) {
			this.conferenceId = conferenceId;
			this.participantId = participantId;
			this.muted = muted;
		}

		public String getConferenceId() {
			return conferenceId;
		}

		public void setConferenceId(String conferenceId) {
			this.conferenceId = conferenceId;
		}

		public String getParticipantId() {
			return participantId;
		}

		public void setParticipantId(String participantId) {
			this.participantId = participantId;
		}

		public boolean isMuted() {
			return muted;
		}

		public void setMuted(boolean muted) {
			this.muted = muted;
		}
	}

	public static class FetchCalls {

	}
	
	/**
	 * Request to start a conference with the listed participants. toString reports only the
	 * participant list.
	 */
	public static class StartConference {
		private List<String> participantNumbers = new ArrayList<>();
		/**
		 * Defaults to false, and number defaults to null, until the setters change them.
		 */
		private boolean dynamic;
		private String number;

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public boolean isDynamic() {
			return dynamic;
		}

		public void setDynamic(boolean dynamic) {
			this.dynamic = dynamic;
		}

		@Override
		public String toString() {
			return "StartConference{" +
					"participantNumbers=" + participantNumbers +
					'}';
		}

		public List<String> getParticipantNumbers() {
			return participantNumbers;
		}

		public void setParticipantNumbers(List<String> participantNumbers) {
			this.participantNumbers = participantNumbers;
		}
	}

	/**
	 * Identifies an updated conference by its number.
	 */
	public static class ConferenceUpdatedByNumber {
		private String conferenceNumber;

		public ConferenceUpdatedByNumber(String conferenceNumber) {
			this.conferenceNumber = conferenceNumber;
		}

		public String getConferenceNumber() {
			return conferenceNumber;
		}

		public void setConferenceNumber(String conferenceNumber) {
			this.conferenceNumber = conferenceNumber;
		}
	}
}
