/*
 * A dialog fragment shows the email stored in the profile and, when its button is tapped, asks the
 * server to send a password reset link to that email. A tap shows a progress dialog. If the
 * profile has no server address yet, the tap posts a DNS resolution event and waits for
 * DnsResolutionDone in onEvent; otherwise it sends the request at once. The HTTP status picks a
 * success dialog or an error dialog. The fragment listens on the EventBus only between onResume
 * and onPause.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetFragment extends DialogFragment implements View.OnClickListener {

	
	/**
	 * Used as the log tag for every Logger call in this class.
	 */
	public static final String TAG = PasswordResetFragment.class.getSimpleName();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_password_reset, container, false);

		Logger.i(TAG, "onCreateView called");

		// Kept in fields so onActivityCreated can fill in the message and hook up the button once
		// the view exists.
		mMessageTxt = view.findViewById(R.id.fragment_password_reset_message);
		mResetBtn = view.findViewById(R.id.fragment_password_reset_btn);

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.i(TAG, "onActivityCreated savedInstanceState is null:" + (savedInstanceState == null));

		getDialog().setTitle(R.string.dialog_title_password_reset);

		// mEmail is read once here and later used by sendResetRequest, while onClick reads the
		// profile email again for the DNS event.
		mEmail = App.app.profile.getEmail();
		// The email is passed as a format argument to the string resource, and the result is
		// parsed as HTML, so markup in the resource shows as styled text.
		mMessageTxt.setText(Html.fromHtml(getString(R.string.label_reset_password_message, mEmail)));

		mResetBtn.setOnClickListener(this);

	}
	

	@Override
	public void onResume() {
		super.onResume();

		Logger.i(TAG, "onResume called");

		// A DnsResolutionDone posted while this fragment is not registered is not delivered to
		// onEvent.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		Logger.i(TAG, "onPause called");

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still in flight finds no activity; its progress dialog goes with this fragment.
		cancelProgressDialog();
	}


	/**
	 * Builds the reset URL from the profile's server address and sends mEmail in an "email"
	 * header. The result arrives asynchronously, and each callback closes the progress dialog
	 * before showing any result dialog.
	 */
	private void sendResetRequest() {
		Logger.d(TAG, "sendResetRequest");

		// Read again here rather than cached, so an address set after onClick is still used.
		String serverAddress = App.app.profile.getServerAddress();

		Map<String, String> headers = new HashMap<>();
		headers.put("email", mEmail);

		Api.getInstance().requestPasswordRest(Profile.getPasswordResetLink(serverAddress), headers)
				.enqueue(new Callback<JsonObject>() {

					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
					    Logger.d(TAG,"requestPasswordRest onResponse " + String.valueOf(response.body()));

						cancelProgressDialog();
						// A fragment closed or recreated meanwhile has no activity to show a dialog on.
						if (getActivity() == null) return;

						int responseCode = response.code();
						Logger.i(TAG,"responseCode: " + responseCode);
						// Only an exact 200 counts as success; any other code, such as 404, goes
						// to showErrorMessage(int).
						if (responseCode == 200) {
							showLinkSentMessage();
						}
						else {
							showErrorMessage(responseCode);
						}

						//close raw connection
						try {
							// Closes the underlying response body; any exception thrown here,
							// including one from a null body, is swallowed.
							response.raw().body().close();
						} catch (Exception ignored) {
						}
						// Runs only after a response, not in onFailure, so after a network failure
						// the reset dialog stays open behind the error.
						dismiss();
					}

					@Override
					public void onFailure(Call<JsonObject> call, Throwable throwable) {
					    Logger.d(TAG,"requestPasswordRest onFailure " + throwable);

						cancelProgressDialog();
						if (getActivity() == null) return;

						showErrorMessage(throwable.getMessage());
					}
				});

	}


	private void showProgressDilaog() {
		// A new dialog is created on each call and replaces the field.
		mProgressDialog = new ProgressDialog(getActivity(), R.style.MyDialogTheme);
		// Not cancelable, so only the response, the failure, the DNS result or onDestroy closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(getString(R.string.dialog_message_requesting_reset_link));
		mProgressDialog.show();
	}

	
	private void cancelProgressDialog() {
		// The null check covers onDestroy or a callback reached before any dialog was created.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}		
	}

	
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.fragment_password_reset_btn) {

			String email = App.app.profile.getEmail();
			String serverAddress = App.app.profile.getServerAddress();

			// Shown before either path, so the DNS wait and the HTTP request share this one
			// progress dialog.
			showProgressDilaog();
			// An empty address means the host is not known yet, so resolution is requested over
			// the bus and sendResetRequest waits for onEvent.
			if (serverAddress.isEmpty()) {
				EventBus.getDefault().post(new PwEvents.ResolveDnsEvent(email));
			} else {
				sendResetRequest();
			}
		}
	}


	/**
	 * Show error message for an erroneous HTTP response.
	 *
	 * @param errorCode
	 *            HTTP status code for erroneous response
	 */
	private void showErrorMessage(int errorCode) {
		Logger.d(TAG, "showErrorMessage errorCode=" + errorCode);

		// Preset to the not-found message, so 404 and any code not listed below, such as 500, show
		// it.
		int errorMessageResId = R.string.dialog_message_password_reset_not_found;

		switch (errorCode) {
			case 404:
				// default message above;
				break;
			case 409:
				errorMessageResId = R.string.dialog_message_password_reset_conflict;
				break;
			case 501:
				errorMessageResId = R.string.dialog_message_password_reset_multitenant;
				break;
			case 503:
				errorMessageResId = R.string.dialog_message_password_reset_limit_exceeded;
				break;
		}

		// Built on the activity rather than this fragment, so the dialog stays on screen after the
		// dismiss that follows.
		new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
				.setTitle(R.string.dialog_title_password_reset_error)
				.setCancelable(false)
				.setMessage(errorMessageResId)
				.setNeutralButton(R.string.dialog_button_ok, null)
				.show();
	}


	/**
	 * Show error message
	 *
	 * @param errorMessage
	 *            text shown in the dialog
	 */
	private void showErrorMessage(String errorMessage) {
		Logger.d(TAG, "showErrorMessage errorMessage=" + errorMessage);

		new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
				.setTitle(R.string.dialog_title_password_reset_error)
				.setCancelable(false)
				.setMessage(errorMessage)
				.setNeutralButton(R.string.dialog_button_ok, null)
				.show();

	}


	/**
	 * Show dialog with success information.
	 */
	private void showLinkSentMessage() {
		Logger.d(TAG, "showLinkSentMessage");

		new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
				.setTitle(R.string.dialog_title_password_reset_link_sent)
				.setCancelable(false)
				.setMessage(R.string.dialog_message_password_reset_link_sent)
				.setNeutralButton(R.string.dialog_button_ok, null)
				.show();
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PwEvents.DnsResolutionDone event) {
		Logger.d(TAG, "onEvent " + event);

		cancelProgressDialog();

		if (event.success) {
			sendResetRequest();
		} else {
			dismiss();
		}
	}



	/**
	 * Profile email taken in onActivityCreated and sent as the reset header.
	 */
	private String mEmail;

	/**
	 * The most recent progress dialog, or null before the first tap.
	 */
	private ProgressDialog mProgressDialog;

	private TextView mMessageTxt;

	private Button mResetBtn;
	
	
	
}
