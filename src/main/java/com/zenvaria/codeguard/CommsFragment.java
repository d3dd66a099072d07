/*
 * Shows the device's wifi status and, once wifi has a local address, runs a background server
 * thread that serves one workstation client at a time over a line-based text protocol, letting the
 * client pull or push pin and account entries. On API 31 and above, wifi changes arrive through a
 * connectivity callback; below that, a broadcast receiver sorts each change into one of three
 * displays: not enabled, waiting for an address, or connected. The connected display starts a
 * SyncSession on the port in the port field. The session repeats accept, handshake, one command
 * and close until closeConnections sets its stop flag and closes its sockets. Sockets and progress
 * fields are shared by the main thread and the session thread, and the session posts its view
 * changes through mainHandler.
 */
package com.zenvaria.codeguard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.sax.RootElement;
import android.text.Selection;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.xmlpull.v1.XmlSerializer;

import app.backup.AccountCreatedDateListener;
import app.backup.AccountServerListener;
import app.backup.AccountStartListener;
import app.backup.BackPressHandler;
import app.backup.BackupState;
import app.backup.Base64Codec;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.EntryDatabase;
import app.backup.EntryEndListener;
import app.backup.ErrorCodeException;
import app.backup.SyncState;
import app.backup.KeepScreenOnListener;
import app.backup.NoOpEndListener;
import app.backup.NoteTextListener;
import app.backup.Result;
import app.backup.SyncItem;
import app.backup.TextEndListener;
import app.backup.TextFieldListenerA;
import app.backup.TextFieldListenerB;
import app.backup.TextFieldListenerC;
import app.backup.TextFieldListenerD;
import app.backup.TitleTextListener;
import app.backup.ValueHolder;
import app.backup.ValueTextListener;
import app.backup.XmlEndHandler;
import app.backup.XmlEndTextListener;
import app.backup.XmlNameStartListener;
import app.backup.XmlStartHandler;
import app.backup.XmlStartListener2;
import engine.BackupEngine;
import util.AppUtils;

/**
 * The comms fragment communicates with one other device over wifi to copy entries between hosts.
 */
public class CommsFragment extends Fragment implements BackPressHandler {
    // Callbacks the hosting activity must provide.
    public interface CommsHost {
        /**
         * Called from onCreateOptionsMenu with the section title resource and true, so the host
         * may leave drawer access enabled on this screen.
         */
        void setSectionTitle( int id, boolean allowDrawerAccess );
        /**
         * Receives the port field after its saved value is filled in, so the host can set up the
         * field before the user edits it.
         */
        void configurePortField( EditText portEdit );
    }

    public final static String TAG = CommsFragment.class.getSimpleName();
    public final static int COLOR_CONNECTED = Color.parseColor( "#99cc33" );
    public final static int COLOR_WAITING = Color.parseColor( "#ffcc00" );
    public final static int COLOR_ERROR = Color.parseColor( "#cc0000" );

    /**
     * Used when no port preference is saved and when the default button is pressed; the string
     * form below saves converting it on each click.
     */
    private final static int DEFAULT_WIFI_COMM_PORT = 50000;
    private final static String DEFAULT_WIFI_COMM_PORT_S = Integer.toString( DEFAULT_WIFI_COMM_PORT );
    /**
     * The two merge mode values equal spinner positions, so a position can be saved as the
     * preference and restored with setSelection.
     */
    private final static int MERGE_MODE_LOCAL = 0;
    private final static int MERGE_MODE_REMOTE = 1;

    /**
     * Set in onAttach and cleared in onDetach, so each use checks for null in case the fragment is
     * detached.
     */
    public CommsHost host = null;

    /**
     * Bound to the main looper in onAttach; the session thread uses it to run view updates and the
     * final closeConnections on the main thread.
     */
    public Handler mainHandler = null;
    /**
     * Filled in by the NetworkMonitor or WifiStateReceiver constructor; it stays null if that
     * lookup throws, and wifiStateOf then reports an unknown state.
     */
    public WifiManager wifiManager = null;
    public WifiStateReceiver wifiReceiver = null;
    public NetworkMonitor networkMonitor = null;
    public TextView commsInfoText = null;
    public TextView ssidText = null;
    public TextView signalText = null;
    public TextView localIpText = null;
    public Spinner mergeModeSpinner = null;
    public EditText portEdit = null;
    public SettingsShortcut[] settingsShortcuts = null;
    /**
     * The sockets, thread and session are written by the main thread and by the session thread; a
     * null serverThread lets showConnected start a new session.
     */
    public Thread serverThread = null;
    public SyncSession syncSession = null;
    public ServerSocket serverSocket = null;
    public Socket clientSocket = null;
    /**
     * These flags and messages are set on the session thread and read later by runnables posted to
     * the main thread, so a runnable shows the latest values, not the ones from when it was
     * posted.
     */
    public boolean workstationProgressShown;
    public String workstationProgressMessage;
    public boolean receiveProgressShown;
    public String receiveProgressMessage;
    public View progressInfoView;
    public TextView progressText;
    public final CompoundButton.OnCheckedChangeListener keepScreenOnListener = new KeepScreenOnListener( this );

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        setHasOptionsMenu( true );
        View fragView = inflater.inflate( R.layout.fragment_comms, container, false );

        commsInfoText = (TextView) fragView.findViewById( R.id.comms_info_text );
        commsInfoText.setText( "" );

        ssidText = fragView.findViewById( R.id.ssid_text );
        signalText =fragView.findViewById( R.id.signal_text );
        localIpText = fragView.findViewById( R.id.local_ip_addr_text );
        portEdit = fragView.findViewById( R.id.ip_port_edit );

        // The saved port is stored as a string, so it is parsed and passed through validatePort
        // before being shown; the default port stands in when no preference exists.
        Integer cp = SettingsFragment.validatePort(Integer.parseInt(SettingsFragment.getPreferences().getString("PREF_WIFI_COMM_PORT", Integer.toString(DEFAULT_WIFI_COMM_PORT))));
        portEdit.setText(cp.toString());
        if (host != null) {
            host.configurePortField(portEdit);
        }

        Button defaultPortButton = (Button) fragView.findViewById( R.id.default_port_btn );
        defaultPortButton.setOnClickListener( defaultPortListener );

        Button settingsBtn = (Button) fragView.findViewById( R.id.settings_btn );
        settingsBtn.setOnClickListener( settingsListener );

        mergeModeSpinner = (Spinner) fragView.findViewById( R.id.merge_mode_spinner );
        ArrayAdapter<CharSequence> mergeModeAdapter = ArrayAdapter.createFromResource(
                this.getActivity(), R.array.merge_mode_display_options, android.R.layout.simple_spinner_item );
        mergeModeAdapter.setDropDownViewResource( android.R.layout.simple_list_item_single_choice );
        mergeModeSpinner.setAdapter( mergeModeAdapter );
        // Get saved value of merge mode
        int mmm = Integer.parseInt(SettingsFragment.getPreferences().getString("PREF_MERGE_MODE", Integer.toString(MERGE_MODE_LOCAL)));
        if (mmm != MERGE_MODE_LOCAL && mmm != MERGE_MODE_REMOTE) {
            mmm = MERGE_MODE_LOCAL;
        }
        mergeModeSpinner.setSelection( mmm );

        CheckBox keepScreenOnCheckbox = fragView.findViewById( R.id.keep_screen_on_checkbox );
        keepScreenOnCheckbox.setChecked( SettingsFragment.getPreferences().getBoolean( "PREF_KEEP_COMMS_SCREEN_ON", true ) );
        keepScreenOnCheckbox.setOnCheckedChangeListener( keepScreenOnListener );
        // Applies the saved choice at once; later changes go through keepScreenOnListener.
        setKeepScreenOn(keepScreenOnCheckbox.isChecked());

        // Tried in this order by settingsListener, from the most specific settings page to the
        // general one, so a device without a wifi page still opens something useful.
        settingsShortcuts = new SettingsShortcut[] {
                new SettingsShortcut( Settings.ACTION_WIFI_SETTINGS, true ),
                new SettingsShortcut( Settings.ACTION_WIRELESS_SETTINGS, true ),
                new SettingsShortcut( Settings.ACTION_SETTINGS, true )
        };

        progressInfoView = fragView.findViewById( R.id.progress_info );
        ProgressBar progressSpinner = (ProgressBar)fragView.findViewById(R.id.progress_spinner);
        progressText = (TextView)fragView.findViewById(R.id.progress_text);

        // Only one of the two mechanisms is created for a given SDK level, and onDestroy
        // unregisters the matching one; the null checks keep a recreated view from registering a
        // second listener.
        if (Build.VERSION.SDK_INT >= 31) {
            // Register wifi change request for network monitor
            if (networkMonitor == null) {
                networkMonitor = new NetworkMonitor(getActivity());
                networkMonitor.request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                networkMonitor.callback = new WifiAddressCallback(networkMonitor);
                networkMonitor.connectivityManager.registerNetworkCallback(networkMonitor.request, networkMonitor.callback);
            }
        } else {
            if (wifiReceiver == null) {
                wifiReceiver = new WifiStateReceiver(getActivity());
                // Let Android call this receiver when wifi state changes
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
                wifiReceiver.activity.registerReceiver(wifiReceiver, filter);
            }
        }
        return fragView;
    }

    @Override
    public void onDestroy() {
        setKeepScreenOn(false);

        // A spinner with no selection reports a negative position, and like any other unknown
        // value it is saved as the local mode.
        int mmm = mergeModeSpinner.getSelectedItemPosition();
        if (mmm != MERGE_MODE_LOCAL && mmm != MERGE_MODE_REMOTE) {
            mmm = MERGE_MODE_LOCAL;
        }
        SettingsFragment.getPreferences().edit().putString("PREF_MERGE_MODE", Integer.toString(mmm)).apply();

        // An empty port field is not saved, because parseInt would throw on it; the previous
        // preference stays in place.
        if (portEdit.getText().toString().length() > 0) {
            int cp = Integer.parseInt(portEdit.getText().toString());
            SettingsFragment.getPreferences().edit().putString("PREF_WIFI_COMM_PORT", Integer.toString(SettingsFragment.validatePort(cp))).apply();
        }

        // Release wifi state receiver
        if (Build.VERSION.SDK_INT >= 31) {
            if (networkMonitor != null) {
                // Unregister
                if (networkMonitor.callback != null) {
                    networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.callback);
                    networkMonitor.callback = null;
                }
                networkMonitor = null;
            }
        } else {
            if (wifiReceiver != null) {
                wifiReceiver.activity.unregisterReceiver(wifiReceiver);
                wifiReceiver = null;
            }
        }

        // Sets the session stop flag and closes both sockets, so the server thread leaves its loop
        // instead of outliving the fragment.
        closeConnections();
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is required: attaching to a context that does not implement CommsHost fails
        // immediately with a RuntimeException.
        if (context instanceof CommsHost) {
            host = (CommsHost) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        mainHandler = new Handler(Looper.getMainLooper());
    }
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Always returns false, so this fragment never consumes the back press.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        return handled;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );
        // Clears any items added by earlier fragments, so this section shows an empty options
        // menu.
        menu.clear();
        if (host != null) host.setSectionTitle( R.string.title_section_comms, true );
    }

    /**
     * Resets the field text only; a session that is already running keeps its port, because
     * showConnected reads the field only when no server thread exists.
     */
    public final View.OnClickListener defaultPortListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            portEdit.setText(DEFAULT_WIFI_COMM_PORT_S );
            // Moves the cursor to the end of the new text, so typing continues after the digits.
            Selection.setSelection(portEdit.getText(), portEdit.getText().length());
        }
    };

    /**
     * Starts the first enabled shortcut and stops there. A shortcut whose activity is missing is
     * disabled and the next one is tried; for example, without a wifi settings page the wireless
     * page opens. The flags reset only when onCreateView builds the array again.
     */
    public final View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            for (SettingsShortcut shortcut : settingsShortcuts) {
                if (shortcut.enabled) {
                    try {
                        startActivity(new Intent(shortcut.action));
                        break;
                    } catch (ActivityNotFoundException ignored) {
                        shortcut.enabled = false;
                    }
                }
            }
        }
    };
    /**
     * Does nothing while the fragment is detached, because there is no window to change; onDestroy
     * calls it with false to release the flag.
     */
    public final void setKeepScreenOn( boolean on ) {
        Activity act = getActivity();
        if (act != null) {
            Window window = act.getWindow();
            if (on) {
                window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            } else {
                window.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            }
        }
    }

    /**
     * Reports WIFI_STATE_UNKNOWN when the manager could not be obtained, which showWifiState
     * treats as not enabled.
     */
    public static int wifiStateOf( CommsFragment fragment ) {
        if (fragment.wifiManager != null) {
            return fragment.wifiManager.getWifiState();
        }
        return WifiManager.WIFI_STATE_UNKNOWN;
    }
    /**
     * Used when wifi is off or has no access point: it paints all three status fields with the
     * error color and clears the SSID and signal text. Enabled or enabling picks the connecting
     * message; any other state picks the not-enabled message. A running server is closed because
     * its network is gone. It touches views, so it must run on the main thread.
     */
    public static void showWifiState( CommsFragment fragment, int state ) {
        fragment.ssidText.setText("");
        fragment.ssidText.setBackgroundColor(COLOR_ERROR);
        fragment.signalText.setText("");
        fragment.signalText.setBackgroundColor(COLOR_ERROR);
        fragment.localIpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        fragment.localIpText.setBackgroundColor(COLOR_ERROR);
        fragment.localIpText.setTextColor(Color.WHITE);
        if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING) {
            fragment.localIpText.setText(fragment.getString(R.string.connecting_to_wifi_network));
            fragment.commsInfoText.setText(fragment.getString(R.string.comms_info_not_connected_text));
        } else {
            fragment.localIpText.setText(fragment.getString(R.string.wifi_is_not_enabled));
            fragment.commsInfoText.setText(fragment.getString(R.string.comms_info_not_enabled_text));
        }
        if (fragment.serverThread != null) {
            fragment.closeConnections();
        }
    }
    /**
     * Used when an access point is known but no address is: it shows the waiting colors and SSID
     * and signal details, and closes a running server, because clients cannot reach the device
     * without an address.
     */
    public static void showWaitingForIp( CommsFragment fragment, WifiInfo connectionInfo ) {
        fragment.commsInfoText.setText(fragment.getString(R.string.comms_info_not_connected_text));
        fragment.ssidText.setBackgroundColor(COLOR_WAITING);
        fragment.ssidText.setTextColor(Color.BLACK);
        fragment.signalText.setBackgroundColor(COLOR_WAITING);
        fragment.signalText.setTextColor(Color.BLACK);
        fragment.localIpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        fragment.localIpText.setBackgroundColor(COLOR_WAITING);
        fragment.localIpText.setTextColor(Color.BLACK);
        fragment.localIpText.setText(fragment.getString(R.string.waiting_for_ip_address));
        fragment.updateWifiInfo(connectionInfo);
        if (fragment.serverThread != null) {
            fragment.closeConnections();
        }
    }
    /**
     * Shows the address in a larger text size so the user can read it and type it on the
     * workstation. A server thread is started only when none exists, so repeated connected updates
     * reuse the session. If the port text does not parse, the exception is swallowed and no server
     * starts until the next connected update.
     */
    public static void showConnected( CommsFragment fragment, String localIpAddress, WifiInfo connectionInfo ) {
        fragment.commsInfoText.setText(fragment.getString(R.string.comms_info_connected_text));
        fragment.ssidText.setBackgroundColor(COLOR_CONNECTED);
        fragment.ssidText.setTextColor(Color.BLACK);
        fragment.signalText.setBackgroundColor(COLOR_CONNECTED);
        fragment.signalText.setTextColor(Color.BLACK);
        fragment.localIpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        fragment.localIpText.setBackgroundColor(COLOR_CONNECTED);
        fragment.localIpText.setText(localIpAddress);
        fragment.localIpText.setTextColor(Color.BLACK);
        fragment.updateWifiInfo(connectionInfo);
        if (fragment.serverThread == null) {
            try {
                int curPort = Integer.parseInt(fragment.portEdit.getText().toString());
                fragment.syncSession = fragment.new SyncSession(curPort);
                fragment.serverThread = new Thread(fragment.syncSession);
                fragment.serverThread.start();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Derives a 1 to 5 style level from the RSSI: below API 30 the five-bucket
     * calculateSignalLevel returns 0 to 4 and adding 1 gives 1 to 5, so bucket 3 shows "4/5". With
     * no manager or no BSSID the level is 0 and the speed is blank, giving "0/5".
     */
    public final void updateWifiInfo( WifiInfo connectionInfo ) {
        if (connectionInfo != null) {
            ssidText.setText(connectionInfo.getSSID());
            int signalLevel = (wifiManager == null || connectionInfo.getBSSID() == null) ?
                    0 : Build.VERSION.SDK_INT >= 30 ?
                    wifiManager.calculateSignalLevel( connectionInfo.getRssi() ) + 1 :
                    WifiManager.calculateSignalLevel( connectionInfo.getRssi(), 5 ) + 1;
            String rssi = signalLevel + "/5";
            String speed = (wifiManager == null || connectionInfo.getBSSID()  == null) ? "" :
                    connectionInfo.getLinkSpeed() + " Mbps";
            String wifiInfoText =  getString( R.string.wifi_signal ) + rssi + " " + getString(R
                    .string.at_speed ) +
                    " " + speed;
            signalText.setText(wifiInfoText);
        } else {
            ssidText.setText("");
            signalText.setText("");
        }
    }



    /**
     * Holds what the API 31 and above path needs: the connectivity manager, the wifi-only request
     * and the registered callback. The constructor also fills the fragment's wifiManager and posts
     * an initial state display, so the screen shows something before the first callback arrives.
     */
    public class NetworkMonitor {
        public NetworkMonitor( Activity activity ) {
            this.activity = activity;
            this.connectivityManager = activity.getSystemService(ConnectivityManager.class);

            try {
                wifiManager = (WifiManager) activity.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
                activity.runOnUiThread(() -> showWifiState(CommsFragment.this, wifiStateOf(CommsFragment.this)));
            } catch (Exception ignored) {}
        }
        public final Activity activity;
        public final ConnectivityManager connectivityManager;
        public NetworkRequest request = null;
        public ConnectivityManager.NetworkCallback callback = null;

        /**
         * Gives code that holds only the monitor a way to reach the enclosing fragment.
         */
        public CommsFragment fragment() {
            return CommsFragment.this;
        }
    }
    /**
     * Used below API 31 to turn wifi broadcasts into one of the three status displays.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        public Activity activity;

        public WifiStateReceiver( Activity activity ) {
            try {
                this.activity = activity;
                // Stores the manager in the enclosing fragment's field, where wifiStateOf and
                // updateWifiInfo read it.
                wifiManager = (WifiManager) activity.getApplicationContext().getSystemService( Context
                        .WIFI_SERVICE );
            } catch (Exception ignored) {}
        }

        public final void refreshWifiState() {
            // Returns at once when onDestroy has already cleared the receiver field, so a late
            // broadcast does not update views that are being destroyed.
            if (wifiReceiver == null) return;
            int wifiState = wifiStateOf(CommsFragment.this);
            WifiInfo info = null;
            if (Build.VERSION.SDK_INT <= 30) {
                info = (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
            }
            String bssid = (info != null) ? info.getBSSID() : null;
            // Wifi that is off, or on but without an access point (no BSSID), goes to the
            // not-enabled or connecting display; only an associated connection moves on to the
            // address check.
            if (wifiState != WifiManager.WIFI_STATE_ENABLED || bssid == null) {
                showWifiState(CommsFragment.this, wifiState);
            } else {
                String localIpAddr = "";
                if (Build.VERSION.SDK_INT <= 30) {
                    // The address int holds the first octet in its lowest byte, so the bytes are
                    // taken from low to high; for example 0x0101A8C0 gives C0, A8, 01, 01, which
                    // is 192.168.1.1. A value of 0 means no address yet, and that case goes to the
                    // waiting display.
                    int ipAddress = info.getIpAddress();
                    if (ipAddress != 0) {
                        final byte[] ipByteArray = new byte[]{
                                (byte) (ipAddress & 0xff),
                                (byte) ((ipAddress & 0xff00) >> 8 & 0xff),
                                (byte) ((ipAddress & 0xff0000) >> 16 & 0xff),
                                (byte) ((ipAddress & 0xff000000) >> 24 & 0xff)
                        };
                        try {
                            localIpAddr = InetAddress.getByAddress(ipByteArray).getHostAddress();
                        } catch (UnknownHostException ignored) {
                        }
                    }
                }
                if (localIpAddr.length() > 0) {
                    showConnected(CommsFragment.this, localIpAddr, info);
                } else {
                    showWaitingForIp(CommsFragment.this, info);
                }
            }
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            // Only the three registered actions refresh the display; any other action is ignored.
            if (intent.getAction().equals( WifiManager.WIFI_STATE_CHANGED_ACTION ) ||
                    intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) ||
                    intent.getAction().equals( WifiManager.RSSI_CHANGED_ACTION )) {
                refreshWifiState();
            }
        }
    }

    /**
     * Sets the stop flag before closing, so that the accept or read that the closed socket
     * interrupts ends the current iteration and the loop then exits. The thread is not joined; its
     * fields are only dropped, so a later connected update can start a fresh session.
     */
    public final void closeConnections() {
        if (syncSession != null) {
            syncSession.stopRequested = true; // Ask the session loop to stop
        }
        if (clientSocket != null) {
            if (!clientSocket.isClosed()) {
                try {
                    clientSocket.close();
                } catch (Exception ignored) {}
            }
            clientSocket = null;
        }
        if (serverSocket != null) {
            if (!serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (Exception ignored) {}
            }
            serverSocket = null;
        }
        serverThread = null;
        syncSession = null;
    }

    /**
     * A settings page to try; enabled is mutable so settingsListener can skip a page that failed
     * to open.
     */
    public static class SettingsShortcut {
        public final String action;
        public boolean enabled;

        public SettingsShortcut( String action, boolean enabled ) {
            this.action = action;
            this.enabled = enabled;
        }
    }

    /**
     * Runs on its own thread. Each pass of run serves one client: it rebinds the port, accepts,
     * performs the handshake, handles one pull or push command and closes the streams. tokens is a
     * reused buffer holding the words of the last line read, and entries keeps the last pushed
     * list.
     */
    public class SyncSession implements Runnable {
        public final int port;
        public BufferedReader reader = null;
        public BufferedWriter writer = null;
        public String clientAddress = "";
        public List<String> tokens = null;
        public List<ValueHolder> entries = null;
        public final CipherConfig encryptor;
        public final CipherSpec decryptor;
        /**
         * Volatile because closeConnections sets it on the main thread while run reads it on the
         * session thread.
         */
        public volatile boolean stopRequested;

        public SyncSession( int port ) {
            this.port = port;
            stopRequested = false;
            tokens = new ArrayList<>();
            encryptor = CipherConfig.create( 1, null, null );
            decryptor = CipherSpec.create( 1, null, null );
        }
        /**
         * Every exception is caught so that one failed client or bind attempt does not end the
         * loop; the next pass starts over with closeSockets. Once the stop flag is seen,
         * closeConnections is posted, so the shared fields are cleared on the main thread.
         */
        @Override
        public void run() {
            do {
                try {
                    clientAddress = "";
                    closeSockets();
                    openServerSocket();
                    acceptClient();
                    openStreams();
                    performHandshake();
                    processSession2();
                } catch (ErrorCodeException e) {
                    // Protocol error; this session ends
                } catch (IOException ioe) {
                    // Something went wrong communicating with the client
                } catch (Exception ex) {
                    // Something bad happened
                } finally {
                    // Closes the writer and then the reader, and clears each field in a finally
                    // block, so a failing close still leaves both null for the next client.
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception ignored) {
                    } finally {
                        writer = null;
                        try {
                            if (reader != null) {
                                reader.close();
                            }
                        } catch (Exception ignored) {
                        } finally {
                            reader = null;
                        }
                    }
                }
            } while (!stopRequested);
            // This will post to main queue and called on gui thread for sure
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeConnections();
                }
            });
        }

        /**
         * Called at the start of each pass so that the previous client connection and listening
         * socket are released and the port can be bound again.
         */
        public final void closeSockets() {
            if (clientSocket != null) {
                if (!clientSocket.isClosed()) {
                    try {
                        clientSocket.close();
                    } catch (Exception ignored) {}
                }
                clientSocket = null;
            }
            if (serverSocket != null) {
                if (!serverSocket.isClosed()) {
                    try {
                        serverSocket.close();
                    } catch (Exception ignored) {}
                }
                serverSocket = null;
            }
        }
        /**
         * A failed bind, such as a busy port or an out-of-range value like 70000, waits one second
         * before rethrowing; run then loops, so binding is retried about once a second until
         * stopped.
         */
        public final void openServerSocket() throws IOException {
            try {
                serverSocket = new ServerSocket(port);
            } catch (IOException | IllegalArgumentException e) {
                try {
                    Thread.sleep(1000); // The port may be busy or out of range: wait before the next try
                } catch (InterruptedException ignored) {
                }
                throw e;
            }
        }
        /**
         * Blocks until a client connects or the server socket is closed by closeConnections; the
         * host name feeds the progress text and may involve a reverse lookup.
         */
        public final void acceptClient() throws IOException {
            clientSocket = serverSocket.accept();
            clientAddress = clientSocket.getInetAddress().getHostName();
        }
        public final void openStreams() throws IOException {
            // The readers use the platform default charset for the protocol lines.
            reader = new BufferedReader( new InputStreamReader(clientSocket.getInputStream() ));
            writer = new BufferedWriter( new OutputStreamWriter(clientSocket.getOutputStream() ));
        }
        /**
         * Reads exactly one command line after the handshake; the first word is matched without
         * regard to case. An empty line gets no reply and ends the session with code 9.
         */
        public final void processSession2() throws IOException, ErrorCodeException, InvalidAlgorithmParameterException,
                InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            String opToken;
            if (readTokens() < 1) {
                throw new ErrorCodeException("Empty line received from client", 9 );
            }
            opToken = tokens.get(0).toLowerCase();
            if (opToken.equals("pull")) {
                // Pull sends 200 OK and then the encrypted document, and waits for the client's
                // 200 before the session ends; the finally block hides the progress display
                // whichever way the exchange ends.
                try {
                    showWorkstationStatus( true, clientAddress, getString(R.string.sending_information_to_workstation));
                    sendOk();
                    sendItems();
                    showWorkstationStatus( true, clientAddress, getString(R.string.waiting ));
                    expectOk();
                } catch (IOException ioEx) {
                    throw ioEx;
                } catch (ErrorCodeException ecEx) {
                    throw ecEx;
                } finally {
                    showWorkstationStatus( false, "", "");
                }
            } else if (opToken.equals("push")) {
                try {
                    showReceiveStatus( true, clientAddress, getString(R.string.receiving_information_from_workstation));
                    // Push acknowledges first, then reads the document up to its "." line, imports
                    // it, and replies 200 OK only when importEntries returns true, or a 500 line
                    // otherwise.
                    sendOk();
                    List<ValueHolder> items = receiveItems();
                    this.entries = items;
                    CgApplication.instance.enableAllFlags();
                    showReceiveStatus( true, clientAddress, getString(R.string.processing_received_info));
                    EntryDatabase edb = CgApplication.instance.getDatabase();
                    CgApplication app = CgApplication.instance;
                    if (BackupEngine.importEntries(edb, null, app.cipherSpec, app.cipherConfig, app.cipherSpec, items, false)) {
                        // Position 1 is MERGE_MODE_REMOTE; only in that mode does pruneEntries run
                        // on the received list after a successful import.
                        if (CommsFragment.this.mergeModeSpinner.getSelectedItemPosition() == 1) {
                            BackupEngine.pruneEntries(CgApplication.instance.cipherSpec, entries);
                        }
                        sendOk();
                    } else {
                        sendErrorLine("500 Internal Server Error");
                    }
                } catch (IOException ioEx) {
                    throw ioEx;
                } catch (ErrorCodeException ecEx) {
                    throw ecEx;
                } finally {
                    showReceiveStatus( false, "", "");
                }
            } else {
                // We have an unknown command token from client. Bail.
                sendErrorLine("processSession() - Unexpected command: " + tokens.get(0));
                String message = "Unknown command received from client: " + tokens.get(0);
                throw new ErrorCodeException( message, 9 );
            }
        }
        /**
         * The handshake order is: client "syn", server 200 OK; server "syn", client 200; client
         * "user NAME" with NAME matching the fixed user (case ignored), server 200 OK; server
         * "user" plus the fixed password, client 200; server "chal" plus Base64 of a random
         * number, client 200; client Base64 ciphertext, server 200 OK or 401. Each mismatch sends
         * a 400 line and throws with its own code.
         */
        public final void performHandshake() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException, ErrorCodeException {
            if (readTokens() != 1 || !tokens.get(0).toLowerCase().equals("syn")) {
                writer.append("400 Bad Request");
                writer.newLine();
                writer.flush();
                throw new ErrorCodeException("SYN expected from client", 4 );
            }

            sendOk(); // OK syn

            writer.append("syn");
            writer.newLine();
            writer.flush();

            expectOk();

            String serveruser = "cgws1";
            String serverpass = "cgp1";
            String userName;
            if (readTokens() != 2 || !tokens.get(0).toLowerCase().equals("user")) {
                writer.append("400 Bad Request");
                writer.newLine();
                writer.flush();
                throw new ErrorCodeException("USER expected from client", 6 );
            } else if (!(userName = tokens.get(1).toLowerCase()).equals(serveruser)) {
                writer.append("400 Bad Request");
                writer.newLine();
                writer.flush();
                throw new ErrorCodeException("Bad user:" + userName, 7 );
            }

            sendOk(); // OK user

            writer.append("user " + serverpass);
            writer.newLine();
            writer.flush();

            expectOk();

            // The client must answer the challenge with the challenge encrypted using the shared secret.
            Long now = new SecureRandom().nextLong() & Long.MAX_VALUE;
            String nows = now.toString();
            try {
                byte[] secret = CgApplication.instance.oneDriveKey.getBytes(StandardCharsets.UTF_8);
                byte[] challengeExpect = nows.getBytes(StandardCharsets.UTF_8);
                String challenge = "chal " + Base64Codec.encode(challengeExpect);
                sendLine(challenge);

                expectOk();

                // The check passes only when the client's ciphertext equals, byte for byte, what
                // the server produces by encrypting the same challenge bytes with a key made from
                // the application's shared key string.
                byte[] challengeResponse = Base64Codec.decode(readLine());
                byte[] desiredResponse = AppUtils.encrypt(encryptor, AppUtils.createKey(secret), challengeExpect);
                if (!Arrays.equals(challengeResponse, desiredResponse)) {
                    writer.append("401 Unauthorized");
                    writer.newLine();
                    writer.flush();
                    throw new ErrorCodeException("Unauthorized", 2);
                }

                sendOk();  // OK response to client
            } catch (UnsupportedEncodingException e) {
                writer.append("500 Internal Server Error");
                writer.newLine();
                writer.flush();
                throw new ErrorCodeException("Unauthorized", 3);
            }
        }

        /**
         * Pins and accounts whose query fails or returns null add nothing, so the document may
         * hold fewer items than the database. The count attribute counts every collected holder.
         * The finished XML is encrypted as a whole, then sent as Base64 followed by a line holding
         * only a period.
         */
        public final void sendItems() throws IOException, ErrorCodeException, InvalidAlgorithmParameterException,
                InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
                NoSuchPaddingException {
            // Collect pins and accounts, write them as XML and send the encrypted document.
            ArrayList<ValueHolder> filteredItems = new ArrayList<>();
            EntryDatabase edb = CgApplication.instance.getDatabase();
            Result result = edb.getAllPinEntries(CgApplication.instance.cipherSpec);
            if (result.success) {
                ArrayList<BackupState> pins = (ArrayList<BackupState>) result.value;
                if (pins != null) {
                    for (BackupState pin : pins) {
                        ValueHolder holder = new ValueHolder();
                        holder.value = pin;
                        filteredItems.add(holder);
                    }
                }
            }
            Result accountResult = edb.getAllAccounts(CgApplication.instance.cipherSpec);
            if (accountResult.success) {
                ArrayList<SyncItem> accounts = (ArrayList<SyncItem>) accountResult.value;
                if (accounts != null) {
                    for (SyncItem account : accounts) {
                        ValueHolder holder = new ValueHolder();
                        holder.value = account;
                        filteredItems.add(holder);
                    }
                }
            }

            String nl = CgApplication.instance.lineSeparator;
            final XmlSerializer xmlEmitter = Xml.newSerializer();
            String textDocument;
            StringWriter stringWriter = new StringWriter();
            try {
                xmlEmitter.setOutput(stringWriter);
                xmlEmitter.startDocument("UTF-8", true );
                xmlEmitter.text( nl );
                xmlEmitter.startTag( "", "items" );
                xmlEmitter.attribute( "", "version", "2" );
                int iSize = filteredItems.size();
                String iSizeStr = String.valueOf(iSize);
                xmlEmitter.attribute( "", "count", iSizeStr );

                xmlEmitter.text( nl );

                xmlEmitter.startTag( "", "pins" );
                xmlEmitter.text( nl );
                // The total field of each value acts as the kind marker here: 1 is written as a
                // pin and 2 as an account, and each pass over the list picks one kind.
                for (ValueHolder holder : filteredItems) {
                    // Go through the filtered items and find pins.
                    long total = holder.value.total;
                    if (total == 1) {
                        BackupState pin = (BackupState) holder.value;
                        xmlEmitter.startTag("", "pin");
                        String fieldValue = pin.header.value;
                        xmlEmitter.attribute("", "name", fieldValue);
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "code");
                        xmlEmitter.text(pin.primary.value);
                        xmlEmitter.endTag("", "code");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "note");
                        xmlEmitter.text(pin.secondary.value);
                        xmlEmitter.endTag("", "note");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "created_date");
                        // An empty counter is written as an empty element, so the receiver sees
                        // the tag with no text rather than a missing tag.
                        xmlEmitter.text(pin.firstCounter.isEmpty() ? "" : pin.firstCounter.value.toString());
                        xmlEmitter.endTag("", "created_date");
                        xmlEmitter.text(nl);
                        xmlEmitter.startTag("", "last_modified_date");
                        xmlEmitter.text(pin.secondCounter.isEmpty() ? "" : pin.secondCounter.value.toString());
                        xmlEmitter.endTag("", "last_modified_date");
                        xmlEmitter.text(nl);
                        xmlEmitter.endTag("", "pin");
                        xmlEmitter.text(nl);
                    }
                }
                xmlEmitter.endTag("", "pins");
                xmlEmitter.text(nl);
                xmlEmitter.startTag( "", "accounts" );
                xmlEmitter.text( nl );
                for (ValueHolder holder : filteredItems) {
                    // Go through the filtered items and find accounts.
                    long total = holder.value.total;
                    if (total == 2) {
                        SyncItem account = (SyncItem) holder.value;
                        xmlEmitter.startTag("", "account");
                        String fieldValue = account.header.value;
                        xmlEmitter.attribute("", "name", fieldValue);
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "userid");
                        xmlEmitter.text(account.firstRange.value);
                        xmlEmitter.endTag("", "userid");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "password");
                        xmlEmitter.text(account.secondRange.value);
                        xmlEmitter.endTag("", "password");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "domain");
                        xmlEmitter.text(account.thirdRange.value);
                        xmlEmitter.endTag("", "domain");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "server");
                        xmlEmitter.text(account.fourthRange.value);
                        xmlEmitter.endTag("", "server");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "note");
                        xmlEmitter.text(account.fifthRange.value);
                        xmlEmitter.endTag("", "note");
                        xmlEmitter.text( nl );
                        xmlEmitter.startTag("", "created_date");
                        xmlEmitter.text(account.firstCounter.isEmpty() ? "" : account.firstCounter.value.toString());
                        xmlEmitter.endTag("", "created_date");
                        xmlEmitter.text(nl);
                        xmlEmitter.startTag("", "last_modified_date");
                        xmlEmitter.text(account.secondCounter.isEmpty() ? "" : account.secondCounter.value.toString());
                        xmlEmitter.endTag("", "last_modified_date");
                        xmlEmitter.text(nl);
                        xmlEmitter.endTag("", "account");
                        xmlEmitter.text(nl);
                    }
                }
                xmlEmitter.endTag( "", "accounts" );
                xmlEmitter.text( nl );
                xmlEmitter.endTag( "", "items" );
                xmlEmitter.text( nl );
                xmlEmitter.endDocument();
                xmlEmitter.text( nl );
                textDocument = stringWriter.toString();
            } catch (Exception e) {
                // Serializer failures are wrapped as unchecked exceptions, which run catches,
                // ending this client's session.
                throw new RuntimeException( e );
            }
            try {
                byte[] secret = CgApplication.instance.oneDriveKey.getBytes(StandardCharsets.UTF_8);
                byte[] challengeExpect = textDocument.getBytes(StandardCharsets.UTF_8);
                byte[] encryptedData = AppUtils.encrypt(encryptor, AppUtils.createKey(secret), challengeExpect);
                String challenge = Base64Codec.encode(encryptedData);
                writer.append(challenge);
                // The payload is ended by a newline and then a lone "." line, the same terminator
                // receiveItems waits for on push.
                writer.append("\n.\n");
                writer.flush();
            } catch (UnsupportedEncodingException e) {
                writer.append("500 Internal Server Error");
                writer.newLine();
                writer.flush();
                throw new ErrorCodeException("Unauthorized", 3);
            }
        }
        /**
         * Reads and concatenates lines up to a lone "." with no separators, so a payload wrapped
         * as "QUJD" and "REVG" becomes "QUJDREVG". It is then decoded, decrypted and parsed with
         * an element tree that mirrors the layout written by sendItems.
         */
        public final List<ValueHolder> receiveItems() throws IOException, ErrorCodeException,
                InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
                BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            /* read the lines sent by the client up to the terminating "." */
            String s;
            String s1 = "";
            do {
                s = readLine();
                if (s.equals(".")) {
                    break;
                }
                s1 += s;
            } while (true);
            byte[] encrypted = Base64Codec.decode(s1);
            byte[] secret = CgApplication.instance.oneDriveKey.getBytes(StandardCharsets.UTF_8);
            byte[] decrypted = AppUtils.decrypt(decryptor, AppUtils.createKey(secret), encrypted);
            // Decodes the decrypted bytes with the platform default charset.
            String xmlsource = new String(decrypted);
            SyncState importState = new SyncState();
            // Each pin and account child tag gets its own text listener, and the pin and account
            // end listeners receive the shared SyncState, whose entries list becomes the result.
            final RootElement itemsRoot = new RootElement( "items" );
            importState.itemsRoot = itemsRoot;
            importState.pinsElement = importState.itemsRoot.getChild( "pins" );
            importState.pinElement = importState.pinsElement.getChild( "pin" );
            importState.accountsElement = importState.itemsRoot.getChild( "accounts" );
            importState.accountElement = importState.accountsElement.getChild( "account" );
            importState.entries = new ArrayList<>();

            // Define the methods to run when we encounter the xml tags and text
            itemsRoot.setStartElementListener(new XmlStartHandler( importState ));
            importState.pinsElement.setStartElementListener(new XmlStartListener2( importState ));
            importState.pinElement.setStartElementListener(new AccountStartListener( importState ));

            importState.pinElement.getChild("code").setEndTextElementListener(new TextFieldListenerA( importState ));
            importState.pinElement.getChild("note").setEndTextElementListener(new TextFieldListenerB( importState ));
            importState.pinElement.getChild("created_date").setEndTextElementListener(new TextFieldListenerC( importState ));
            importState.pinElement.getChild("last_modified_date").setEndTextElementListener(new TextFieldListenerD( importState ));
            importState.pinElement.setEndElementListener(new EntryEndListener( importState ));

            importState.pinsElement.setEndElementListener(new NoOpEndListener( importState ));
            importState.accountsElement.setStartElementListener(new XmlStartListener2( importState ));
            importState.accountElement.setStartElementListener(new XmlNameStartListener( importState ));

            importState.accountElement.getChild("userid").setEndTextElementListener( new XmlEndTextListener(importState));
            importState.accountElement.getChild("password").setEndTextElementListener( new ValueTextListener(importState));
            importState.accountElement.getChild("domain").setEndTextElementListener( new TitleTextListener(importState));
            importState.accountElement.getChild("server").setEndTextElementListener( new AccountServerListener(importState));
            importState.accountElement.getChild("note").setEndTextElementListener( new NoteTextListener(importState));
            importState.accountElement.getChild("created_date").setEndTextElementListener( new AccountCreatedDateListener(importState));
            importState.accountElement.getChild("last_modified_date").setEndTextElementListener( new TextEndListener(importState));

            importState.accountElement.setEndElementListener(new XmlEndHandler( importState ));
            importState.accountsElement.setEndElementListener(new NoOpEndListener( importState ));
            importState.itemsRoot.setEndElementListener(new NoOpEndListener( importState ));

            try {
                // Parse errors are wrapped as unchecked exceptions, so a malformed document ends
                // the session without a reply.
                Xml.parse(xmlsource, itemsRoot.getContentHandler());
            } catch (Exception e) {
                throw new RuntimeException( e );
            }
            return importState.entries;
        }

        /**
         * A null line means the client closed the stream, reported as code 8. Surrounding spaces
         * are trimmed, so "  .  " matches the payload terminator.
         */
        public final String readLine() throws IOException, ErrorCodeException {
            try {
                String s = reader.readLine();
                if (s == null) throw new ErrorCodeException("Input line null probably due to session closed by client", 8);
                s = s.trim();
                return s;
            } catch (IOException e) {
                throw e;
            }
        }
        /**
         * Splits on spaces, treating runs of spaces as one separator, so "user  abc" yields two
         * tokens. Clearing first means tokens always holds only the latest line; an empty line
         * returns 0.
         */
        public final int readTokens() throws IOException, ErrorCodeException {
            final String delim = " ";
            String command = readLine();
            tokens.clear();
            StringTokenizer tokenizer = new StringTokenizer(command, delim);
            int numTok = tokenizer.countTokens();
            for (int i = 0; i < numTok; ++i) {
                String token = tokenizer.nextToken();
                tokens.add(token);
            }
            return numTok;
        }
        /**
         * Each line is flushed at once, because the peer waits for it before replying.
         */
        public final void sendLine( String s ) throws IOException {
            writer.append ( s );
            writer.newLine();
            writer.flush();
        }
        public final void sendErrorLine( String s ) throws IOException {
            writer.append ( s );
            writer.newLine();
            writer.flush();
        }
        public final void sendOk() throws IOException {
            writer.append("200 OK");
            writer.newLine();
            writer.flush();
        }
        /**
         * Accepts any line whose first word is 200, such as "200 OK" or "200". Anything else gets
         * a 400 line and throws code 5, whichever step called it.
         */
        public final void expectOk() throws IOException, ErrorCodeException {
            if (readTokens() < 1 || !tokens.get(0).toLowerCase().equals("200")) {
                writer.append ( "400 Bad Request" );
                writer.newLine();
                writer.flush();
                throw new ErrorCodeException("OK expected from client on SYN", 5 );
            }
        }

        /* These methods post display updates to the main thread */

        public final void showWorkstationStatus( final boolean isVisible, String clientAddress,
                                            String statusMessage ) {
            // Values are stored in fields before posting, and the runnable reads them when it
            // runs. Passing false with an empty address hides the panel and also clears the
            // session's clientAddress.
            workstationProgressShown = isVisible;
            this.clientAddress = clientAddress;
            workstationProgressMessage = statusMessage;
            mainHandler.post(new Runnable() {
                @Override
                public void run() { // This is the gui thread
                    // The panel is hidden and cleared first, so a call with false leaves it hidden
                    // and a call with true redraws it from scratch.
                    if (progressInfoView.getVisibility() == View.VISIBLE) {
                        progressInfoView.setVisibility(View.GONE);
                        progressText.setText("");
                    }
                    if (workstationProgressShown) {
                        progressInfoView.setVisibility(View.VISIBLE);
                        String status = getString(R.string.client) + SyncSession.this.clientAddress + "\n"
                                + workstationProgressMessage;
                        progressText.setText(status);
                    }
                }
            });
        }

        /**
         * Same as showWorkstationStatus but with the receive fields. Both share one panel, so
         * whichever posted update runs last decides what it shows.
         */
        public final void showReceiveStatus( final boolean isVisible, String clientAddress,
                                        String statusMessage ) {
            receiveProgressShown = isVisible;
            this.clientAddress = clientAddress;
            receiveProgressMessage = statusMessage;
            mainHandler.post(new Runnable() {
                @Override
                public void run() { // This is the gui thread
                    if (progressInfoView.getVisibility() == View.VISIBLE) {
                        progressInfoView.setVisibility(View.GONE);
                        progressText.setText("");
                    }
                    if (receiveProgressShown) {
                        progressInfoView.setVisibility(View.VISIBLE);
                        String status = getString(R.string.client) + SyncSession.this.clientAddress + "\n"
                                + receiveProgressMessage;
                        progressText.setText(status);
                    }
                }
            });
        }
    }
}
