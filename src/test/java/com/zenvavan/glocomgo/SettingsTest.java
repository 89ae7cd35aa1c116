/*
 * Exercises the settings screens by tapping their list rows as a user would. openSettings signs
 * in, opens settings from drawer entry 5 and keeps the screen in a field. open reuses that screen
 * to start the sub-screen at positions 0 to 2. SIP stack effects are checked by reading the
 * service's private pjsua field reflectively, comparing instances after a restart or reading codec
 * and Opus values. The feedback test checks the ten-character minimum. The callback-numbers test
 * walks country choice, adding, editing and deleting numbers; the edit screen is torn down and
 * restored from parcelled state, and the test then checks which numbers reach the PBX.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.ui.settings.OpusConfigActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.SubSettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.AddPhoneNumberActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountriesActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.EditPhoneNumbersActivity;

import org.junit.Before;
import org.junit.Test;
import org.pjsip.CodecInfo;
import org.pjsip.Pjsua;
import org.pjsip.media.OpusCodecConfig;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** J32, J33: the settings list and its three screens, a SIP stack restart, codec priorities and Opus settings. */
public class SettingsTest extends PhoneTest {

    /**
     * Stays null until openSettings runs; open falls back to the default account when no test
     * opened settings first.
     */
    private SettingsActivity settings;

    private SettingsActivity openSettings(String email, String password) {
        MainActivity main = signIn(email, password);
        drawer(main, 5);
        return settings = follow(main, SettingsActivity.class);
    }

    private SubSettingsActivity open(int position) {
        if (settings == null) {
            openSettings(EMAIL, PASSWORD);
        }
        ListView list = settings.findViewById(R.id.fragment_main_settings_list);
        // The click goes by position with a null view, so the position must match the order of the
        // settings list.
        list.performItemClick(null, position, position);
        return follow(settings, SubSettingsActivity.class);
    }

    private static PreferenceFragment screen(SubSettingsActivity sub) {
        // Sub-screens host a framework PreferenceFragment, not a support one, in this container.
        return (PreferenceFragment) sub.getFragmentManager().findFragmentById(R.id.activity_sub_settings_content);
    }

    /** Taps a preference in its screen's list. */
    private static void tapPreference(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the Preference found by key, since list positions can
        // differ from preference order; a missing key clicks nothing.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle(50);
    }

    private Pjsua pjsua() throws Exception {
        // The stack is reached through the running service's private field, so renaming that field
        // breaks these tests with NoSuchFieldException.
        Field field = service.get().getClass().getDeclaredField("pjsua");
        field.setAccessible(true);
        return (Pjsua) field.get(service.get());
    }

    @Test
    public void opensItsScreensAndRestartsTheSipStack() throws Exception {
        PreferenceFragment general = screen(open(0));
        assertNotNull(general.findPreference("CODEC_PRIORITIES"));
        assertNotNull(screen(open(1)).findPreference("ringtone"));
        SubSettingsActivity advanced = open(2);
        assertNotNull(screen(advanced).findPreference("WEB_RTC_EC"));

        // Registration is awaited so a stack exists before any restart is compared.
        waitFor("SIP registered", () -> App.app.connectionStatus.isSipConnected());
        // a restart builds a new stack
        Pjsua before = pjsua();
        // Toggling QOS_ENABLED should rebuild the stack; 500 ms later the service must hold a
        // different Pjsua instance.
        tapPreference(general, "QOS_ENABLED");
        later(500);
        assertNotSame(before, pjsua());

        // turned on and the screen left at once: the restart still comes (unbinding keeps the
        // bound service in the connection, as on Android)
        shadowOf(settings.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The reference is taken after the first restart, so the second comparison measures only
        // the WEB_RTC_EC change.
        Pjsua again = pjsua();
        tapPreference(screen(advanced), "WEB_RTC_EC");
        advanced.finish();
        closeFinished();
        later(500);
        assertNotSame(again, pjsua());
    }

    @Test
    public void savesCodecPrioritiesAndOpusSettingsIntoTheSipStack() throws Exception {
        PreferenceFragment general = screen(open(0));
        tapPreference(general, "CODEC_PRIORITIES");
        CodecPriorityActivity codecs = follow(general.getActivity(), CodecPriorityActivity.class);
        RecyclerView list = codecs.findViewById(R.id.activity_codec_priority_recycler);
        idle(50);
        // Row 0 must be Opus; clicking its checkbox toggles it.
        CheckBox first = list.getChildAt(0).findViewById(R.id.list_item_codec_enabled);
        assertEquals("Opus", first.getText().toString());
        first.performClick();
        // The codec screen is paused before the stack is read, so the assert expects the change
        // applied by then; priority stays -1 if no codec id matches.
        activities.get(activities.size() - 1).pause();
        int priority = -1;
        for (CodecInfo info : pjsua().getCodecsInfo()) {
            if (info.getCodecId().equals("opus/48000/2")) {
                priority = info.getCodecPriority();
            }
        }
        assertEquals(0, priority);

        tapPreference(general, "OPUS_CONFIG");
        OpusConfigActivity opus = follow(general.getActivity(), OpusConfigActivity.class);
        type(opus, R.id.activity_opus_config_bitrate, "24000");
        click(opus, R.id.activity_opus_config_save);
        // opusConfig is private in Pjsua; it is polled because the save may reach the stack later,
        // and checked exceptions are wrapped so they can leave the lambda.
        Field field = Pjsua.class.getDeclaredField("opusConfig");
        field.setAccessible(true);
        waitFor("the Opus settings", () -> {
            try {
                OpusCodecConfig config = (OpusCodecConfig) field.get(pjsua());
                return config != null && config.getBitRate() == 24000;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(24000, App.app.prefs.getInt("OPUS_BITRATE", 0));
    }

    @Test
    public void sendsFeedbackOfTenCharactersOrMore() {
        SettingsActivity settings = openSettings(EMAIL, PASSWORD);
        ListView list = settings.findViewById(R.id.fragment_main_settings_list);
        // Position 3 opens the feedback dialog, which lives in the child fragment manager of the
        // settings content fragment under its tag.
        list.performItemClick(null, 3, 3);
        idle(50);
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.activity_settings_content).getChildFragmentManager().findFragmentByTag("FeedbackDialogFragment");
        android.widget.EditText text = dialog.getView().findViewById(R.id.dialog_fragment_feedback_edittext);
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) dialog.getView()
                .findViewById(R.id.dialog_fragment_feedback_toolbar)).getMenu();

        // "Too short" has nine characters, one below the minimum of 10, so sending sets the field
        // error instead of sending.
        text.setText("Too short");
        menu.performIdentifierAction(R.id.menu_feedback_send, 0);
        assertEquals(settings.getString(R.string.feedback_minimal_length, 10), String.valueOf(text.getError()));

        text.setText("The call quality is fine.");
        menu.performIdentifierAction(R.id.menu_feedback_send, 0);
        waitForPbx("feedback-service.example/feedback");
        waitFor("the thanks", () -> settings.getString(R.string.thank_for_feedback)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // No feedback request containing "Too" proves the rejected text never left the app.
        assertEquals(0, new java.util.ArrayList<>(pbxLog).stream().filter(l -> l.contains("/feedback") && l.contains("Too")).count());
    }

    /**
     * Unlike the per-extension counts elsewhere, this counts requests from any extension that
     * contain the action.
     */
    private long requests(String action) {
        synchronized (pbxLog) {
            return pbxLog.stream().filter(l -> l.contains(" -> ") && l.contains(action)).count();
        }
    }

    /**
     * Writing to a Parcel and reading back yields a separate Intent whose extras unmarshal with
     * the given loader; resetting the data position first is required, or the read starts at the
     * end.
     */
    private static android.content.Intent copy(android.content.Intent intent, ClassLoader loader) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.content.Intent copy = android.content.Intent.CREATOR.createFromParcel(parcel);
        copy.setExtrasClassLoader(loader);
        parcel.recycle();
        return copy;
    }

    /** As Android does when it ended the app in the background: the screen comes back from the intent it was sent and its saved state. */
    private EditPhoneNumbersActivity restored(EditPhoneNumbersActivity screen, android.content.Intent sent) {
        // Mirrors a process death: state is saved, the screen destroyed, and the bundle passed
        // through a Parcel so only what survives parcelling is restored.
        android.os.Bundle state = new android.os.Bundle();
        controller(screen).pause().stop().saveInstanceState(state).destroy();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        android.os.Bundle restoredState = parcel.readBundle(screen.getClassLoader());
        parcel.recycle();
        // The new screen gets a parcelled copy of the original intent and the restored state at
        // each lifecycle step, and is added to activities like other launched screens.
        org.robolectric.android.controller.ActivityController<EditPhoneNumbersActivity> restored = org.robolectric.Robolectric
                .buildActivity(EditPhoneNumbersActivity.class, copy(sent, screen.getClassLoader()))
                .create(restoredState).start().restoreInstanceState(restoredState).postCreate(restoredState).resume().visible();
        activities.add(restored);
        return restored.get();
    }

    private static View row(RecyclerView list, int position) {
        // Layout runs first; findViewHolderForAdapterPosition returns null for a row not laid out,
        // which would throw here.
        idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void keepsCallbackNumbersAndSavesThemOnlyWithCountryAndNumber() {
        // Tomas Berg's numbers, so the other tests find Mira Holt's as the PBX has them
        openSettings("tomas.berg@" + DOMAIN, "Fjord-77");
        SubSettingsActivity general = open(0);
        // Tapping this preference brings up a dialog whose positive button leads to the
        // country-and-number screen.
        tapPreference(screen(general), "AUTO_NUMBER_FORMATTING");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        CountryAndPhoneActivity numbers = follow(general, CountryAndPhoneActivity.class);
        // the user turns down the location the screen asks for
        ShadowActivity.PermissionsRequest location = shadowOf(numbers).getLastRequestedPermission();
        numbers.onRequestPermissionsResult(location.requestCode, location.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        RecyclerView list = numbers.findViewById(R.id.fragment_country_and_phone_recycler);
        // The account starts with one saved number, labelled Mobile.
        waitFor("the numbers", () -> list.getAdapter().getItemCount() == 1);
        assertTrue(texts(list).contains("Mobile"));

        // Saving with no country chosen only shows a toast.
        click(numbers, R.id.fragment_country_and_phone_save);
        assertEquals(numbers.getString(R.string.toast_select_country), ShadowToast.getTextOfLatestToast());
        click(numbers, R.id.fragment_country_and_phone_country_wrapper);
        CountriesActivity countries = follow(numbers, CountriesActivity.class);
        ListView all = countries.findViewById(R.id.activity_countries_list);
        // Every country entry ending in "(+49)" is clicked.
        for (int i = 0; i < all.getCount(); i++) {
            if (String.valueOf(all.getItemAtPosition(i)).endsWith("(+49)")) {
                all.performItemClick(null, i, i);
            }
        }
        result(numbers, countries);
        click(numbers, R.id.fragment_country_and_phone_save);
        // With a country but no number chosen the save is still refused, and no request reaches
        // the PBX.
        assertEquals(numbers.getString(R.string.toast_select_number), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("cmd_set_mobile_phones"));

        // Two numbers are added, so the list holds Mobile, Office and Spare at positions 0, 1 and
        // 2.
        click(numbers, R.id.fragment_country_and_phone_add_number);
        AddPhoneNumberActivity add = follow(numbers, AddPhoneNumberActivity.class);
        type(add, R.id.activity_add_phone_number_number, "+49 40 31100500");
        type(add, R.id.activity_add_phone_number_label, "Office");
        click(add, R.id.activity_add_phone_number_save);
        result(numbers, add);
        click(numbers, R.id.fragment_country_and_phone_add_number);
        add = follow(numbers, AddPhoneNumberActivity.class);
        type(add, R.id.activity_add_phone_number_number, "+49 171 2233445");
        type(add, R.id.activity_add_phone_number_label, "Spare");
        click(add, R.id.activity_add_phone_number_save);
        result(numbers, add);

        click(numbers, R.id.fragment_country_and_phone_edit_numbers);
        // The edit screen gets its own copy of the numbers, as across Android's process boundary.
        android.content.Intent editIntent = shadowOf(numbers).getNextStartedActivity();
        EditPhoneNumbersActivity edit = launch(EditPhoneNumbersActivity.class, copy(editIntent, numbers.getClassLoader()));
        RecyclerView rows = edit.findViewById(R.id.activity_edit_phone_numbers_recycler);
        // Row 0 is relabelled "Own mobile", and row 2, Spare, is deleted after its confirmation
        // dialog.
        row(rows, 0).findViewById(R.id.list_item_edit_phone_number_edit).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_number_label)).setText("Own mobile");
        dialog.findViewById(R.id.dialog_edit_number_ok).performClick();
        row(rows, 2).findViewById(R.id.list_item_edit_phone_number_delete).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The edits must survive the restore, so the restored screen reports them when done.
        edit = restored(edit, editIntent);
        click(edit, R.id.activity_edit_phone_numbers_done);
        result(numbers, edit);

        // Two rows remain, Own mobile and Office; row 1, Office, is chosen before saving.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).performClick();
        click(numbers, R.id.fragment_country_and_phone_save);
        waitFor("the numbers saved", () -> numbers.isFinishing());
        waitForPbx("\"Own mobile\"");
        assertEquals(1, requests("cmd_set_mobile_phones"));
        // A single save request must name Office and leave out the deleted Spare.
        String sent = new java.util.ArrayList<>(pbxLog).stream()
                .filter(l -> l.contains(" -> ") && l.contains("cmd_set_mobile_phones")).findFirst().orElse("");
        assertTrue(sent, sent.contains("Office") && !sent.contains("Spare"));
    }
}
