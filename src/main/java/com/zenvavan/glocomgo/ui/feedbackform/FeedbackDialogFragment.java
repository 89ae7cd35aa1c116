/*
 * Shows a dialog where the user types feedback and sends it from a toolbar menu item. After the
 * layout is inflated, onViewCreated looks up the views first and then configures them, because
 * setViews relies on the fields that findViews fills. Sending checks the network and the text
 * length, disables input, shows progress and posts a Feedback JSON through Api using Retrofit. The
 * callbacks re-enable input and hide progress, then either thank the user and dismiss the dialog
 * or report the failure.
 */
package com.zenvavan.glocomgo.ui.feedbackform;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.api.Api;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackDialogFragment extends DialogFragment {

    private static final String TAG = "FeedbackDialogFragment";
    /**
     * Bounds on the trimmed feedback length, both inclusive, so texts of exactly 10 and exactly
     * 10000 characters pass.
     */
    private static final int MINIMAL_FEEDBACK_LENGTH = 10;
    private static final int MAXIMUM_FEEDBACK_LENGTH = 10000;
    private Toolbar toolbar;
    private EditText editText;
    private ProgressBar progressBar;
    private TextView subtitleTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Allows the dialog to be cancelled, for example with the back button.
        this.setCancelable(true);
        return inflater.inflate(R.layout.dialog_fragment_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        setViews();
    }

    private void findViews(View view) {
        toolbar = view.findViewById(R.id.dialog_fragment_feedback_toolbar);
        editText = view.findViewById(R.id.dialog_fragment_feedback_edittext);
        progressBar = view.findViewById(R.id.dialog_fragment_feedback_progressbar);
        subtitleTextView = view.findViewById(R.id.dialog_fragment_feedback_textview);

    }

    private void setViews() {
        initToolbar();
        subtitleTextView.setTypeface(null, Typeface.BOLD);
        showKeyboard();
    }

    private void initToolbar() {
        Context context = getContext();
        if (context != null) {
            toolbar.setTitle(getString(R.string.feedback));
            toolbar.inflateMenu(R.menu.menu_feedback);

            // Index 0 of menu_feedback is taken to be the send action; sendFeedbackForm looks up
            // the same index again.
            MenuItem sendMenuItem = retrieveMenuItem(0);
            if (sendMenuItem != null) {
                sendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onSendMenuItemClick();
                    }
                });
            }

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private boolean onSendMenuItemClick() {
        // The checks run in order and stop at the first one that fails: network, empty, too short,
        // too long. Only the length checks use the trimmed text; the untrimmed text is what gets
        // sent. For example, "  hello ok  " trims to 8 characters and gets the minimum-length
        // error.
        String feedback = editText.getText().toString();
        Context context = getContext();
        if (!App.app.isConnected())
            showToastMessage(getContext(), R.string.check_network_connection);
        else if (feedback.trim().isEmpty()) {
            if (context != null) {
                editText.setError(context.getString(R.string.please_enter_feedback));
            }
        } else if (feedback.trim().length() < MINIMAL_FEEDBACK_LENGTH) {
            if (context != null) {
                editText.setError(context.getString(R.string.feedback_minimal_length, MINIMAL_FEEDBACK_LENGTH));
            }
        } else if (feedback.trim().length() > MAXIMUM_FEEDBACK_LENGTH) {
            if (context != null) {
                editText.setError(context.getString(R.string.feedback_maximum_length, MAXIMUM_FEEDBACK_LENGTH));
            }
        } else {
            sendFeedbackForm(feedback);
        }
        // Always reports the click as handled, whether or not anything was sent.
        return true;
    }

    /**
     * URL-encodes the text as UTF-8, so spaces become '+' and non-ASCII characters become %XX byte
     * escapes; if encoding throws, the raw text is returned unchanged.
     */
    private String getEncodedFeedbackText(String feedbackText) {
        try {
            feedbackText = URLEncoder.encode(feedbackText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return feedbackText;
    }

    private void sendFeedbackForm(String feedbackText) {
        // Disabling the send item and the text box stops a second tap from sending again while the
        // request is pending; both callbacks re-enable them.
        final MenuItem menuItem = retrieveMenuItem(0);
        if (menuItem != null) {
            menuItem.setEnabled(false);
            editText.setEnabled(false);
        }

        Feedback feedback = new Feedback(this.getContext(), getEncodedFeedbackText(feedbackText));
        startProgress();
        hideKeyboard();
        Api.getInstance().sendFeedback("https://feedback-service.example/feedback", feedback.toJson()).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                stopProgress();
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    editText.setEnabled(true);
                }
                // Only status 200 counts as success. Any other status, including other 2xx codes,
                // leaves the dialog open with the failure message so the user can try again.
                if (response.code() == 200) {
                    showToastMessage(getContext(), R.string.thank_for_feedback);
                    dismissDialog();
                } else {
                    showToastMessage(getContext(), R.string.failed_to_send_feedback);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (menuItem != null) {
                    menuItem.setEnabled(true);
                    editText.setEnabled(true);
                }
                stopProgress();
                showToastMessage(getContext(), R.string.failed_to_send_feedback);
            }
        });
    }

    private MenuItem retrieveMenuItem(int index) {
        if (this.toolbar != null) {
            Menu menu = this.toolbar.getMenu();
            if (menu != null) {
                // Menu.getItem throws for an index out of range, so this relies on the inflated
                // menu having an item at that index.
                return menu.getItem(index);
            }
        }
        return null;
    }

    private void hideKeyboard() {
        // Asks the input method to hide the keyboard for the editor's application window.
        Context context = this.editText.getContext();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void showKeyboard() {
        this.editText.requestFocus();
        // getDialog is null when the fragment is not shown as a dialog, and then only focus is
        // requested; otherwise the window is asked to show the keyboard.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    private void startProgress() {
        if (this.progressBar != null) {
            // Progress is reset to 0 on start and set to 100 on stop, and the bar is visible only
            // between the two calls.
            this.progressBar.setProgress(0);   // Main Progress
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void stopProgress() {
        if (this.progressBar != null) {
            this.progressBar.setProgress(100);   // Main Progress
            this.progressBar.setVisibility(View.GONE);
        }
    }

    private void dismissDialog() {
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showToastMessage(Context context, String message) {
        // Both toast helpers do nothing when the context is null, which getContext returns once
        // the fragment is detached, so a response that arrives after detaching shows no toast.
        if (context != null) {
            Toast.makeText(context, "" + message, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToastMessage(Context context, int msg_id) {
        if (context != null) {
            Toast.makeText(context, "" + context.getString(msg_id), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBackPressed() {
        // The toolbar's back arrow closes the dialog the same way a successful send does.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }
}
