/*
 * Shows the signed-in user's profile (name, extension, round avatar, and rows for departments,
 * phone numbers, email and server with its country) and lets the user replace the avatar.
 * Replacing the avatar is a chain of steps. The popup picks camera or gallery, and either path
 * leads to cropImage, which opens a square cropper writing to mCroppedImageUri. The crop result is
 * resized, and setNewAvatar then posts ChangeAvatar on the EventBus. If the connection is down, it
 * instead starts the service and lets the connection observer post once initialisation is done.
 * EventBus delivery exists only between onResume and onPause, and the connection observer only
 * between onStart and onStop.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.AvatarChanged;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.GlideApp;
import com.zenvavan.glocomgo.utils.ImagesUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.Utils;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener, Observer
{
    public static final String TAG = ProfileActivity.class.getSimpleName();

    private ImageView avatar;
    private TextView name;
    private TextView extTextView;
    private LinearLayout extrasContainer;
    /**
     * Absolute path of the file the camera app writes into. It is set before the capture starts,
     * read when the result returns, and saved in the instance state.
     */
    private String mCameraPhotoPath;
    /**
     * These two codes tell camera results apart from gallery results in onActivityResult; the
     * cropper reports under the library's own request code.
     */
    private static final int REQUEST_TAKE_PHOTO = 111;
    private static final int REQUEST_PICK_PHOTO = 112;
    private Uri mCroppedImageUri;
    /**
     * Single dialog reused by showProgressDialog for the upload step; the copy and resize steps
     * use their own local dialogs.
     */
    private ProgressDialog mProgressDialog;
    private String newAvatarUrl;
    /**
     * True while an avatar upload waits for the connection; update() posts the stored avatarUriStr
     * and clears both.
     */
    private boolean mUpdateAfterConnect;
    private String avatarUriStr;



    /**
     * REORDER_TO_FRONT brings an existing instance of this screen forward instead of stacking a
     * second one.
     */
    public static Intent getLaunchIntent(Context context)
    {
        Intent i = new Intent(context, ProfileActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // A screen recreated while the camera or the cropper was open gets back where they write.
        if (savedInstanceState != null)
        {
            mCameraPhotoPath = savedInstanceState.getString("mCameraPhotoPath");
            mCroppedImageUri = savedInstanceState.getParcelable("mCroppedImageUri");
        }

        name = findViewById(R.id.activity_profile_name);
        extTextView = findViewById(R.id.activity_profile_extension);
        avatar = findViewById(R.id.activity_profile_avatar);
        extrasContainer = findViewById(R.id.activity_profile_extra);

        findViewById(R.id.activity_profile_change_avatar).setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Header fields are filled once from App.app.profile; later, only the extras list is
        // rebuilt on phone-number updates, and the avatar is reloaded on AvatarChanged.
        name.setText(App.app.profile.getName());
        extTextView.setText(App.app.profile.getExtension());

        // The placeholder shows until Glide delivers the image, and circleCrop makes the avatar
        // round.
        GlideApp.with(this).load(Utils.getAvatarGlideUrl(App.app.profile.getAvatarFileName()))
                .placeholder(R.drawable.ic_contact_picture_round)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().circleCrop())
                .into(avatar);

        // The first build uses whatever phone numbers the profile already holds; onResume then
        // asks for fresh ones and the reply rebuilds the list.
        prepareAndSetAdapter();

        mUpdateAfterConnect = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Both values are kept so that a screen recreated while the camera or the cropper is open
        // can still locate the output file in onActivityResult.
        outState.putString("mCameraPhotoPath", mCameraPhotoPath);
        outState.putParcelable("mCroppedImageUri", mCroppedImageUri);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context with ViewPump lets its interceptors act on every view this
        // screen inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering before posting the request ensures the GotMobilePhones reply can reach this
        // screen. Events posted while the screen is paused are not delivered here.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the register call in onResume; EventBus rejects registering the same
        // subscriber twice.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // Up/home closes this screen instead of navigating to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PwEvents.GotMobilePhones event)
    {
        Logger.d(TAG, "[onEvent GotMobilePhones]");
        // Each reply rebuilds the whole list; MAIN thread mode keeps the view changes on the UI
        // thread.
        prepareAndSetAdapter();
    }

    /**
     * Rebuilds the extras list in a fixed order: departments, one row per phone number, email,
     * then server. A divider follows every row except the last.
     */
    private void prepareAndSetAdapter()
    {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        extrasContainer.removeAllViews();

        // departments

        View v = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, extrasContainer, false);

        TextView title = v.findViewById(R.id.view_my_profile_info_entry_title);
        TextView value = v.findViewById(R.id.view_my_profile_info_entry_value);
        ImageView icon = v.findViewById(R.id.view_my_profile_info_entry_icon);

        title.setVisibility(View.GONE);
        value.setText(App.app.profile.getDepartments());
        icon.setImageResource(R.drawable.sht_ic_departments_blue);

        extrasContainer.addView(v);
        // The divider is inflated with attachToRoot true, so it lands in the container directly;
        // rows use false so their children can be filled before addView.
        LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, extrasContainer, true);

        // phone numbers

        for (int i = 0; i < App.app.profile.getPhoneNumbers().size(); i++)
        {
            final PhoneNumber number = App.app.profile.getPhoneNumbers().get(i);

            v = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, extrasContainer, false);

            title = v.findViewById(R.id.view_my_profile_info_entry_title);
            value = v.findViewById(R.id.view_my_profile_info_entry_value);
            icon = v.findViewById(R.id.view_my_profile_info_entry_icon);

            title.setText(number.label);
            value.setText(number.phoneNumber);
            // Only the first number shows the phone icon; later rows use INVISIBLE so they keep
            // the icon's space and their text lines up. With three numbers, the icon appears on
            // the first row and the other two keep blank space.
            if (i > 0)
            {
                icon.setVisibility(View.INVISIBLE);
            }
            else
            {
                icon.setImageResource(R.drawable.sht_ic_phone_blue);
            }

            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping a number row starts a call to that number, using the entry captured
                    // for this iteration.
                    startActivity(OngoingCallActivity.makeCall(ProfileActivity.this, number.phoneNumber, number.label));
                }
            });

            extrasContainer.addView(v);
            LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, extrasContainer, true);
        }

        // email

        v = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, extrasContainer, false);

        title = v.findViewById(R.id.view_my_profile_info_entry_title);
        value = v.findViewById(R.id.view_my_profile_info_entry_value);
        icon = v.findViewById(R.id.view_my_profile_info_entry_icon);

        title.setVisibility(View.GONE);
        value.setText(App.app.profile.getEmail());
        icon.setImageResource(R.drawable.sht_ic_email_blue);

        extrasContainer.addView(v);
        LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_divider, extrasContainer, true);

        // server

        v = LayoutInflater.from(this).inflate(R.layout.view_my_profile_info_entry, extrasContainer, false);

        title = v.findViewById(R.id.view_my_profile_info_entry_title);
        value = v.findViewById(R.id.view_my_profile_info_entry_value);
        icon = v.findViewById(R.id.view_my_profile_info_entry_icon);

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Maps the PBX calling code to a region, for example 44 to "GB". Locale then turns that
        // into a country name in the device's default language.
        String regionCode = phoneUtil.getRegionCodeForCountryCode(App.app.profile.getPbxCountryPrefix());

        title.setVisibility(View.GONE);
        // Row text is the server address followed by the country name in parentheses.
        value.setText(App.app.profile.getServerAddress() + " (" + new Locale("", regionCode).getDisplayCountry() + ")");
        icon.setImageResource(R.drawable.sht_ic_server_blue);

        // No divider is added after this last row.
        extrasContainer.addView(v);
    }

    @Override
    public void onClick(View view)
    {
        // Only the change-avatar button is registered with this listener.
        switch (view.getId())
        {
            case R.id.activity_profile_change_avatar:
                showAvatarSourcePopup(view);
                break;
        }
    }

    private void showAvatarSourcePopup(View anchorView)
    {
        Logger.d(TAG, "showAvatarSourcePopup");

        PopupMenu popup = new PopupMenu(this, anchorView);
        popup.inflate(R.menu.popup_avatar_sources);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                switch (item.getItemId())
                {
                    case R.id.popup_avatar_sources_camera:
                    {
                        // Taking a photo needs both camera and storage grants. If either is
                        // missing, requestPermissions decides whether to explain first or to ask
                        // directly.
                        boolean cameraPermission = Permissions.isGranted(ProfileActivity.this, Manifest.permission.CAMERA);
                        boolean storagePermission = Permissions.isGranted(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        Logger.d(TAG, "Camera permission granted: " + cameraPermission + " storage granted: " + storagePermission);

                        if (cameraPermission && storagePermission)
                        {
                            takePictureUsingCamera();
                        }
                        else
                        {
                            requestPermissions();
                        }
                        break;
                    }
                    case R.id.popup_avatar_sources_gallery:
                        // The gallery path does no runtime permission check here.
                        chosePictureFromGallery();
                        break;
                }
                // Every item click is reported as handled, including ids not matched above.
                return true;
            }
        });
        popup.show();
    }

    private void takePictureUsingCamera()
    {
        Logger.d(TAG, "takePictureUsingCamera");
        // Without a camera, the user only sees a toast and nothing is launched.
        if (!App.app.deviceHasCamera()) {
            Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no app can handle image capture, the method returns without any feedback.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            File photoFile = null;
            try
            {
                // The path is stored before the launch because, with EXTRA_OUTPUT, the result
                // intent does not name the file. An IOException leaves photoFile null, so no
                // capture starts.
                photoFile = ImagesUtils.createImageFile();
                mCameraPhotoPath = photoFile.getAbsolutePath();
            }
            catch (IOException ex) {}

            if (photoFile != null)
            {
                // The authority is the package name plus ".provider" and must match the
                // FileProvider declared for the app. The content URI lets the camera app write
                // into this app's file.
                Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);

                Logger.i(TAG, "requestCode =" + REQUEST_TAKE_PHOTO);
            }
        }
    }

    private void chosePictureFromGallery()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // Wrapping in a chooser lets the user pick which app supplies the image.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_PICK_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // Cancelled or failed results are ignored for all three request codes; super is still
        // called for every result.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == REQUEST_TAKE_PHOTO)
            {
                // Image capture has been made. Crop and send to server
                Logger.i(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + mCameraPhotoPath);
                cropImage(Uri.parse("file://" + mCameraPhotoPath));
            }

            if(requestCode == REQUEST_PICK_PHOTO)
            {
                // Image pick has been made. Copy it to our temp dir, crop and send to server

                final ProgressDialog progress = new ProgressDialog(this, R.style.MyDialogTheme);
                progress.setCancelable(false);
                progress.setMessage(getString(R.string.processing_image));
                progress.show();

                // The picked image is copied into the temp directory and the copy is cropped. The
                // dialog cannot be cancelled and is closed in both callbacks.
                ImagesUtils.copyImageToTempDir(this, data.getData(), new ImagesUtils.CopyImageListener()
                {
                    public void onDone(Uri imageUri)
                    {
                        progress.cancel();
                        cropImage(imageUri);
                    }

                    public void onError(String errorMsg)
                    {
                        progress.dismiss();
                        Toast.makeText(ProfileActivity.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // The cropped image is read from mCroppedImageUri, set by setOutputUri in cropImage,
            // and not from data.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            {
                // The user cropped the image; resize it and send it to the server
                resizeImage(mCroppedImageUri);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void resizeImage(Uri imageUri)
    {
        // Null means no crop target was ever chosen, for example when creating the temp file
        // failed.
        if (imageUri == null)
        {
            Toast.makeText(ProfileActivity.this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.d(TAG, "resizeImage imageUri=" + imageUri.toString());

        final ProgressDialog progress = new ProgressDialog(this, R.style.MyDialogTheme);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.resizing_image));
        progress.show();

        ImagesUtils.resizeImage(this, imageUri, new ImagesUtils.ResizeImageListener()
        {
            @Override
            public void onDone(Uri imageUri)
            {
                progress.dismiss();
                // Upload begins with the resized image's URI.
                setNewAvatar(imageUri.toString());
                newAvatarUrl = imageUri.toString();
            }

            @Override
            public void onError(String errorMsg)
            {
                progress.dismiss();
                Toast.makeText(ProfileActivity.this, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The upload dialog opened here stays up until an AvatarChangeResponse dismisses it. The same
     * dialog covers a wait for the connection.
     */
    private void setNewAvatar(String avatarUriStr)
    {
        // Post new avatar to server. The result arrives as AvatarChangeResponse
        showProgressDialog(getString(R.string.uploading_new_avatar));
        if (App.app.connectionStatus.isPwConnected())
        {
            EventBus.getDefault().post(new PwEvents.ChangeAvatar(avatarUriStr));
        }
        else
        {
            mUpdateAfterConnect = true;
            this.avatarUriStr = avatarUriStr;
            // Starting the service brings the connection up; the observer added in onStart then
            // sees the status change and sends the stored avatar.
            PwService.start(this);
        }
    }

    private void cropImage(Uri sourceUri)
    {
        Logger.d(TAG, "cropImage inputUri=" + sourceUri);

        // The timestamp prefix uses the default locale. createTempFile appends its own unique
        // part, so two crops in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_cropped_";

        // The directory lives under the app's internal files dir; mkdirs is harmless when it
        // already exists.
        File storageDir = new File(getFilesDir() + "/my_avatars");
        storageDir.mkdirs();

        File image = null;

        try
        {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);

            // The output URI is assigned before the cropper starts, so onActivityResult knows
            // where the cropped image lands.
            mCroppedImageUri = Uri.parse("file://" + image.getAbsolutePath());

            // The aspect ratio is fixed at 1:1 so every avatar is square, while rotating and
            // flipping stay available. The result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(sourceUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setAllowRotation(true)
                    .setAllowCounterRotation(true)
                    .setAllowFlipping(true)
                    .setCropMenuCropButtonTitle(getString(R.string.save))
                    .setOutputUri(mCroppedImageUri)
                    .start(this);

        }
        catch (IOException e)
        {
            // On IOException the cropper never starts and the user gets no message.
            e.printStackTrace();
        }
    }

    /**
     * Reuses one dialog. If it is already showing, it is dismissed and shown again with the new
     * message.
     */
    public void showProgressDialog(String message)
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        }
        if (mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void dismissProgressDialog()
    {
        // The null check covers a response arriving before this screen ever opened the dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarChangeResponse event)
    {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // The dialog is closed on both success and failure.
        dismissProgressDialog();

        if (event.success)
        {
            Toast.makeText(ProfileActivity.this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(ProfileActivity.this,
                    getString(R.string.toast_avatar_change_failed, event.message), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AvatarChanged event)
    {
        // Events without a sender extension are ignored.
        if (event  == null || event.getFromExtension() == null) return;

        // The avatar is reloaded only when the change is for this user's extension; the file name
        // is read from the current profile.
        if (Objects.equals(event.getFromExtension(), App.app.profile.getExtension()))
        {
            GlideApp.with(this).load(Utils.getAvatarGlideUrl(App.app.profile.getAvatarFileName()))
                    .placeholder(R.drawable.ic_contact_picture_round)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().circleCrop())
                    .into(avatar);
        }
    }

    /**
     * When Android advises explaining first, this shows a rationale naming the camera, storage or
     * both. Otherwise it requests only what is missing: with camera granted and storage denied,
     * only storage is requested.
     */
    private void requestPermissions()
    {
        boolean cameraPermission = Permissions.isGranted(this, Manifest.permission.CAMERA);
        boolean storagePermission = Permissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean cameraShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        boolean externalStorageShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // An empty string means no rationale is needed.
        String rationale = "";

        if (cameraShowRationale && externalStorageShowRationale)
        {
            rationale = getString(R.string.rationale_camera_external_storage_, getString(R.string.app_name));
        }
        else
        {
            if (cameraShowRationale)
            {
                rationale = getString(R.string.rationale_camera_, getString(R.string.app_name));
            }
            else if (externalStorageShowRationale)
            {
                rationale = getString(R.string.rationale_external_storage_, getString(R.string.app_name));
            }
        }

        if (!rationale.isEmpty())
        {
            showPermissionRationale(rationale);
        }
        else
        {
            String[] requiredPermissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // When neither permission is granted, the full two-item array is kept.
            if (cameraPermission || storagePermission)
            {
                if (!cameraPermission)
                {
                    requiredPermissions = new String[]{Manifest.permission.CAMERA};
                }
                else if (!storagePermission)
                {
                    requiredPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
            }

            // Request code 102 is the code matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, requiredPermissions, 102);
        }
    }

    private void showPermissionRationale(final String message)
    {
        // OK sends the request with code 102; Cancel closes the dialog without asking.
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ActivityCompat.requestPermissions(ProfileActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                102);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        Logger.d(TAG, "onRequestPermissionsResult");

        if (requestCode == 102)
        {
            // A single entry is the one permission that was missing; two entries must both be
            // granted. An empty result array means the request was interrupted.
            if (grantResults.length == 1)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    takePictureUsingCamera();
                }
            }

            if (grantResults.length > 1)
            {
                // Both entries must be granted; if either is denied, the camera is not opened.
                if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                {
                    takePictureUsingCamera();
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.d(TAG, "onStart");
        // The observer is attached only while the screen is started, so a pending upload can be
        // posted only during that window.
        App.app.connectionStatus.addObserver(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.d(TAG, "onStop");
        App.app.connectionStatus.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object arg)
    {
        // Runs on every connection status change but acts only when an upload is pending,
        // initialisation is done and a URI is stored. Clearing both fields afterwards means it is
        // posted once.
        if (mUpdateAfterConnect && App.app.connectionStatus.isPwInitDone() && avatarUriStr != null)
        {
            EventBus.getDefault().post(new PwEvents.ChangeAvatar(avatarUriStr));
            mUpdateAfterConnect = false;
            avatarUriStr = null;
        }
    }
}
