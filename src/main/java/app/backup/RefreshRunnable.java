package app.backup;

import com.zenvaria.codeguard.CommsFragment;
import com.zenvaria.codeguard.WifiAddressCallback;

/**
 * Posted by WifiAddressCallback when the Wi-Fi network is unavailable (variant 0) or lost
 * (variant 1): either way the comms screen shows the current Wi-Fi state again.
 */
public final class RefreshRunnable implements Runnable {
    public final WifiAddressCallback callback;

    /**
     * variant is not kept. run does the same for both posts.
     */
    public RefreshRunnable(WifiAddressCallback callback, int variant) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        CommsFragment fragment = callback.host.fragment();
        CommsFragment.showWifiState(fragment, CommsFragment.wifiStateOf(fragment));
    }
}
