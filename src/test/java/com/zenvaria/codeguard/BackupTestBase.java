package com.zenvaria.codeguard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.backup.BackupState;
import util.AppUtils;

/** Drives the backup screens from the drawer; entries are read and written through the app's database. */
public abstract class BackupTestBase extends CgTestCase {

    CgMainActivity main;

    /**
     * With firstStart true the password is typed into the confirmation field as well.
     */
    void start(String password, boolean firstStart) {
        main = AppTestSupport.login(password, firstStart).get();
        assertNotNull(main);
    }

    /** Taps a row of the navigation drawer (3 backup, 4 restore, 0 the first tab). */
    void drawer(int row) {
        ((ListView) main.findViewById(R.id.nav_list)).performItemClick(null, row, row);
        // Running the main looper lets the screen switch posted by the click take effect before
        // the caller looks at it.
        AppTestSupport.idle();
    }

    /**
     * The cast is unchecked: the result is null when no fragment has the tag, and a fragment of
     * another type fails with ClassCastException where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T shown(String tag) {
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks a view, then waits until the background task it starts reports a toast or a new dialog. */
    void clickAndWait(int viewId) {
        // Cleared first so that a toast left by an earlier step cannot end the wait at once.
        ShadowToast.reset();
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(viewId).performClick();
        // The dialog is compared by identity, so only one shown after the click counts.
        waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != before);
    }

    static void waitFor(BooleanSupplier done) {
        // Up to 500 passes 20 ms apart, about ten seconds plus looper time; each pass runs the
        // main looper so results posted by background threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last looper run and check, so the test fails here if the condition never held.
        AppTestSupport.idle();
        assertTrue(done.getAsBoolean());
    }

    /** Backup screen, Backup button (cloud boxes stay unticked); returns the new file. */
    File backup() {
        List<File> before = backupFiles();
        drawer(3);
        clickAndWait(R.id.backup_btn);
        List<File> after = backupFiles();
        // Files compare by path: before {a} and after {a, b} leave {b}, and exactly one new file
        // must remain.
        after.removeAll(before);
        assertTrue(after.size() == 1);
        return after.get(0);
    }

    static List<File> backupFiles() {
        File[] files = AppUtils.getBackupDirectory().listFiles();
        // A null from listFiles, as for a missing directory, reads as no files; the ArrayList copy
        // is resizable, which the removeAll in backup needs.
        return new ArrayList<>(files == null ? Arrays.asList() : Arrays.asList(files));
    }

    static void addPin(String name, String code) {
        BackupState pin = new BackupState();
        pin.header.value = name;
        pin.primary.value = code;
        pin.firstCounter.value = AppUtils.now();
        pin.secondCounter.value = pin.firstCounter.value;
        assertTrue(CgApplication.instance.getDatabase().insertPin(CgApplication.instance.cipherConfig, pin).success);
    }

    /** The pin entries of the database, name to code. */
    static TreeMap<String, String> pins() {
        // A TreeMap keeps names sorted, so toString is stable, as in {Bank=1234}; a repeated name
        // keeps the last entry read.
        TreeMap<String, String> pins = new TreeMap<>();
        for (BackupState pin : CgApplication.instance.getDatabase().getAllPinEntries(CgApplication.instance.cipherSpec).value) {
            pins.put(pin.header.value, pin.primary.value);
        }
        return pins;
    }

    void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppTestSupport.idle();
    }

    void waitToast(int res) {
        waitFor(() -> main.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Restore screen, erase mode: restores the only backup that the button's cloud lists. */
    void restoreOnlyBackupFrom(int sourceButton) {
        drawer(4);
        ((Spinner) main.findViewById(R.id.restore_mode_spinner)).setSelection(2);
        main.findViewById(sourceButton).performClick();
        Spinner files = main.findViewById(R.id.file_list_spinner);
        // One listed file and an enabled Restore button mean the listing from the chosen source is
        // done.
        waitFor(() -> files.getCount() == 1 && main.findViewById(R.id.restore_btn).isEnabled());
        main.findViewById(R.id.restore_btn).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Only the start of the toast is matched against the completion text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.restore_completed_info)));
    }

    /** The metadata (the *.json files) of the items a cloud stand-in keeps in its folder. */
    static List<JsonObject> jsonFiles(File dir) throws Exception {
        List<JsonObject> files = new ArrayList<>();
        for (File f : dir.listFiles((d, n) -> n.endsWith(".json"))) {
            files.add(new Gson().fromJson(new String(Files.readAllBytes(f.toPath())), JsonObject.class));
        }
        return files;
    }

    static JsonObject named(List<JsonObject> files, String suffix) {
        // The first object whose name ends with suffix wins; null when none does.
        for (JsonObject f : files) if (f.get("name").getAsString().endsWith(suffix)) return f;
        return null;
    }
}
