package app.backup;

import android.view.View;

import com.zenvaria.codeguard.CgMainActivity;

/**
 * Shared stateless click listener; a click reads the show mode and nothing else happens.
 */
public final class ConstantClickListener implements View.OnClickListener {
    public static final ConstantClickListener INSTANCE = new ConstantClickListener();

    @Override
    public final void onClick(View view) {
        // Only reads the current mode; the click has no further effect
        int showMode = CgMainActivity.showMode;
    }
}
