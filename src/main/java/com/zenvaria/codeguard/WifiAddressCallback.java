/*
 * Posts network events from a ConnectivityManager callback to the UI thread of host.activity.
 * Availability, and any IPv4 address on a transport that isn't Wi-Fi, show the waiting-for-IP
 * state through CommsFragment.showWaitingForIp. IPv4 addresses on Wi-Fi go to TaskRunnable2
 * together with the WifiInfo, while loss and unavailability post RefreshRunnable with different
 * codes.
 */
package com.zenvaria.codeguard;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;

import app.backup.RefreshRunnable;
import app.backup.TaskRunnable2;

public class WifiAddressCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Supplies the activity used for posting, the ConnectivityManager and the fragment.
     */
    public final CommsFragment.NetworkMonitor host;

    public WifiAddressCallback(CommsFragment.NetworkMonitor parent) {
        super();
        host = parent;
    }

    @Override
    public void onAvailable(Network network) {
        // Network callbacks do not run on the main thread, so each UI update is posted.
        host.activity.runOnUiThread(() -> CommsFragment.showWaitingForIp(host.fragment(), null));
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        // Report each IPv4 address, with the Wi-Fi details when the transport is Wi-Fi.
        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            final InetAddress inetAddress = linkAddress.getAddress();
            // IPv6 addresses are skipped, and each IPv4 address posts separately, so two addresses
            // give two posts.
            if (inetAddress instanceof Inet4Address) {
                NetworkCapabilities capabilities = host.connectivityManager.getNetworkCapabilities(network);
                // A network that is going away has no capabilities left: its loss is reported next
                if (capabilities == null) continue;
                // getTransportInfo is available from API 29.
                if (capabilities.getTransportInfo() instanceof WifiInfo) {
                    WifiInfo wifiInfo = (WifiInfo) capabilities.getTransportInfo();
                    host.activity.runOnUiThread(new TaskRunnable2(this, inetAddress, wifiInfo, 0));
                } else {
                    host.activity.runOnUiThread(() -> CommsFragment.showWaitingForIp(host.fragment(), null));
                }
            }
        }
    }

    /**
     * These events are ignored; only availability, address, loss and unavailability changes update
     * the UI.
     */
    @Override
    public void onBlockedStatusChanged(Network network, boolean blocked) {}

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {}

    @Override
    public void onLosing(Network network, int maxMsToLive) {}

    @Override
    public void onLost(Network network) {
        // Loss posts code 1, while onUnavailable posts code 0.
        host.activity.runOnUiThread(new RefreshRunnable(this, 1));
    }

    @Override
    public void onUnavailable() {
        host.activity.runOnUiThread(new RefreshRunnable(this, 0));
    }
}
