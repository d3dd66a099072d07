/*
 * Lets fragments check that the activity exists and is not finishing, and that the application
 * database is still open, before they touch UI or data.
 */
package app.backup;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.zenvaria.codeguard.CgApplication;

public class BaseFragment extends Fragment {
    public boolean isActivityAlive(Activity activity){
        boolean result = (activity != null) && (!activity.isFinishing());
        if(!result) return false;
        if(!CgApplication.instance.getDatabase().isDatabaseOpen()) return false;
        return true;
    }
}
