/*
 * Tests of the workstation link screen run end to end over loopback. open logs in and navigates to
 * the screen, wifiUp hands the screen's network callbacks a Wi-Fi network with a loopback address
 * so its server starts on the typed port, and a Workstation client then connects, logs in and
 * pulls or pushes XML. The fields controller, main and comms carry one test's screen between these
 * helpers, and closeScreens tears the activity down after each test. Entries are added and read
 * straight through the app's database to check what a session changed. The JdkXml shadow,
 * registered through @Config, serves every Xml.parse(String, ContentHandler) call in this class.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.provider.Settings;
import android.util.Xml;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.backup.BackupState;
import app.backup.SyncItem;
import local.Workstation;

/** The workstation link (Extras, connect to workstation) driven by the workstation stand-in over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommsTest.JdkXml.class)
public class CommsTest extends CgTestCase {
    /** Robolectric lacks the device's native Expat parser behind Xml.parse(String, ...): the JDK's SAX parser stands in. */
    @Implements(Xml.class)
    public static class JdkXml {
        @Implementation
        protected static void parse(String xml, ContentHandler handler) throws Exception {
            // The factory is namespace-aware, so the handler's startElement receives namespace
            // URIs and local names.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            // Parsing a character stream means the encoding named in the XML declaration is not
            // used to decode the text.
            reader.parse(new InputSource(new StringReader(xml)));
        }
    }

    /**
     * Kept so closeScreens can end the activity's lifecycle; null if the test never logged in.
     */
    ActivityController<CgMainActivity> controller;
    CgMainActivity main;
    /**
     * Set by open from the fragment manager by tag; its serverThread is read by the spinning test.
     */
    CommsFragment comms;

    @After
    public void closeScreens() {
        // Pause, stop and destroy run in the order the lifecycle requires.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Logs in (first time only), then drawer, Extras, "connect to workstation". */
    void open() {
        // Only the first call logs in; later calls reuse the same activity and navigate again from
        // row 7 of the drawer.
        if (main == null) main = (controller = AppTestSupport.login("secret1", true)).get();
        ((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, 7, 7);
        AppTestSupport.idle();
        main.findViewById(R.id.connect_to_ws_btn).performClick();
        AppTestSupport.idle();
        // Looked up after the looper has run, since the click's fragment transaction is committed
        // asynchronously.
        comms = (CommsFragment) main.getSupportFragmentManager().findFragmentByTag(CommsFragment.TAG);
    }

    void back() {
        // The immediate pop removes the screen at once, so a later open builds a new one that must
        // read back any remembered settings.
        main.getSupportFragmentManager().popBackStackImmediate();
        AppTestSupport.idle();
    }

    /** The system reports a connected Wi-Fi network with a loopback address to the screen's network callbacks. */
    void wifiUp() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Network 7 gets a Wi-Fi transport whose WifiInfo supplies the SSID, BSSID and link speed;
        // the speed 54 is shown as 54 Mbps.
        Network net = ShadowNetwork.newInstance(7);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("LoopNet");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setLinkSpeed(54);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setTransportInfo(info);
        // Capabilities and link properties are registered with the shadow so the app's lookups for
        // network 7 find them.
        shadowOf(cm).setNetworkCapabilities(net, caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), 8));
        shadowOf(cm).setLinkProperties(net, lp);
        // The callbacks are invoked by hand on every callback the app registered, availability
        // first and then the address.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(net);
            cb.onLinkPropertiesChanged(net, lp);
        }
        AppTestSupport.idle();
    }

    static int freePort() throws IOException {
        for (Random r = new Random(); ; ) {
            // 49152 + nextInt(16384) spans 49152 to 65535; the probe socket closes before the
            // number is returned, and a busy port just draws another.
            int port = 49152 + r.nextInt(16384);
            try (ServerSocket probe = new ServerSocket(port)) {
                return port;
            } catch (IOException busy) {
                // try another
            }
        }
    }

    /** Opens the screen on a free port and brings Wi-Fi up, so the server listens there. */
    int serve() throws IOException {
        open();
        int port = freePort();
        ((EditText) main.findViewById(R.id.ip_port_edit)).setText(Integer.toString(port));
        wifiUp();
        return port;
    }

    /**
     * A workstation connected to the phone. Between sessions the server closes its socket and opens a
     * new one, which refuses or resets connections; the phone never speaks first, so a connection
     * that stays silent for a moment has been accepted.
     */
    static Workstation connect(int port, String secret) throws Exception {
        // The counter rises on every pass; a refusal on the pass where it is 100, the 101st, is
        // rethrown, and passes are 50 ms apart.
        for (int i = 0; ; i++) {
            try {
                Workstation ws = new Workstation("127.0.0.1", port, secret);
                ws.socket.setSoTimeout(500);
                try {
                    // If read returns, with data or end of stream, the socket was one being closed
                    // between sessions, so it is dropped and another try follows.
                    ws.in.read();
                    ws.close();
                } catch (SocketTimeoutException accepted) {
                    // A timed-out read means the server accepted and waits for the workstation;
                    // the timeout is raised to ten seconds for the session.
                    ws.socket.setSoTimeout(10000);
                    return ws;
                }
            } catch (SocketException refused) {
                if (i == 100) throw refused;
            }
            Thread.sleep(50);
        }
    }

    static String push(int port, String xml) throws Exception {
        // One session with the right key: the login answer must be 200 OK and push's answer is
        // returned; try-with-resources closes the connection.
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            assertEquals("200 OK", ws.login());
            return ws.push(xml);
        }
    }

    static void addPin(String name, String code) {
        // Only name and code are set; the counters keep BackupState's defaults.
        BackupState pin = new BackupState();
        pin.header.value = name;
        pin.primary.value = code;
        assertTrue(CgApplication.instance.getDatabase().insertPin(CgApplication.instance.cipherConfig, pin).success);
    }

    /** Names and codes (pins) or user ids (accounts) of the phone's entries. */
    static TreeMap<String, String> entries() {
        // Pins go in first, then accounts, so an account sharing a pin's name replaces it in the
        // map.
        TreeMap<String, String> all = new TreeMap<>();
        for (BackupState pin : CgApplication.instance.getDatabase().getAllPinEntries(CgApplication.instance.cipherSpec).value) {
            all.put(pin.header.value, pin.primary.value);
        }
        for (SyncItem acc : CgApplication.instance.getDatabase().getAllAccounts(CgApplication.instance.cipherSpec).value) {
            all.put(acc.header.value, acc.firstRange.value);
        }
        return all;
    }

    static String pushXml(String pinName, String code) {
        // Declares two items, a pin built from the arguments and a fixed Mail account; the
        // arguments go in unescaped, so they must be XML-safe. The pin's created date
        // 1700000000000 is the only copy of that text, which the protocol test replaces.
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<items version=\"2\" count=\"2\">\n<pins>\n"
                + "<pin name=\"" + pinName + "\">\n<code>" + code + "</code>\n<note>n</note>\n<created_date>1700000000000</created_date>\n"
                + "<last_modified_date></last_modified_date>\n</pin>\n</pins>\n<accounts>\n<account name=\"Mail\">\n"
                + "<userid>me@mail</userid>\n<password>pw</password>\n<domain></domain>\n<server>imap</server>\n<note></note>\n"
                + "<created_date></created_date>\n<last_modified_date></last_modified_date>\n</account>\n</accounts>\n</items>\n";
    }

    @Test
    public void extrasOpensTheScreenWithWifiStateAddressPortModeAndKeepScreenOn() {
        open();
        // The action bar title is trimmed before comparing.
        assertEquals(main.getString(R.string.title_section_comms), main.getSupportActionBar().getTitle().toString().trim());
        // Defaults on a first open: port 50000, two merge modes with position 0 selected, and
        // keep-screen-on ticked.
        assertEquals("50000", ((EditText) main.findViewById(R.id.ip_port_edit)).getText().toString());
        Spinner mode = main.findViewById(R.id.merge_mode_spinner);
        assertEquals(2, mode.getCount());
        assertEquals(0, mode.getSelectedItemPosition());
        assertTrue(((CheckBox) main.findViewById(R.id.keep_screen_on_checkbox)).isChecked());
        TextView ip = main.findViewById(R.id.local_ip_addr_text);
        // Until a network is reported the address line shows the connecting text.
        assertEquals(main.getString(R.string.connecting_to_wifi_network), ip.getText().toString());

        wifiUp();
        assertEquals("127.0.0.1", ip.getText().toString());
        assertEquals(main.getString(R.string.comms_info_connected_text), ((TextView) main.findViewById(R.id.comms_info_text)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.ssid_text)).getText().toString().contains("LoopNet"));
        // The signal level runs 0..4 on API 30+ (0 here), shown as 1..5.
        assertEquals(main.getString(R.string.wifi_signal) + "1/5 " + main.getString(R.string.at_speed) + " 54 Mbps",
                ((TextView) main.findViewById(R.id.signal_text)).getText().toString());

        // a network that is going away has no capabilities left: its address change is passed over
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), 8));
        // Network 8 was never given capabilities in the shadow, unlike network 7 from wifiUp.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLinkPropertiesChanged(ShadowNetwork.newInstance(8), lp);
        AppTestSupport.idle();
        assertEquals("127.0.0.1", ip.getText().toString());
    }

    /** A port that cannot be opened is tried again after a pause, not at once in a busy loop. */
    @Test
    public void portThatCannotBeOpenedIsRetriedWithoutSpinning() throws Exception {
        open();
        ((EditText) main.findViewById(R.id.ip_port_edit)).setText("99999");
        wifiUp();
        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        // The server thread's CPU time in nanoseconds over a 500 ms sleep must stay under
        // 100_000_000, a tenth of a second; retrying with no pause would use most of the half
        // second.
        long before = cpu.getThreadCpuTime(comms.serverThread.getId());
        Thread.sleep(500);
        assertTrue(cpu.getThreadCpuTime(comms.serverThread.getId()) - before < 100_000_000L);
    }

    @Test
    public void pullSendsEveryPinAndAccountDecryptedAsXml() throws Exception {
        int port = serve();
        // One pin and one account give the count of 2 in the pulled XML; the account's empty
        // domain and note come out as empty elements.
        addPin("Bank", "1234");
        SyncItem acc = new SyncItem();
        acc.header.value = "Mail";
        acc.firstRange.value = "me@mail";
        acc.secondRange.value = "pw";
        acc.fourthRange.value = "imap";
        acc.firstCounter.value = 1700000000000L;
        assertTrue(CgApplication.instance.getDatabase().insertAccount(CgApplication.instance.cipherConfig, acc).success);
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            assertEquals("200 OK", ws.login());
            String xml = ws.pull();
            assertTrue(xml, xml.contains("<items version=\"2\" count=\"2\">"));
            assertTrue(xml, xml.contains("<pin name=\"Bank\">\n<code>1234</code>"));
            assertTrue(xml, xml.contains("<account name=\"Mail\">\n<userid>me@mail</userid>\n<password>pw</password>\n"
                    + "<domain></domain>\n<server>imap</server>\n<note></note>\n<created_date>1700000000000</created_date>"));
        }
    }

    @Test
    public void pushInLocalModeAddsAndUpdatesAndTheListsShowIt() throws Exception {
        int port = serve();
        addPin("Bank", "1234");
        addPin("Door", "1111");
        // Local mode, position 0: the existing Door takes the pushed code 5678, Bank stays and
        // Mail is added.
        assertEquals("200 OK", push(port, pushXml("Door", "5678")));
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("Bank", "1234");
        expected.put("Door", "5678");
        expected.put("Mail", "me@mail");
        assertEquals(expected, entries());

        ((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, 0, 0);
        // Row 0 of the drawer shows the first tab, whose fragment has tag f0; the loop polls up to
        // 100 passes of 50 ms until the pin list shows Bank and Door.
        RecyclerView pins = main.getSupportFragmentManager().findFragmentByTag("f0").getView().findViewById(R.id.list);
        for (int i = 0; i < 100 && pins.getAdapter().getItemCount() != 2; i++) {
            AppTestSupport.idle();
            Thread.sleep(50);
        }
        assertEquals(2, pins.getAdapter().getItemCount());
    }

    @Test
    public void pushInRemoteModeMakesThePhoneMatchTheWorkstation() throws Exception {
        int port = serve();
        ((Spinner) main.findViewById(R.id.merge_mode_spinner)).setSelection(1);
        // Position 1 was chosen before the push, so Bank, absent from the pushed XML, is removed.
        addPin("Bank", "1234");
        assertEquals("200 OK", push(port, pushXml("Door", "5678")));
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("Door", "5678");
        expected.put("Mail", "me@mail");
        assertEquals(expected, entries());
    }

    @Test
    public void wrongKeyIsRefusedWith401AndNothingChanges() throws Exception {
        int port = serve();
        addPin("Bank", "1234");
        try (Workstation ws = connect(port, "not the key")) {
            // After the 401 answer read gives null: the server has ended the session.
            assertEquals("401 Unauthorized", ws.login());
            assertNull(ws.read());
        }
        assertEquals("{Bank=1234}", entries().toString());
        assertEquals("200 OK", push(port, pushXml("Door", "5678"))); // the server goes on serving
    }

    @Test
    public void protocolErrorsEndTheSessionAndChangeNothing() throws Exception {
        int port = serve();
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            // An unknown first command gets 400 and ends the session.
            ws.send("hello");
            assertEquals("400 Bad Request", ws.read());
            assertNull(ws.read());
        }
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            // The handshake is sent by hand: syn is answered with 200 OK and an echo, then a user
            // line with an unknown name gets 400.
            ws.send("syn");
            assertEquals("200 OK", ws.read());
            assertEquals("syn", ws.read());
            ws.send("200 OK");
            ws.send("user stranger");
            assertEquals("400 Bad Request", ws.read());
            assertNull(ws.read());
        }
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            assertEquals("200 OK", ws.login());
            // After login an unknown command gets an error line naming it.
            ws.send("sync");
            assertEquals("processSession() - Unexpected command: sync", ws.read());
            assertNull(ws.read());
        }
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            assertEquals("200 OK", ws.login());
            // A created date that is not a number makes the push yield null.
            assertNull(ws.push(pushXml("Door", "5678").replace("1700000000000", "yesterday")));
        }
        // Nothing from the four failed sessions was stored, not even the Mail account of the
        // failed push; the valid push afterwards shows the server still serves.
        assertTrue(entries().isEmpty());
        assertEquals("200 OK", push(port, pushXml("Door", "5678")));
        assertEquals("5678", entries().get("Door"));
    }

    @Test
    public void portIsKeptInRangeAndUsedByTheNextStart() throws Exception {
        open();
        int port = freePort();
        ((EditText) main.findViewById(R.id.ip_port_edit)).setText(Integer.toString(port));
        back();
        open();
        EditText portEdit = main.findViewById(R.id.ip_port_edit);
        // After leaving and reopening, the typed port is shown again and the server listens on it.
        assertEquals(Integer.toString(port), portEdit.getText().toString());
        wifiUp();
        try (Workstation ws = connect(port, Workstation.SECRET)) {
            assertEquals("200 OK", ws.login());
        }

        main.findViewById(R.id.default_port_btn).performClick();
        // The default button restores 50000 and puts the cursor after its five digits.
        assertEquals("50000", portEdit.getText().toString());
        assertEquals(5, portEdit.getSelectionStart());
        portEdit.setText("8080"); // outside 49152-65535
        back();
        open();
        // The out-of-range port was not kept: the next open falls back to 50000.
        assertEquals("50000", ((EditText) main.findViewById(R.id.ip_port_edit)).getText().toString());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlagAndIsRemembered() {
        open();
        CheckBox box = main.findViewById(R.id.keep_screen_on_checkbox);
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The box starts ticked, so the window flag is set on open; unticking clears it at once.
        assertEquals(flag, main.getWindow().getAttributes().flags & flag);
        box.performClick();
        assertEquals(0, main.getWindow().getAttributes().flags & flag);
        back();
        open();
        box = main.findViewById(R.id.keep_screen_on_checkbox);
        // The unticked state survives reopening.
        assertFalse(box.isChecked());
        assertEquals(0, main.getWindow().getAttributes().flags & flag);
        box.performClick();
        assertEquals(flag, main.getWindow().getAttributes().flags & flag);
        back();
        // Leaving the screen clears the flag even while the box is ticked.
        assertEquals(0, main.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void wifiSettingsButtonOpensWifiSettingsOrFallsBack() {
        open();
        main.findViewById(R.id.settings_btn).performClick();
        // By default the shadow records any started intent without resolving it, so the Wi-Fi
        // settings action is seen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // A device without Wi-Fi or wireless settings screens: the general settings open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, only resolvable intents start; ACTION_SETTINGS with the
        // default category is the only one registered, and the button must end up on it.
        IntentFilter settings = new IntentFilter(Settings.ACTION_SETTINGS);
        settings.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName app = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, settings);
        main.findViewById(R.id.settings_btn).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
