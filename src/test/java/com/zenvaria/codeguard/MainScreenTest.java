/*
 * Drives the main screen as the login screen opens it: tabs and their sorted lists, creating
 * entries with the floating button, the details pane with edit, copy and delete, marking rows for
 * bulk delete, copying a field to the clipboard, opening a server address, search suggestions, the
 * navigation drawer and logoff by back presses. Helpers find views by id, type into the details
 * pane and press dialog buttons. After each action settle() runs the main looper until the app's
 * background pool has been quiet twice in a row, because list loads run off the main thread.
 * Results are checked both in the visible rows and directly through the session's database.
 */
package com.zenvaria.codeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.backup.BackupState;

/** Issue 4: the main screen's jobs, driven through CgMainActivity as the login screen opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.SearchService.class)
public class MainScreenTest extends CgTestCase {

    /**
     * The device's search service: the activity's searchable configuration from its manifest
     * meta-data, which Robolectric's SearchManager never gives.
     */
    @Implements(SearchManager.class)
    public static class SearchService {
        /**
         * Builds the searchable info from the activity's manifest meta-data by calling
         * SearchableInfo's non-public static getActivityMetaData through reflection. Without it
         * the SearchView would have no suggestion source.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData", ClassParameter.from(Context.class, app),
                    ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0));
        }
    }

    /**
     * Both fields are set by start(), which every test calls; main is replaced when the activity
     * is recreated.
     */
    private ActivityController<CgMainActivity> controller;
    private CgMainActivity main;

    private CgMainActivity start() {
        // Logs in and keeps the controller for lifecycle calls such as recreate, pause and
        // windowFocusChanged.
        controller = AppTestSupport.login("secret1", true);
        main = controller.get();
        return main;
    }

    /** Runs the main looper until the app's background pool (list loads) stays quiet for 10 ms. */
    static void settle() {
        // The cast relies on the executor's pool being a ThreadPoolExecutor so that its active
        // count and queue can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) CgApplication.sessionState.getExecutor().pool;
        // Two quiet checks in a row, 10 ms apart, end the loop. It stops after 400 rounds, about
        // four seconds of parking plus idling, without failing.
        for (int quiet = 0, i = 0; quiet < 2 && i < 400; i++) {
            AppTestSupport.idle();
            // Any running or queued task resets the count to zero, so work started between two
            // checks restarts the wait.
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            LockSupport.parkNanos(10_000_000L);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // lets the lists lay out
    }

    private TabLayout tabs() {
        return main.findViewById(R.id.tab_layout);
    }

    private void selectTab(int tab) {
        tabs().getTabAt(tab).select();
        settle();
    }

    private RecyclerView list(int tab) {
        // Pages are found by the tag f followed by the tab number, for example f2 for the combined
        // tab; requireView throws if that page has no view yet.
        return main.getSupportFragmentManager().findFragmentByTag("f" + tab).requireView().findViewById(R.id.list);
    }

    private static void texts(View view, List<String> out) {
        // Collects visible TextView texts depth-first in child order. Hidden TextViews are
        // skipped, but the children of a ViewGroup are walked whatever its visibility.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The names the list of a tab shows, top to bottom (an empty list hides its view). */
    private List<String> names(int tab) {
        RecyclerView rv = list(tab);
        List<String> names = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, so rows scrolled off screen
        // are not listed, and a hidden list gives an empty result.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            texts(rv.getChildAt(i), row);
            // The first visible text in a row is taken as its name; a row with none would throw
            // here.
            names.add(row.get(0));
        }
        return names;
    }

    private View details() {
        // The details pane; whether it is visible tells whether an entry is open.
        return main.findViewById(R.id.fragment_container);
    }

    private void click(int id) {
        // Looked up inside the details pane so that an id also used elsewhere on the screen is not
        // found first.
        details().findViewById(id).performClick();
        settle();
    }

    private void type(int id, String text) {
        ((EditText) details().findViewById(id)).setText(text);
    }

    private void fab() {
        main.findViewById(R.id.fab).performClick();
        settle();
    }

    /** FAB on tab 0 (PIN code) or 1 (login account, second field = user id, third = server), then Save. */
    private void create(int tab, String name, String second, String server) {
        selectTab(tab);
        fab();
        type(R.id.item_name_edit, name);
        // PIN forms take the second value in the code field and account forms in the user id
        // field; a null server leaves that field untouched.
        type(tab == 0 ? R.id.code_edit : R.id.user_id_edit, second);
        if (server != null) type(R.id.server_edit, server);
        click(R.id.save_btn);
    }

    private void menu(int id) {
        // Runs the options-menu item as if it were tapped, then settles.
        shadowOf(main).clickMenuItem(id);
        settle();
    }

    private static AlertDialog dialog() {
        // The latest dialog shown; the cast fails if it is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    private BackupState pin(String name) {
        // Reads the database rather than the list and returns the first PIN with exactly that
        // name, or null.
        for (BackupState state : CgApplication.instance.getDatabase().getAllPinEntries(CgApplication.instance.cipherSpec).value) {
            if (state.header.value.equals(name)) return state;
        }
        return null;
    }

    // J1
    @Test
    public void tabsListStoredEntriesSortedWithTitlesAndEmptyText() {
        start();
        assertEquals("PIN codes", main.getSupportActionBar().getTitle().toString());
        assertEquals("Login accounts", tabs().getTabAt(1).getText().toString());
        // The combined tab has no entries yet, so its empty-list text is shown.
        TextView info = main.getSupportFragmentManager().findFragmentByTag("f2").requireView().findViewById(R.id.list_content_info);
        assertEquals(main.getString(R.string.there_are_no_entries), info.getText().toString());

        // Created as beta, then Alpha, but listed Alpha, beta: the list is sorted by name, not by
        // the order of creation.
        create(0, "beta", "1111", null);
        create(0, "Alpha", "2222", null);
        create(1, "mail", "joe", null);
        assertEquals(List.of("Alpha", "beta"), names(0));
        selectTab(2);
        assertEquals("All items", main.getSupportActionBar().getTitle().toString());
        // The combined tab merges both types into one sorted list.
        assertEquals(List.of("Alpha", "beta", "mail"), names(2));

        main = controller.recreate().get();  // turning the phone: the pages are restored, not created
        settle();
        // An entry created after recreation must still reach the restored pages' lists.
        create(0, "gamma", "3333", null);
        assertEquals(List.of("Alpha", "beta", "gamma"), names(0));
        selectTab(2);
        assertEquals(List.of("Alpha", "beta", "gamma", "mail"), names(2));
    }

    @Test
    public void startupTabFollowsTheSetting() {
        AppTestSupport.startLogin().get();
        // Written with commit before the main screen exists, so it is read on startup; "1" selects
        // the login-account tab.
        SettingsFragment.getPreferences().edit().putString("pref_startup_tab_key", "1").commit();
        start();
        assertEquals(1, tabs().getSelectedTabPosition());
        assertEquals("Login accounts", main.getSupportActionBar().getTitle().toString());
    }

    // J2
    @Test
    public void fabOnCombinedTabAsksForTheTypeThenSavesAnAccount() {
        start();
        selectTab(2);
        fab();
        // On the combined tab the FAB first asks which type to create; choosing position 1 leads
        // to the account form, as the user id field below shows.
        ListView types = dialog().getListView();
        types.performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        type(R.id.item_name_edit, "shop");
        type(R.id.user_id_edit, "ann");
        click(R.id.save_btn);
        assertEquals(List.of("shop"), names(2));
        selectTab(1);
        assertEquals(List.of("shop"), names(1));
    }

    @Test
    public void saveRefusesAnEmptyOrUsedName() {
        start();
        create(0, "Bank", "1234", null);
        // An empty name on an account brings the invalid-name warning. Once it is dismissed the
        // form stays open, so a second name can be tried.
        create(1, "", "joe", null);
        assertEquals(main.getString(R.string.info_invalid_name_warn), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // A name already used by a PIN is refused for an account too.
        type(R.id.item_name_edit, "Bank");
        click(R.id.save_btn);
        assertEquals(main.getString(R.string.info_duplicate_name_entry_warn), message());
        // The combined count stays at 1, so neither refused save stored anything.
        assertEquals(1, CgApplication.instance.getDatabase().getAllComboEntries(CgApplication.instance.cipherSpec).value.size());
    }

    // J3
    @Test
    public void detailsEditCopyAndDelete() throws Exception {
        start();
        create(0, "Bank", "1234", null);
        // The counter is kept to show below that the edit raised it.
        long modified = pin("Bank").secondCounter.value;
        list(0).getChildAt(0).performClick();
        settle();
        assertEquals(View.VISIBLE, details().findViewById(R.id.view_mode).getVisibility());
        assertEquals("1234", ((TextView) details().findViewById(R.id.code_text)).getText().toString());

        // Waits 5 ms before the edit so the later counter value can be strictly greater, as
        // asserted below.
        Thread.sleep(5);
        menu(R.id.item_edit);
        type(R.id.code_edit, "9999");
        click(R.id.save_btn);
        assertEquals("9999", pin("Bank").primary.value);
        assertTrue(pin("Bank").secondCounter.value > modified);

        list(0).getChildAt(0).performClick();
        settle();
        // Copy opens a prefilled form; saving it at once stores a second entry with the suffix
        // (copy).
        menu(R.id.item_copy);
        click(R.id.save_btn);
        assertEquals(List.of("Bank", "Bank (copy)"), names(0));

        // Row 0 is Bank, the earlier of the two names in sort order.
        list(0).getChildAt(0).performClick();
        settle();
        menu(R.id.item_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Bank (copy)"), names(0));
        assertNull(pin("Bank"));
    }

    @Test
    public void cancelDuringEditAsksFirst() {
        start();
        create(0, "Bank", "1234", null);
        list(0).getChildAt(0).performClick();
        settle();
        menu(R.id.item_edit);
        type(R.id.code_edit, "9999");
        // Cancelling with an unsaved change asks first: the negative button keeps the edit open,
        // the positive one closes the pane and leaves the stored code unchanged.
        click(R.id.cancel_btn);
        assertEquals(main.getString(R.string.confirm_cancel_edit_item_title), ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, details().getVisibility());
        click(R.id.cancel_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, details().getVisibility());
        assertEquals("1234", pin("Bank").primary.value);
    }

    // J4
    @Test
    public void marksTurnFabIntoDeleteAndBlockTaps() {
        start();
        create(1, "mail", "joe", null);
        create(1, "shop", "ann", null);
        View row = list(1).getChildAt(0);
        row.performLongClick();
        settle();
        // Fetched again after the long press because the list may rebind its rows.
        row = list(1).getChildAt(0);
        // The marked background must be a plain ColorDrawable of myMarkItemColor; the cast fails
        // if the row uses another drawable.
        assertEquals(ContextCompat.getColor(main, R.color.myMarkItemColor), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(main.getString(R.string.fab_delete_marked_items), main.findViewById(R.id.fab).getContentDescription());

        // While any row is marked, a tap opens nothing and only shows a toast.
        list(1).getChildAt(1).performClick();
        settle();
        assertEquals(main.getString(R.string.items_marked_for_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, details().getVisibility());

        fab();
        // Declining the delete clears the marks, which restores the create description on the FAB,
        // and keeps both rows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.fab_create_new_item), main.findViewById(R.id.fab).getContentDescription());
        assertEquals(List.of("mail", "shop"), names(1));

        // Marking only mail and confirming removes just that row.
        list(1).getChildAt(0).performLongClick();
        settle();
        fab();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("shop"), names(1));
    }

    @Test
    public void accountDetailsEditCopyAndDelete() {
        start();
        create(1, "mail", "joe", null);
        list(1).getChildAt(0).performClick();
        settle();
        menu(R.id.item_edit);
        type(R.id.user_id_edit, "ann");
        click(R.id.save_btn);
        list(1).getChildAt(0).performClick();
        settle();
        assertEquals("ann", ((TextView) details().findViewById(R.id.user_id_text)).getText().toString());
        menu(R.id.item_copy);
        click(R.id.save_btn);
        assertEquals(List.of("mail", "mail (copy)"), names(1));
        list(1).getChildAt(0).performClick();
        settle();
        menu(R.id.item_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("mail (copy)"), names(1));
    }

    @Test
    public void markedRowsOfPinAndCombinedListsAreDeleted() {
        start();
        create(0, "Bank", "1234", null);
        create(0, "Car", "5555", null);
        create(1, "mail", "joe", null);
        selectTab(0);
        list(0).getChildAt(0).performLongClick();
        settle();
        // With row 0 marked, the tap on row 1 is refused.
        list(0).getChildAt(1).performClick();
        assertEquals(main.getString(R.string.items_marked_for_delete), ShadowToast.getTextOfLatestToast());
        fab();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Car"), names(0));
        selectTab(2);
        list(2).getChildAt(0).performLongClick();
        list(2).getChildAt(1).performLongClick();
        settle();
        // Both combined rows were marked; the toast is cleared so the check below can only see a
        // toast from this tap.
        ShadowToast.reset();
        list(2).getChildAt(0).performClick();
        assertEquals(main.getString(R.string.items_marked_for_delete), ShadowToast.getTextOfLatestToast());
        fab();
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting from the combined list removes both the remaining PIN and the account, leaving
        // no entry of either type.
        assertEquals(0, CgApplication.instance.getDatabase().getAllComboEntries(CgApplication.instance.cipherSpec).value.size());
        assertEquals(List.of(), names(2));
        assertEquals(main.getString(R.string.fab_create_new_item), main.findViewById(R.id.fab).getContentDescription());
    }

    // J5
    @Test
    public void longPressCopiesAFieldAndLeavingClearsTheClipboard() {
        start();
        // The code is saved with a space on each side, and the clipboard receives it trimmed.
        create(0, "Bank", " 1234 ", null);
        list(0).getChildAt(0).performClick();
        settle();
        details().findViewById(R.id.code_text).performLongClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.clipboard_copy_done), ShadowToast.getTextOfLatestToast());
        // Ending the activity must empty the clipboard so the code does not stay there.
        controller.pause().stop().destroy();
        assertFalse(clipboard.hasPrimaryClip());
    }

    // J6
    @Test
    public void openButtonViewsTheServerAddingHttps() {
        start();
        create(1, "mail", "joe", "mail.example.com");
        list(1).getChildAt(0).performClick();
        settle();
        click(R.id.open_btn_text);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://mail.example.com", view.getDataString());
    }

    // J7
    @Test
    public void searchSuggestsPrefixMatchesFirstAndOpensThePickedEntry() {
        start();
        create(1, "my bank", "joe", null);
        create(0, "Bank", "1234", null);
        create(0, "Car", "5555", null);
        // Makes the window visible and focused, as a shown window would be, before the search
        // field is used.
        main.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true); // as the window manager shows it
        controller.windowFocusChanged(true);
        SearchView search = main.searchView;
        // search_button is SearchView's own icon; clicking it expands the field.
        search.findViewById(platformId("search_button")).performClick();
        // For "ba", Bank starts with the text and is listed before my bank, which only has it at
        // the start of a later word; Car does not match, and "zz" gives an empty list.
        assertEquals(List.of("Bank", "my bank"), suggestions(search, "ba"));
        assertEquals(List.of(), suggestions(search, "zz"));
        ShadowToast.reset();
        // Back collapses the open search field and shows no exit toast.
        main.onBackPressed();
        assertTrue(search.isIconified());
        assertNull(ShadowToast.getLatestToast());

        search.findViewById(platformId("search_button")).performClick();
        suggestions(search, "ba");
        // The drop-down list is read from AutoCompleteTextView's private mPopup field.
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(search.findViewById(platformId("search_src_text")), "mPopup")).getListView();
        list.measure(1000 | View.MeasureSpec.EXACTLY, 1000 | View.MeasureSpec.EXACTLY);
        list.layout(0, 0, 1000, 1000);  // the drop-down's window is not laid out under the host
        // Row 1 is my bank. Picking it starts an intent that is fed back to the activity as a new
        // intent, which selects the accounts tab and opens that entry.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        settle();
        assertEquals(1, tabs().getSelectedTabPosition());
        assertEquals("joe", ((TextView) details().findViewById(R.id.user_id_text)).getText().toString());
    }

    private static int platformId(String name) {
        // Resolves a framework id by name, for example search_src_text, the text field inside
        // SearchView; getIdentifier returns 0 if the name is unknown.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier("android:id/" + name, null, null);
    }

    /** Types the text into the search field and reads the suggestions that its drop-down shows. */
    private static List<String> suggestions(SearchView search, String text) {
        AutoCompleteTextView field = search.findViewById(platformId("search_src_text"));
        field.setText(text);  // the host's filter runs at once
        settle();
        List<String> shown = new ArrayList<>();
        // Rows are read only while the drop-down is showing. Each adapter item is a cursor moved
        // to that row, and its SUGGEST_COLUMN_TEXT_1 column holds the text shown.
        for (int row = 0; field.isPopupShowing() && row < field.getAdapter().getCount(); row++) {
            Cursor c = (Cursor) field.getAdapter().getItem(row);
            shown.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return shown;
    }

    // J8
    @Test
    public void drawerRowsOpenTabsScreensAboutAndExit() {
        start();
        ListView nav = main.findViewById(R.id.nav_list);
        // Drawer rows 0 to 2 select the tab of the same number. Counting down from 2 makes every
        // click change the selection, since tab 0 is already selected at start.
        for (int row = 2; row >= 0; row--) {
            nav.performItemClick(null, row, row);
            settle();
            assertEquals(row, tabs().getSelectedTabPosition());
        }
        // Rows 3 to 7 open these screens in this order; back returns to the tabs after each one.
        String[] screens = {BackupFragment.TAG, RestoreFragment.TAG, PrintJobItemsFragment.tag, SettingsFragment.TAG, ExtrasFragment.TAG};
        for (int row = 3; row <= 7; row++) {
            nav.performItemClick(null, row, row);
            settle();
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(screens[row - 3]).isVisible());
            main.onBackPressed();
            settle();
        }
        assertEquals(View.VISIBLE, tabs().getVisibility());
        nav.performItemClick(null, 8, 8);
        // Row 8 shows the about dialog, recognised by the version text in its title.
        assertTrue(((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString().contains("5.1"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Row 9 asks to exit; confirming finishes with the user-logoff action that the login
        // screen reads.
        nav.performItemClick(null, 9, 9);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals("CG_ACTION_USER_REQUESTED_LOGOFF", shadowOf(main).getResultIntent().getAction());
    }

    // J9
    @Test
    public void backClosesDrawerLeavesDetailsThenTwoPressesLogOff() {
        start();
        create(0, "Bank", "1234", null);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        // The close is animated, so the clock is moved on a second before the scroll step
        // completes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // Robolectric does not draw: let the close animation finish
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        list(0).getChildAt(0).performClick();
        settle();
        menu(R.id.item_edit);
        // Back while editing keeps the details pane open; cancel is then confirmed to leave edit
        // mode.
        main.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, details().getVisibility());
        click(R.id.cancel_btn);
        press(DialogInterface.BUTTON_POSITIVE);
        list(0).getChildAt(0).performClick();
        settle();
        // Back while only viewing closes the pane.
        main.onBackPressed();
        settle();
        assertEquals(View.GONE, details().getVisibility());
        main.onBackPressed();
        // The first back press on the bare list arms the exit. Waiting 2.1 s lets it lapse, so the
        // next press only shows the back-again toast, and one more press straight after finishes
        // with the logoff action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals("CG_ACTION_USER_REQUESTED_LOGOFF", shadowOf(main).getResultIntent().getAction());
    }
}
