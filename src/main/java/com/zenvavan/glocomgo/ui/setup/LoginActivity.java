/*
 * Hosts the login screen by placing a LoginFragment on first creation and wrapping the base
 * context through ViewPump. onStart and onStop keep the isInForeground flag current. Each onStop
 * posts a delayed message to the inner handler, which finishes the activity only if the flag is
 * still false and the app reports no foreground activities. pwConnection is disconnected on stop
 * whenever it is set, and on destroy only if its socket is connected; it is then cleared.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwConnection;
import com.zenvavan.glocomgo.utils.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LoginActivity extends AppCompatActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Public, and this class only ever clears it, so it may be null in onStop and onDestroy.
     */
    public PwConnection pwConnection;

    /**
     * The handler reads this when the delayed message runs, so returning within the delay keeps
     * the screen open.
     */
    private boolean isInForeground = false;
    private StartStopPwEventsHandler startStopPwEventsHandler = new StartStopPwEventsHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A recreated activity keeps the fragment restored from savedInstanceState.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_login_content, new LoginFragment())
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        isInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isInForeground = false;

        // Finish the login screen shortly after the app leaves the foreground
        Message message = startStopPwEventsHandler.obtainMessage(StartStopPwEventsHandler.STOP_EVENTS);
        // The delay is 3 * 1000 = 3000 ms. onStart does not remove the message; the handler checks
        // the state again when it runs.
        startStopPwEventsHandler.sendMessageDelayed(message, 3 * 1000);

        if(pwConnection != null){
            pwConnection.disconnect(new PwConnection.DisconnectListener() {
                @Override
                public void onDone() {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(pwConnection != null && pwConnection.hasConnectedSocket()){

            pwConnection.disconnect(new PwConnection.DisconnectListener() {
                @Override
                public void onDone() {

                }
            });
        }

        pwConnection = null;
    }

    /**
     * An inner class, so it can read isInForeground and call the outer finish().
     */
    private class StartStopPwEventsHandler extends Handler{

        public static final int STOP_EVENTS = 0;

        @Override
        public void handleMessage(Message msg) {
            // All three must hold. For example, if another app activity is in the foreground, the
            // login screen stays.
            if(!isInForeground && App.app.foregroundActivities != null && App.app.foregroundActivities.isEmpty()){
                Logger.d(TAG, "handleMessage: app not it foreground so finish");
                finish();
            }
        }
    }
}
