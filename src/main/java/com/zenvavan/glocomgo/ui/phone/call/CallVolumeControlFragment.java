/*
 * Dialog with two seek bars, one for microphone level and one for speaker level. Each bar starts
 * from its stored preference. Every later change is written back to preferences and passed to
 * PwService, with bar steps mapped to levels by a factor of ten. The OK button only closes the
 * dialog, because changes take effect while the bars move.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.utils.PjSipException;

/**
 * Microphone and speaker levels of the calls. Each change is stored in MIC_LEVEL / SPEAKER_LEVEL,
 * which PwService applies to every new call, and applied at once to the running calls.
 */
public class CallVolumeControlFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = CallVolumeControlFragment.class.getSimpleName();

    private SeekBar micLevel, speakerLevel;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_call_volume_control, null);
        micLevel = view.findViewById(R.id.fragment_call_volume_control_mic);
        speakerLevel = view.findViewById(R.id.fragment_call_volume_control_speaker);
        // Bars run from 0 to 20 for levels 0.0 to 2.0; 1.0 leaves the sound unchanged.
        micLevel.setProgress(Math.round(App.app.prefs.getFloat("MIC_LEVEL", 1.0f) * 10));
        speakerLevel.setProgress(Math.round(App.app.prefs.getFloat("SPEAKER_LEVEL", 1.0f) * 10));
        // Listeners are attached after setProgress, so setting the stored values neither writes
        // them back nor adjusts the calls.
        micLevel.setOnSeekBarChangeListener(this);
        speakerLevel.setOnSeekBarChangeListener(this);

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.volume_settings)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 13 becomes 1.3 and is stored as 1.3, so a stored 1.25 turns into 1.3
        // once the bar moves.
        float level = progress / 10f;
        try {
            // Any seek bar other than micLevel is taken to be the speaker bar.
            if (seekBar == micLevel) {
                App.app.prefs.edit().putFloat("MIC_LEVEL", level).apply();
                // With no service, the level is only stored.
                if (App.app.pwService != null)
                    App.app.pwService.adjustMicLevel(level);
            } else {
                App.app.prefs.edit().putFloat("SPEAKER_LEVEL", level).apply();
                if (App.app.pwService != null)
                    App.app.pwService.adjustSpeakerLevel(level);
            }
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust level " + e.getMessage());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
