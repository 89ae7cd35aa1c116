/*
 * Shows one PBX extension's details and lets the user call it, call its voicemail, email it, or
 * toggle it as a favorite. onCreate reads the extension from the launch intent, then reloads it
 * from the database by extension number. It inflates the header separately and attaches it after
 * layout. showInfo fills the header and appends phone-number and email rows. Between onResume and
 * onPause the activity is registered on the EventBus, so ExtensionHintEvent updates to the
 * on-call/DND banner arrive only while it is in the foreground. Toggling the favorite writes the
 * database and posts ReloadFavoritesEvent so the favorites list can refresh.
 */
package com.zenvavan.glocomgo.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.ui.phone.FavoritesFragment;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.widgets.ContactIconView;
import com.zenvavan.glocomgo.utils.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtensionInfoActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String TAG = ExtensionInfoActivity.class.getSimpleName();
    private TextView extTextView;
    ContactIconView avatar;
    private TextView name;
    private View onCallWarning;
    private TextView onCallWarningText;
    private ScrollView parallaxScrollView;
    private View favorite;
    /**
     * The extension shown; after onCreate it is the database copy, and every click handler and
     * event check reads from it.
     */
    Extension ext;
    private LinearLayout extrasContainer;
    /**
     * Frame that receives the inflated header; onCreate has a local `content` that shadows it,
     * which is why it is written as this.content and ExtensionInfoActivity.this.content there.
     */
    private FrameLayout content;

    public static final String EXTRA_TRANSITION_NAME = "EXTRA_TRANSITION_NAME";
    public static final String EXTRA_EXTENSION = "ContactInfoActivity.EXTRA_EXTENSION";

    /**
     * The parceled Extension is only used by onCreate for its extension number; everything
     * displayed comes from the database reload.
     */
    public static Intent getLaunchIntent(Context context, Extension ext) {
        Intent intent = new Intent(context, ExtensionInfoActivity.class);
        intent.putExtra(EXTRA_EXTENSION, ext);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extension_info);
        final Toolbar toolBar = findViewById(R.id.activity_module_toolbar);
        // Inflated with a null parent, so it is not yet in the hierarchy; its child views must be
        // found through `content`, while the banner, scroll view and extras container come from
        // the activity layout.
        final View content = LayoutInflater.from(this).inflate(R.layout.view_extension_info_content, null);
        favorite = content.findViewById(R.id.activity_extension_info_favorite);
        onCallWarning = findViewById(R.id.activity_extension_info_on_call);
        onCallWarningText = onCallWarning.findViewById(R.id.activity_extension_info_on_call_text);
        extTextView = content.findViewById(R.id.activity_extension_info_ext);
        this.content = findViewById(R.id.content);
        extrasContainer = findViewById(R.id.activity_extension_info_extras);
        avatar = content.findViewById(R.id.activity_extension_info_avatar);
        onCallWarning.setVisibility(View.INVISIBLE);
        name = content.findViewById(R.id.activity_extension_info_name);
        setSupportActionBar(toolBar);
        parallaxScrollView = findViewById(R.id.activity_extension_info_parallax_scroll);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        content.findViewById(R.id.activity_extension_info_call).setOnClickListener(this);
        content.findViewById(R.id.activity_extension_info_call_voicemail).setOnClickListener(this);
        content.findViewById(R.id.activity_extension_info_call_email).setOnClickListener(this);
        content.findViewById(R.id.activity_extension_info_favorite).setOnClickListener(this);
        content.findViewById(R.id.activity_extension_info_call_to_bottom).setOnClickListener(this);
        // The intent copy is replaced by the stored row, so favorite state and phone numbers
        // reflect the database rather than whatever the caller parceled.
        ext = getIntent().getParcelableExtra(EXTRA_EXTENSION);
        ext = ExtensionsDao.getByExtension(App.db.getReadableDatabase(), ext.getExtension());
        content.findViewById(R.id.activity_extension_info_favorite).setSelected(ext.isFavorite());
        // Posting defers attachment until the root view has been laid out and has a real height;
        // the header is then given exactly that height, e.g. a root of 1800 px yields a header
        // 1800 px tall at full width, so the extras below start one screen down.
        parallaxScrollView.post(new Runnable() {
            @Override
            public void run() {
                // the inflated content is sized to the full height of the root view
                int contentHeight = findViewById(R.id.root).getHeight();
                Logger.d(TAG, "height: " + contentHeight);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
                ExtensionInfoActivity.this.content.addView(content, lp);
                // The scroll view must remeasure now that it has a new child, or the added height
                // would not be scrollable.
                parallaxScrollView.requestLayout();
            }
        });
        // Runs before the header is attached, which works because the header's views were already
        // looked up from the detached inflated tree.
        showInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The call-monitor menu entry exists only when the PBX has that enhanced service;
        // returning true either way keeps the (possibly empty) menu.
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("call_monitor")) {
            getMenuInflater().inflate(R.menu.activity_extension_info, menu);
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

@Override
public void onResume() {
    super.onResume();
    // Must stay paired with the unregister in onPause; registering twice without unregistering
    // would make EventBus throw.
    EventBus.getDefault().register(this);
    // After a 300 ms delay the scroll view returns to the top, so resuming always shows the header
    // first.
    parallaxScrollView.postDelayed(new Runnable() {
        @Override
        public void run() {
            parallaxScrollView.smoothScrollTo(0, 0);
        }
    }, 300);
}

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.activity_extension_info_call_monitor:
                // With no call-monitor prefix configured the item is passed to super; otherwise
                // the dialed string is the prefix followed by the extension, e.g. prefix P and
                // extension 1001 dial "P1001".
                if (App.app.profile.getCallMonitorNumber().isEmpty()) return super.onOptionsItemSelected(item);
                startActivity(OngoingCallActivity.makeCall(this, App.app.profile.getCallMonitorNumber() + ext.getExtension(), ext.getName() +" (Call Monitor)"));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_extension_info_call_voicemail:
                // Voicemail is reached by dialing the transfer prefix followed by the extension;
                // when the prefix is empty only a toast is shown and the activity stays open.
                if (App.app.profile.getVoicemailTransferNumber().isEmpty()) {
                    Toast.makeText(this, R.string.voicemail_number_not_configured, Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(OngoingCallActivity.makeCall(this, App.app.profile.getVoicemailTransferNumber() + ext.getExtension(), ext.getName()));
                finish();
                break;
            case R.id.activity_extension_info_call:
                // Both call actions close this screen once the call activity is started.
                startActivity(OngoingCallActivity.makeCall(this, ext.getExtension(), ext.getName()));
                finish();
                break;
            case R.id.activity_extension_info_call_email:
                // The email button checks only for an empty string; the mailto intent is started
                // through a chooser only if some installed app resolves ACTION_SENDTO, otherwise a
                // toast explains why nothing opened.
                if (ext.getEmail().isEmpty()) {
                    Toast.makeText(this, R.string.no_email_specified, Toast.LENGTH_SHORT).show();
                    return;
                }
                final Uri mailTo = Uri.fromParts("mailto", ext.getEmail(), null);
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailTo);
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                } else {
                    Toast.makeText(this, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_extension_info_favorite:
                // Order matters: the in-memory flag flips first, the button state and database are
                // written from it, and only then is the favorites list told to reload, so it reads
                // the new value.
                ext.setFavorite(!ext.isFavorite());
                favorite.setSelected(ext.isFavorite());
                ExtensionsDao.setFavorite(App.db.getWritableDatabase(), ext.getExtension(), ext.isFavorite());
                EventBus.getDefault().post(new FavoritesFragment.ReloadFavoritesEvent());
                break;
            case R.id.activity_extension_info_call_to_bottom:
                // Scrolls down 200 px toward the extras section below the full-height header.
                parallaxScrollView.smoothScrollBy(0 , 200);
                break;
        }
    }

    /**
     * Fills the header and appends extra sections to extrasContainer; it is called once from
     * onCreate, and each call appends another set of rows.
     */
    void showInfo() {
        name.setText(ext.getName());
        extTextView.setText(ext.getExtension());
        favorite.setSelected(ext.isFavorite());
        // DND takes precedence: a DND hint always shows the banner with DND text; otherwise the
        // on-call text is set and the banner is visible only when the hint says on call. INVISIBLE
        // rather than GONE keeps the banner's space reserved.
        if (Extension.isDnd(ext.getHint())) {
            onCallWarningText.setText(getString(R.string.user_is_dnd_, ext.getName()));
            onCallWarning.setVisibility(View.VISIBLE);
        }
        else {
            onCallWarningText.setText(getString(R.string.user_is_on_call, ext.getName()));
            onCallWarning.setVisibility(Extension.isOnCall(ext.getHint()) ? View.VISIBLE : View.INVISIBLE);
        }
        avatar.setLetter(ext.getName());
        avatar.setAvatarUrl(ext.getAvatarFileName());
        Logger.d(TAG, "phone numbers size: ".concat(String.valueOf(ext.getPhoneNumbers().size())));
        // Each extras section is added only when it has content: phone numbers when the list is
        // non-empty, email when the address is neither null nor empty.
        if (ext.getPhoneNumbers().size() > 0) {
            preparePhoneNumbers();
        }
        if (!TextUtils.isEmpty(ext.getEmail())) {
            showEmailInfo();
        }
    }

    /**
     * Adds a section title and a single email row whose own title is hidden; tapping the row runs
     * the same mailto-and-chooser flow as the email button.
     */
    private void showEmailInfo() {
        View title = LayoutInflater.from(this).inflate(R.layout.view_ext_info_title, extrasContainer, false);
        ((TextView) title.findViewById(R.id.title)).setText(R.string.email_adress);
        extrasContainer.addView(title);
        View emailInfo = LayoutInflater.from(this).inflate(R.layout.view_ext_info_entry, extrasContainer, false);
        TextView titleView = emailInfo.findViewById(R.id.view_ext_info_entry_title);
        TextView valueView = emailInfo.findViewById(R.id.view_ext_info_entry_value);
        ImageView iconView = emailInfo.findViewById(R.id.view_ext_info_entry_icon);
        titleView.setVisibility(View.GONE);
        valueView.setText(ext.getEmail());
        iconView.setImageResource(R.drawable.sht_ic_email_blue);
        emailInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri mailTo = Uri.fromParts("mailto", ext.getEmail(), null);
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailTo);
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                } else {
                    Toast.makeText(ExtensionInfoActivity.this, R.string.no_emai_client_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

        extrasContainer.addView(emailInfo);

    }

    /**
     * Adds one section title, then one row per PhoneNumber in list order; tapping a row dials that
     * number with its label as the display name and, unlike the call button, leaves this screen
     * open.
     */
    private void preparePhoneNumbers() {
        View title = LayoutInflater.from(this).inflate(R.layout.view_ext_info_title, extrasContainer, false);
        TextView titleView = title.findViewById(R.id.title);
        titleView.setText(R.string.phone_numbers);
        extrasContainer.addView(title);
        for (final PhoneNumber number : ext.getPhoneNumbers()) {
            final View item = LayoutInflater.from(this).inflate(R.layout.list_item_phone_numbers, extrasContainer, false);
            final TextView number_tv = item.findViewById(R.id.list_item_phone_numbers_number);
            final TextView label = item.findViewById(R.id.list_item_phone_numbers_label);
            number_tv.setText(number.phoneNumber);
            label.setText(number.label);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(OngoingCallActivity.makeCall(ExtensionInfoActivity.this, number.phoneNumber, number.label));
                }
            });
            extrasContainer.addView(item);
        }
    }

    /**
     * Delivered on the main thread, so the banner views can be updated directly from here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExtensionHintEvent event) {
        Logger.d(TAG, "onEvent ExtensionHint " + event);

        // Only events for the shown extension are handled. As in showInfo, DND takes precedence
        // over on-call.
        if (ext.getExtension().equals(event.getExtension())) {
            Logger.i(TAG, "updating on call warning, on call: " + Extension.isOnCall(event.getHint()));
            onCallWarningText.setText(getString(Extension.isDnd(event.getHint()) ? R.string.user_is_dnd_ : R.string.user_is_on_call, ext.getName()));
            onCallWarning.setVisibility(Extension.isOnCall(event.getHint()) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
