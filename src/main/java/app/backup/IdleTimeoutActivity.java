/*
 * Base activity that runs onTimeout after a stretch with no user interaction, using a main-looper
 * Handler and one fixed Runnable. Every interaction reschedules the callback. Text edits in
 * watched fields cancel it or reschedule it depending on the activity's text field. onResume fires
 * the timeout at once if the idle time has already run out, and re-arms it otherwise. A timeout
 * setting equal to NO_DELAY turns scheduling off; subclasses override onTimeout and call watchText
 * for fields whose edits should count.
 */
package app.backup;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zenvaria.codeguard.SettingsFragment;

public abstract class IdleTimeoutActivity extends SecureActivity {
    public static final int NO_DELAY = 0;

    /**
     * Read once in onCreate from the settings; a later change of the setting is not seen by an
     * activity that already exists.
     */
    public long timeoutMillis;
    public boolean paused;
    public String text;

    public Handler handler;
    public Runnable timeoutRunnable;
    /**
     * Uses elapsedRealtime, which keeps counting in deep sleep, so onResume can count idle time
     * that passed while the device slept.
     */
    public long lastInteractionTime;

    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // The check reads the activity's text field, not the edited content s. A non-empty
            // text cancels the timer. An empty text reschedules it unless the activity is paused.
            boolean isEmpty = (text == null) || text.isEmpty();
            if(!isEmpty){
                cancelTimeout();
                return;
            }
            else {
                if(paused){
                    return;
                }
            }
            lastInteractionTime = SystemClock.elapsedRealtime(); // count activity as interaction
            scheduleTimeout(timeoutMillis);
        }
    };

    /**
     * Cancels first, so at most one callback is pending. A delay of zero or less, or a disabled
     * timeout, leaves nothing scheduled. handler must already exist, so this cannot be called
     * before onCreate.
     */
    public final void scheduleTimeout(long delay) {
        cancelTimeout();
        if ((delay <= 0) || (timeoutMillis == NO_DELAY)) return;
        handler.postDelayed(timeoutRunnable, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeoutMillis = SettingsFragment.getInactivityTimeout();
        paused = false;
        text = "";

        // Both are created before the first scheduleTimeout, which needs them. timeoutRunnable
        // stays one object so that removeCallbacks can find what postDelayed queued.
        handler = new Handler(getMainLooper());
        timeoutRunnable = this::onTimeout;
        lastInteractionTime = SystemClock.elapsedRealtime();
        scheduleTimeout(timeoutMillis);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        lastInteractionTime = SystemClock.elapsedRealtime();
        scheduleTimeout(timeoutMillis);
    }

    /**
     * The base version only clears the pending callback; overrides decide what a timeout does.
     */
    public void onTimeout(){
        cancelTimeout();
    }

    public final void cancelTimeout() {
        handler.removeCallbacks(timeoutRunnable);
    }

    public void watchText(EditText text){
        text.addTextChangedListener(textWatcher);
    }

    /**
     * Cancelling before super.onDestroy stops a queued Runnable from calling onTimeout on a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        cancelTimeout();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Sets the flag and nothing else; a callback posted earlier stays queued while paused.
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if(timeoutMillis == NO_DELAY){
            return;
        }
        // Example: with a 60000 ms timeout and the last interaction 75000 ms ago, elapsed is at
        // least the timeout, so onTimeout runs now. At 20000 ms ago it reschedules a full 60000
        // ms, not the remaining 40000.
        long elapsed = SystemClock.elapsedRealtime() - lastInteractionTime;
        if (elapsed >= timeoutMillis) {
            onTimeout();
        }
        else {
            scheduleTimeout(timeoutMillis);
        }
    }
}
