package app.backup;

import android.net.wifi.WifiInfo;

import com.zenvaria.codeguard.CommsFragment;
import com.zenvaria.codeguard.WifiAddressCallback;

import java.net.InetAddress;

/**
 * Posted by WifiAddressCallback (variant 0) when the Wi-Fi network has an IPv4 address: the comms
 * screen shows the address and the Wi-Fi details.
 */
public final class TaskRunnable2 implements Runnable {
    public final WifiAddressCallback callback;
    public final InetAddress address;
    public final WifiInfo wifiInfo;

    /**
     * variant is not kept. run always shows the connected state.
     */
    public TaskRunnable2(WifiAddressCallback callback, InetAddress address, WifiInfo wifiInfo, int variant) {
        this.callback = callback;
        this.address = address;
        this.wifiInfo = wifiInfo;
    }

    @Override
    public final void run() {
        // getHostAddress gives the dotted text form, for example 192.168.1.5.
        CommsFragment.showConnected(callback.host.fragment(), address.getHostAddress(), wifiInfo);
    }
}
