/*
 * Builds one of three settings screens (general, advanced, or sounds and notifications), chosen by
 * the item passed in the fragment arguments, and reacts to the user's changes. newInstance stores
 * the item, and onActivityCreated reads it back, sets the action bar title and calls the matching
 * setup method. Each setup method inflates its XML and attaches listeners. Checkbox and ringtone
 * changes go through onPreferenceChange, which may restart the SIP stack, toggle a component,
 * start or stop the service, or post events. The fields activity, prefs and mApp are filled in
 * onActivityCreated, so they must be set before any listener can fire.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.sip.events.QuitSipServiceEvent;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.model.Prefs;
import com.zenvavan.glocomgo.ui.settings.model.SettingsItem;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.utils.PjSipException;

public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener
{
	public static final String EXTRA_SETTINGS_ITEM = "EXTRA_SETTINGS_ITEM";
	public static final String TAG = SettingsFragment.class.getSimpleName();

	public EditTextPreference number;
	AppCompatActivity activity;
	SharedPreferences prefs;
	App mApp;

	private ProgressDialog progressDialog;

	/**
	 * The item goes into the arguments bundle rather than a field, so it is still there when the
	 * system recreates the fragment.
	 */
	public static SettingsFragment newInstance(SettingsItem settingsItem)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_SETTINGS_ITEM, settingsItem);
		SettingsFragment settingsFragment = new SettingsFragment();
		settingsFragment.setArguments(bundle);
		return settingsFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Logger.d(TAG, "onActivityCreated");

		// These three fields stay null until this point, and every listener attached below depends
		// on them.
		mApp = (App) getActivity().getApplicationContext();
		activity = (AppCompatActivity) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SettingsItem settingsItem = getArguments().getParcelable(EXTRA_SETTINGS_ITEM);
		activity.getSupportActionBar().setTitle(settingsItem.getTitle());

		// settings item ids: 0 general, 8 advanced, 3 sounds and notifications
		switch (settingsItem.getId())
		{
			case 0:
				setupGeneralPrefs();
				break;
			case 8:
				setupAdvancedPrefs();
				break;
			case 3:
				setupSoundsAndNotificationsPrefs();
				break;
			// For an unrecognised id no preference XML is added, so the screen stays empty apart
			// from its title.
			default:
				break;
		}
	}

	private void setupGeneralPrefs()
	{
		addPreferencesFromResource(R.xml.preferences_general);

		Preference dtmfDelayPref = getPreferenceScreen().findPreference("DTMF_DELAY");
		// The stored value is the index of the option picked in the dialog below, not a raw number
		// of seconds. Only 0 and 1 get dedicated strings; any other value is formatted into the
		// generic text, so 2 shows the delay_s_ string filled with 2.
		int delayIntervalInSeconds = App.app.prefs.getInt("DTMF_DELAY", 0);

		switch (delayIntervalInSeconds)
		{
			case 0:
				dtmfDelayPref.setSummary(R.string.dtmf_delay_default);
				break;
			case 1:
				dtmfDelayPref.setSummary(R.string.dtmf_delay_1_s);
				break;
			default:
				dtmfDelayPref.setSummary(getString(R.string.dtmf_delay_s_, delayIntervalInSeconds));
		}

		dtmfDelayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Opens the dialog with the saved index preselected; there are four choices,
				// indexes 0 to 3.
				int checkedItem = App.app.prefs.getInt("DTMF_DELAY", 0);
				final String[] delays = new String[]{
						getString(R.string.dtmf_delay_default),
						getString(R.string.dtmf_delay_1_s),
						getString(R.string.dtmf_delay_2_s),
						getString(R.string.dtmf_delay_3_s)
				};

				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dtmf_delay)
						.setSingleChoiceItems(delays, checkedItem, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The chosen index is saved and the summary updated at once, so
								// the screen does not need to be rebuilt to show the new choice.
								App.app.prefs.edit().putInt("DTMF_DELAY", which).apply();
								dtmfDelayPref.setSummary(delays[which]);
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{

							}
						})
						.show();

				// Returning false leaves the click open to the default preference handling; the
				// dialog has already been shown.
				return false;
			}
		});

		((CheckBoxPreference) getPreferenceScreen().findPreference("QOS_ENABLED"))
				.setOnPreferenceChangeListener(this);

		((CheckBoxPreference) getPreferenceScreen().findPreference("sipOverMobile"))
				.setOnPreferenceChangeListener(this);

		((CheckBoxPreference) getPreferenceScreen().findPreference("PUSH_NOTIFICATIONS_ENABLED"))
				.setOnPreferenceChangeListener(this);

		((CheckBoxPreference) getPreferenceScreen().findPreference("DIALER_INTEGRATION"))
				.setOnPreferenceChangeListener(this);

		PreferenceCategory callbackCategory = (PreferenceCategory) getPreferenceScreen()
				.findPreference("CALLBACK");

		CheckBoxPreference useCallbackAlways = (CheckBoxPreference) getPreferenceScreen()
				.findPreference("useCallbackAlways");

		// removing useCallbackAlways for non phone devices
		if (!mApp.hasPhoneRadio())
		{
			callbackCategory.removePreference(useCallbackAlways);
		}

		Preference useCallbackAlwaysPref = getPreferenceScreen()
				.findPreference("useCallbackAlways");

		// if the phone number is not set we disable useCallbackAlways pref
		if (TextUtils.isEmpty(mApp.profile.getPhoneNumber()) && useCallbackAlwaysPref != null)
		{
			useCallbackAlwaysPref.setEnabled(false);
		}

		// if user trying to switch automatic number formatting trying to check
		// country code to prevent if no country set
		getPreferenceScreen().findPreference("AUTO_NUMBER_FORMATTING")
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						// Returning false rejects the change, so the checkbox keeps its old state
						// until a country code is set in the profile.
						if (TextUtils.isEmpty(mApp.profile.getCountryCode()))
						{
							showSetCountryDialog();
							return false;
						}
						return true;
					}
				});

		getPreferenceScreen().findPreference("CODEC_PRIORITIES")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						startActivity(new Intent(getActivity(), CodecPriorityActivity.class));
						return true;
					}
				});

		getPreferenceScreen().findPreference("OPUS_CONFIG")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						startActivity(new Intent(getActivity(), OpusConfigActivity.class));
						return true;
					}
				});

		PreferenceCategory softphoneCategory = (PreferenceCategory) getPreferenceScreen()
				.findPreference("SOFTPHONE");

		// removing softphone options not shown here
		softphoneCategory.removePreference(
				getPreferenceScreen().findPreference("IGNORE_INCOMING_CALLS"));

		softphoneCategory.removePreference(
				getPreferenceScreen().findPreference("RECORDED_CALL_STATS"));

		softphoneCategory.removePreference(
				getPreferenceScreen().findPreference("RECORD_CALLS"));

		softphoneCategory.removePreference(
				getPreferenceScreen().findPreference("RECORD_CALL_STATS"));

		softphoneCategory.removePreference(
				getPreferenceScreen().findPreference("PROXIMITY_CONTROLS_SCREEN"));

		softphoneCategory.removePreference(
				getPreferenceScreen().findPreference("CALLS_DRY_RUN"));
	}

	/**
	 * The dialog cannot be cancelled by tapping outside it. The positive button opens the country
	 * and phone screen; the user then has to return and toggle formatting again.
	 */
	private void showSetCountryDialog()
	{
		new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
				.setCancelable(false)
				.setTitle(R.string.set_country)
				.setMessage(R.string.set_country_to_enable_auto_formatting)
				.setNegativeButton(R.string.cancel, number)
				.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(CountryAndPhoneActivity.getLaunchIntent(getActivity()));
					}
				})
				.show();
	}

	private void setupAdvancedPrefs()
	{
		addPreferencesFromResource(R.xml.preferences_advanced);

		((CheckBoxPreference) getPreferenceScreen().findPreference("WEB_RTC_EC")).setOnPreferenceChangeListener(this);

		final Preference webRtcTailPref = getPreferenceScreen().findPreference(
				"WEB_RTC_EC_TAIL");

		// The summary is built once, when the screen is set up, from the stored tail length plus
		// an "ms" suffix, for example 128ms.
		webRtcTailPref.setSummary(App.app.prefs.getInt("WEB_RTC_EC_TAIL", Prefs.WEB_RTC_EC_TAIL_DEFAULT) + "ms");
		webRtcTailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The dialog uses a custom layout with its own OK and Cancel views instead of the
				// builder's buttons, so OK can leave the dialog open when the input is invalid.
				View view = LayoutInflater.from(getActivity()).
						inflate(R.layout.view_dialog_webrtc_tail, null);

				final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.webrtc_tail_length)
						.setView(view)
						.create();

				alertDialog.show();

				int tailLength = App.app.prefs.getInt("WEB_RTC_EC_TAIL", Prefs.WEB_RTC_EC_TAIL_DEFAULT);

				final EditText editText = view.findViewById(R.id.view_dialog_webrtc_tail);
				editText.setText(String.valueOf(tailLength));
				// Places the cursor after the prefilled value so the user can edit from the end.
				editText.setSelection(editText.getText().length());

				view.findViewById(R.id.view_dialog_webrtc_tail_cancel).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
					}
				});

				view.findViewById(R.id.view_dialog_webrtc_tail_ok).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String text = editText.getText().toString();
						// Only non-empty, all-digit text is saved, for example "128". Text such as
						// "12a" or "" keeps the dialog open with an error on the field.
						if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text))
						{
							App.app.prefs.edit().putInt("WEB_RTC_EC_TAIL", Integer.parseInt(text)).apply();
							alertDialog.dismiss();
							return;
						}

						editText.setError(getString(R.string.invalid_value_for_webrtc_tail));
					}
				});

				return false;
			}
		});
	}

	/**
	 * Shows a plain notice titled "service not enabled", with the given text as its message and a
	 * single OK button that just closes it.
	 */
	private void showServiceNotEnabledDialog(String serviceName)
	{
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.service_not_enabled)
				.setMessage(serviceName)
				.setNeutralButton(R.string.ok, null)
				.show();
	}

	private void setupSoundsAndNotificationsPrefs()
	{
		addPreferencesFromResource(R.xml.preferences_sounds);

		// get current ringtone name and pass to ringtone preference
		String uriString = prefs.getString("ringtoneUri",
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());

		Uri uri = Uri.parse(uriString);
		Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);

		String ringtoneName = "";
		if (ringtone != null)
			ringtoneName = ringtone.getTitle(activity);

		Logger.i(TAG, "ringtone uri: " + uri);
		RingtonePreference ringtonePreference = (RingtonePreference) getPreferenceScreen()
				.findPreference("ringtone");
		ringtonePreference.setSummary(ringtoneName);
		ringtonePreference.setOnPreferenceChangeListener(this);
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * fragment, so the delayed restarts below run on that thread.
	 */
	private android.os.Handler handler = new android.os.Handler();

	@Override
	public boolean onPreferenceChange(final Preference preference, Object newValue)
	{
		Logger.d(TAG, "onPreferenceChange " + preference.getKey() + " newValue=" + newValue.toString());

		if (preference.getKey().equals("STUN_ENABLED")
				|| preference.getKey().equals("STUN_SERVERS"))
		{
			// The pjsua restart is delayed by 500 ms. Returning true lets the preference store the
			// new value in the meantime, so the restart reads the updated setting.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Assumes the host activity is a SubSettingsActivity; the field still holds it
					// when the screen was left meanwhile. With no running service the change simply
					// waits for the next start.
					PwService svc = ((SubSettingsActivity) activity).getPwService();
					if (svc != null)
					{
						try
						{
							svc.restartPjsua(false);
						}
						catch (PjSipException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, 500);
		}
		else
			if (preference.getKey().equals("QOS_ENABLED") || preference.getKey().equals("WEB_RTC_EC"))
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					PwService svc = ((SubSettingsActivity) activity).getPwService();
					if (svc != null)
					{
						try
						{
							svc.restartPjsua(false);
						}
						catch (PjSipException e)
						{
							e.printStackTrace();
						}
					}
				}
			}, 500);
		}
		else
			if (preference.getKey().equals("DIALER_INTEGRATION"))
			{
				// CheckBoxPreference delivers its new value as a Boolean, so this cast matches the
				// checkbox's value type.
				boolean enabled = (boolean) newValue;
				// Enabling or disabling the external call handler activity decides whether other
				// apps can route call intents to it. DONT_KILL_APP keeps the running process alive
				// while the component state changes.
				getActivity().getApplicationContext().getPackageManager()
						.setComponentEnabledSetting(
								new ComponentName("com.zenvavan.glocomgov5play",
										"com.zenvavan.glocomgo.ui.phone.call.ExternalCallIntentHandlerActivity"),
								enabled ?
										PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
										PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP
						);
			}
			else
				if (preference.getKey().equals("sipOverMobile"))
				{
					boolean keySipOverMobile = Boolean.parseBoolean(newValue.toString());

					// The SIP account is removed and the service told to quit only when mobile
					// data is active right now and the option was turned off. In every other case,
					// including turning it off while on Wi-Fi, the service is started.
					if (mApp.isMobileConnected() && !keySipOverMobile)
					{
						PwService pw = ((SubSettingsActivity) getActivity()).getPwService();

						if (pw != null)
						{
							pw.deleteAccount();
							App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
						}

						EventBus.getDefault().post(new QuitSipServiceEvent());
					}
					else
						PwService.start(activity);
				}
				else
					if (preference.getKey().equals("FORCE_TCP"))
					{
						EventBus.getDefault().post(new SipEvents.RestartStack());
					}

					// This check is separate from the chain above and runs for every key; it only
					// matches the push notification checkbox.
					if (preference.getKey().equals("PUSH_NOTIFICATIONS_ENABLED"))
					{
						App.app.connectionStatus.notifyObservers();
					}

		if (preference.getKey().equals("ringtone"))
		{
			Logger.i(TAG, "new ringtone: " + newValue.toString());

			String newRingtone = "";
			// An empty value means the user picked silence, so only the summary changes.
			// ringtoneUri is written only when an actual ringtone is chosen.
			if (newValue.toString().isEmpty())
				newRingtone = getString(R.string.prefs_silent);
			else
			{
				Uri newUri = Uri.parse(newValue.toString());
				Ringtone ringtone = RingtoneManager.getRingtone(activity, newUri);
				newRingtone = ringtone.getTitle(activity);

				prefs.edit().putString("ringtoneUri", newUri.toString()).apply();
			}

			preference.setSummary(newRingtone);
		}

		// Returning true for every key tells the framework to persist each new value.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Logger.d(TAG, "onPreferenceClick key=" + preference.getKey());

		return true;
	}

	/**
	 * The dialog can be cancelled by the user. Its reference is kept in progressDialog so that
	 * hideProgressDialog can hide it later.
	 */
	private void showProgressDialog(String message)
	{
		progressDialog = new ProgressDialog(getActivity(), R.style.MyDialogTheme);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	private void hideProgressDialog()
	{
		// Checks for null so that calling it before any dialog has been shown does nothing.
		if (progressDialog != null)
			progressDialog.hide();
	}
}
