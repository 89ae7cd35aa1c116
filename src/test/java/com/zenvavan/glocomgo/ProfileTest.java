/*
 * Drives the own-profile screen end to end: it signs in, opens the profile from the drawer header,
 * and checks that the screen shows the name, extension 1001 and department. It then sets a new
 * avatar twice: once from a gallery pick, and once from a camera shot with the screen recreated
 * while the camera and the cropper are open. Each time it expects a cmd_set_avatar request with
 * non-empty data in the PBX log. Both avatar paths share crop, which waits for the cropper,
 * presses its save key and hands the result back. The second test rebuilds the profile from
 * storage with the service gone and reads the Mobile row again.
 */
package com.zenvavan.glocomgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** J34: the own profile, and a new avatar from the gallery or the camera, cropped, resized and sent to the PBX stand-in. */
public class ProfileTest extends AppTest {

    @Test
    public void showsTheProfileAndSendsACroppedAvatarFromTheGallery() throws Exception {
        MainActivity main = signIn(EMAIL, PASSWORD);
        main.findViewById(R.id.view_drawer_header_avatar).performClick();
        // follow returns the ProfileActivity that tapping the header avatar started, so every
        // later click and result goes to that instance.
        ProfileActivity profile = follow(main, ProfileActivity.class);
        View root = profile.getWindow().getDecorView();
        // The condition is polled rather than asserted once, so the check still passes if the
        // profile data fills in after the screen opens.
        waitFor("the profile", () -> texts(root).contains("Mira Holt") && texts(root).contains("1001")
                && texts(root).contains("Sales"));

        click(profile, R.id.activity_profile_change_avatar);
        // Choosing the gallery entry starts an activity; the next started intent is kept so the
        // picked file can be returned to it as its result.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_avatar_sources_gallery, 0);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        // The gallery hands back a picture of its own.
        File picture = new File(profile.getCacheDir(), "gallery.png");
        // A plain 300x200 blue bitmap gives the cropper a real decodable image, written as PNG
        // here and reused as JPEG for the camera step.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries the file Uri as its data, as a gallery pick would.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(profile, false);

        waitForPbx("\"event\":\"event_avatar_changed\"");
        // The stored avatar name must begin with the own extension and an underscore, so "1001_"
        // proves the new file is the one the profile now uses.
        waitFor("the new avatar", () -> App.app.profile.getAvatarFileName() != null
                && App.app.profile.getAvatarFileName().startsWith("1001_"));
        String sent;
        // The log is read under its own lock so the stream cannot run while other threads append;
        // a missing line yields "", which fails the next assert.
        synchronized (pbxLog) {
            sent = pbxLog.stream().filter(l -> l.contains("1001 -> ") && l.contains("cmd_set_avatar")).findFirst().orElse("");
        }
        // sent doubles as the failure message; the request must hold a data field and that field
        // must not be the empty string.
        assertTrue(sent, sent.contains("\"data\":\"") && !sent.contains("\"data\":\"\""));
        waitFor("the avatar-changed toast", () -> profile.getString(R.string.toast_avatar_changed)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // A photo from the camera: Android recreates the profile screen while the camera and then the cropper are open.
        shadowOf(App.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The camera entry needs the camera feature, these permissions, and an activity answering
        // ACTION_IMAGE_CAPTURE with the DEFAULT category, or no capture intent would resolve.
        shadowOf(App.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        shadowOf(App.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(App.app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        click(profile, R.id.activity_profile_change_avatar);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_avatar_sources_camera, 0);
        Intent shot = shadowOf(profile).getNextStartedActivity();
        // Recreating before the result arrives means only the new instance can receive it, while
        // the shot intent still comes from the old one.
        ProfileActivity again = recreate(profile);
        // the camera writes the file behind the Uri (the app's files-path "files")
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri path starts with "/files/", whose seven characters are stripped to get the name
        // inside getFilesDir(): a path /files/a/b.jpg becomes a/b.jpg.
        try (OutputStream out = new FileOutputStream(new File(App.app.getFilesDir(), output.getPath().substring("/files/".length())))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with an empty intent, since the picture exists only in the file named
        // by EXTRA_OUTPUT.
        shadowOf(again).receiveResult(shot, Activity.RESULT_OK, new Intent());
        crop(again, true);
        // The log is copied before streaming instead of locked; a count of two means both the
        // gallery and the camera avatar were sent.
        waitFor("the second avatar", () -> new java.util.ArrayList<>(pbxLog).stream()
                .filter(l -> l.contains("1001 -> ") && l.contains("cmd_set_avatar")).count() == 2);
    }

    /** Crops in the cropper the profile screen started and hands the result back, to a recreated screen when asked. */
    private void crop(ProfileActivity profile, boolean recreated) {
        // Waits until the next started activity is the cropper; anything else at the head of the
        // queue is consumed so the queue can advance to it.
        waitFor("the cropper", () -> {
            Intent next = shadowOf(profile).peekNextStartedActivity();
            boolean cropper = next != null && String.valueOf(next.getComponent()).contains(CropImageActivity.class.getName());
            if (next != null && !cropper) {
                shadowOf(profile).getNextStartedActivity();
            }
            return cropper;
        });
        CropImageActivity crop = follow(profile, CropImageActivity.class);
        // The cropper's save control is found by its label text in the cropper's own view tree.
        PhoneTest.key(crop.getWindow().getDecorView(), profile.getString(R.string.save)).performClick();
        // With recreated true the profile screen is rebuilt a second time, now while the cropper
        // is open, and the crop result goes to that new instance.
        result(recreated ? recreate(profile) : profile, crop);
    }

    /** The own mobile number, saved with the profile, shows under its label when the app starts again. */
    @Test
    public void savedPhoneNumbersKeepTheirLabelsOnTheNextStart() {
        MainActivity main = signIn(EMAIL, PASSWORD);
        main.findViewById(R.id.view_drawer_header_avatar).performClick();
        ProfileActivity profile = follow(main, ProfileActivity.class);
        // The number must show on the live profile first, so the later check proves it came back
        // from storage.
        waitFor("the mobile number", () -> texts(profile.getWindow().getDecorView()).contains("+4915110010001"));
        profile.finish();
        closeFinished();

        // The app starts again, not connected yet, and reads its profile from what it saved.
        service.destroy();
        App.app.profile = new Profile(App.app);
        main.findViewById(R.id.view_drawer_header_avatar).performClick();
        ViewGroup rows = follow(main, ProfileActivity.class).findViewById(R.id.activity_profile_extra);
        String mobile = null;
        // Each row's title is matched against "Mobile"; the last match wins, and with no match
        // mobile stays null and the assert fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.view_my_profile_info_entry_title);
            if (title != null && "Mobile".contentEquals(title.getText())) {
                mobile = ((TextView) rows.getChildAt(i).findViewById(R.id.view_my_profile_info_entry_value)).getText().toString();
            }
        }
        assertEquals("+4915110010001", mobile);
    }
}
