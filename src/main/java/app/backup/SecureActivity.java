/*
 * Base activity that sets FLAG_SECURE on its window after the superclass onCreate, so every
 * subclass gets the flag without its own code.
 */
package app.backup;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvaria.codeguard.CgApplication;

public abstract class SecureActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first so the activity's window is set up before its flags are
        // changed.
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        CgApplication application = CgApplication.instance;
        // Keeps the screen content out of screenshots and recents thumbnails.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }
}
