package app.backup;

import android.widget.CompoundButton;

import com.zenvaria.codeguard.CommsFragment;
import com.zenvaria.codeguard.SettingsFragment;

/**
 * Saves the keep-screen-on choice of the comms screen and applies it to the window.
 */
public class KeepScreenOnListener implements CompoundButton.OnCheckedChangeListener {
    public final CommsFragment fragment;

    public KeepScreenOnListener(CommsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean on) {
        // apply() writes in the background, so the window changes at once without waiting for the
        // save.
        SettingsFragment.getPreferences().edit().putBoolean("PREF_KEEP_COMMS_SCREEN_ON", on).apply();
        fragment.setKeepScreenOn(on);
    }
}
