/*
 * Main screen of the app: three list pages (PIN codes, login accounts and a combined list) sit in
 * a ViewPager2 with tabs, and a single fragment container holds the detail, settings, backup and
 * cloud screens that replace the tabs while they are on the back stack. showTabs switches between
 * those two modes, and the list pages are reached through the fields of TabPagerAdapter, which are
 * refreshed in onStart from the pager's restored fragments. The many listener callbacks either
 * push a fragment into the container, update the toolbar or floating button, copy text to the
 * clipboard, or end the session. finishWithAction ends the session by returning an action string
 * to the caller through setResult. Inactivity timeouts from the superclass, a closed database and
 * a double back press at the root all end the session through finishWithAction.
 */
package com.zenvaria.codeguard;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;

import javax.crypto.Cipher;

import app.backup.ActionClickListener2;
import app.backup.BackPressHandler;
import app.backup.BackupState;
import app.backup.BackupStatusLiveData;
import app.backup.BackupViewModel;
import app.backup.BiometricAuthManager;
import app.backup.Checkable;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.ClickHandler;
import app.backup.ConstantClickListener;
import app.backup.DataSourceProvider;
import app.backup.EntryDatabase;
import app.backup.GoogleDriveSigner;
import app.backup.IdleTimeoutActivity;
import app.backup.MainMenuItemClickListener;
import app.backup.NavDrawerAdapter;
import app.backup.NavItem;
import app.backup.OneDriveAuthManager;
import app.backup.Prefs;
import app.backup.Result;
import app.backup.ResultCallbackAdapter;
import app.backup.ScanState;
import app.backup.SearchCloseListener;
import app.backup.ServiceProvider;
import app.backup.SignInOptions;
import app.backup.StartupReminderCallback;
import app.backup.SyncItem;
import util.AppUtils;

/**
 * Implements the callback interfaces of every fragment it hosts, so each fragment talks to this
 * one activity. Most callbacks open another screen with a replace transaction into
 * fragment_container, whose back stack entry takes the fragment's tag as its name so that
 * getTopFragment can find it again.
 */
public class CgMainActivity extends IdleTimeoutActivity
        implements PinCodeListFragment.PinCodeListListener,
        PinCodeDetailsFragment.OnPinCodeDetailsFragmentListener,
        LoginAccountDetailsFragment.OnLoginAccountDetailsListener,
        LoginAccountListFragment.LoginAccountListCallbacks,
        ComboListFragment.ComboListListener, BackupFragment.BackupHost, RestoreFragment.RestoreListener,
        ManageBackupFilesFragment.SelectionListener, SyncHandler.ManageFoldersListener,
        SettingsFragment.SettingsListener,
        PasswordChangeFragment.PasswordChangeListener, DeleteAllItemsFragment.DeleteAllItemsListener,
        BiometricConfigFragment.BiometricConfigListener,
        LocalStorageFragment.LocalStorageListener,
        ManageGoogleDriveFragment.GoogleDriveListener, AccountActivity.OneDriveListener,
        PrintJobItemsFragment.PrintItemsListener, ExtrasFragment.ExtrasListener, CommsFragment.CommsHost,
        DataSourceProvider,
        ServiceProvider,
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, BiometricManager.BiometricServicesListener {

    public static final int DEFAULT_INDEX = 0;
    /**
     * onActivityResult treats request code 0 as the result of a Google sign-in.
     */
    public static final int REQUEST_CODE = 0;
    public static final int showMode = DEFAULT_INDEX;

    /**
     * getService returns this helper, and onCreate makes a new one for each activity instance.
     */
    public OneDriveAuthManager oneDriveHelper;
    /**
     * getDataSource returns this signer; onActivityResult hides its callback's loading indicator
     * when sign-in is cancelled or returns no data.
     */
    public GoogleDriveSigner signInController;

    /**
     * Rebuilt from the current intent in onCreate and again in onNewIntent; onNewIntent reads its
     * item to decide which entry to open.
     */
    public ViewIntentHandler intentHandler = null;
    /**
     * Orientation captured when settings are opened in showPreferences. The value -1 means none
     * has been recorded yet, so any real orientation compares as different in shouldRecreate.
     */
    public int initialOrientation = -1;
    /**
     * Set by onConfigurationChanged or shouldRecreate once the orientation differs from
     * initialOrientation while settings are on screen. Only showPreferences clears it.
     */
    public boolean orientationChanged = false;

    /**
     * True for the 2000 ms after the first back press at the root of the back stack. A second
     * press inside that window ends the session, and exitResetRunnable clears the flag afterwards.
     */
    public boolean exitPending;

    /**
     * Holds the last action string passed to finishWithAction; it is kept in addition to the one
     * sent in the result intent.
     */
    public String resultAction;

    /**
     * Toast shown on the first back press at the root. It is cancelled when the second press
     * confirms the exit, so it does not stay on screen after the activity finishes.
     */
    public Toast exitToast;

    /**
     * Bound to the main looper in onCreate; it runs exitResetRunnable, and onDestroy removes that
     * callback.
     */
    public Handler handler2;
    /**
     * Posted with a 2000 ms delay by onBackPressed; when it runs, the double-press exit window is
     * closed.
     */
    public final Runnable exitResetRunnable = new Runnable() {
        @Override
        public void run() {
            exitPending = false;
        }
    };
    public ActionBarDrawerToggle drawerToggle;
    public FloatingActionButton fab;
    /**
     * Last text this activity put on the clipboard. While it is non-empty, clearClipboard wipes
     * the clipboard when the activity is destroyed.
     */
    public String copiedText;
    /**
     * Mirrors the last argument passed to setDrawerEnabled, where true means the drawer is locked
     * closed.
     */
    public boolean drawerLocked;
    /**
     * Stays null until onMenuReady finds a search item with searchable info. While it is null,
     * collapseSearchView does nothing and returns false.
     */
    public SearchView searchView = null;
    /**
     * Night-mode bits of the configuration as last seen by shouldRecreateForTheme, first recorded
     * in onCreate.
     */
    public int currentUiMode = Configuration.UI_MODE_NIGHT_UNDEFINED;
    public TabPagerAdapter pagerAdapter;

    /**
     * Reports a theme restart only for a real change of the system night setting while the app
     * follows it. The new mode is stored even when false is returned, so a change made while a
     * mode is forced is not reported later. Example: stored NIGHT_NO, the system switches to
     * NIGHT_YES and no mode is forced; the method stores NIGHT_YES and returns true. A second call
     * with NIGHT_YES returns false.
     */
    public final boolean shouldRecreateForTheme(int newUiMode) {
        if (newUiMode != currentUiMode) {
            currentUiMode = newUiMode;
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            // Only follow the system theme when neither light (1) nor dark (2) mode is forced
            if ((nightMode != 1 && nightMode != 2)
                    && (newUiMode == Configuration.UI_MODE_NIGHT_NO || newUiMode == Configuration.UI_MODE_NIGHT_YES)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always collapses the view, but returns true only if it was expanded first. That lets
     * onBackPressed use up a back press only when there was a search to close.
     */
    public final boolean collapseSearchView() {
        boolean collapsed = false;
        if (searchView != null) {
            boolean iconified = searchView.isIconified();
            searchView.onActionViewCollapsed();
            if (!iconified) {
                collapsed = true;
            }
        }
        return collapsed;
    }

    /**
     * Called once the menu exists. It connects the search action view to this activity's
     * searchable configuration. A missing search manager, missing searchable info or any exception
     * leaves searchView null, so the rest of the class treats search as absent.
     */
    @Override
    public void onMenuReady(Menu menu) {
        if (menu.findItem(R.id.item_search) != null) {
            SearchView actionView = (SearchView) menu.findItem(R.id.item_search).getActionView();
            if (actionView != null) {
                try {
                    // "search" is the value of Context.SEARCH_SERVICE.
                    SearchManager searchManager = (SearchManager) getSystemService("search");
                    if (searchManager != null) {
                        SearchableInfo searchableInfo = searchManager.getSearchableInfo(
                                new ComponentName(this, CgMainActivity.class));
                        if (searchableInfo != null) {
                            actionView.setSearchableInfo(searchableInfo);
                            actionView.setIconifiedByDefault(true);
                        } else {
                            actionView = null;
                        }
                    } else {
                        actionView = null;
                    }
                } catch (Exception e) {
                    actionView = null;
                }
            }
            // Assigned even when null, so a search view left over from an earlier menu is dropped.
            searchView = actionView;
            if (actionView != null) {
                actionView.setOnCloseListener(new SearchCloseListener(this));
            }
        }

        if (searchView != null) {
            // The platform's inner query field is looked up by resource name. getIdentifier
            // returns 0 when the name is not found, and then no text watcher is attached.
            int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            if (searchTextId != 0) {
                View searchText = searchView.findViewById(searchTextId);
                if (searchText instanceof EditText) {
                    ((EditText) searchText).addTextChangedListener(textWatcher);
                }
            }
        }
    }

    /**
     * Passing true locks the drawer closed and passing false unlocks it. The tab view calls this
     * with false, and the detail screens call it with true.
     */
    public final void setDrawerEnabled(boolean enabled) {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A lock mode from DrawerLayout; LOCKED_CLOSED also stops the user from swiping the drawer
        // open.
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
        drawerLocked = enabled;
        drawer.setDrawerLockMode(lockMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the views are inflated with the chosen
        // theme.
        SettingsFragment.applyCurrentTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        handler2 = new Handler(getMainLooper());
        // Records the starting night bits, so the first check in onResume only reacts to a change
        // made after creation.
        currentUiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        intentHandler = new ViewIntentHandler(this, getIntent());
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        pagerAdapter = new TabPagerAdapter(this);
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 2 keeps every page alive from any position. For example,
        // from page 0 the pages at 1 and 2 are both within reach, so the adapter's fragment fields
        // keep pointing at live lists.
        viewPager.setOffscreenPageLimit(2);

        // The mediator keeps the tab row and the pager in step. Each tab is configured by
        // ResultCallbackAdapter.
        TabLayoutMediator mediator = new TabLayoutMediator(
                tabLayout, viewPager, new ResultCallbackAdapter(this));
        mediator.attach();

        int pagePosition = viewPager.getCurrentItem();
        // Moves the tab indicator to the pager's current page and updates the selected tab as
        // well.
        tabLayout.setScrollPosition(pagePosition, 0.0F, true, true);

        // In the multi-pane layout, selecting or reselecting a tab clears any detail panes from
        // the back stack and restores the tab chrome. Leaving a tab scrolls that list back to the
        // top.
        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (isMultiPane()) {
                    setDrawerEnabled(false);
                    setFabVisible(true);
                    popAllFragments();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (isMultiPane()) {
                    setDrawerEnabled(false);
                    setFabVisible(true);
                    popAllFragments();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Only the three known tab positions have a list to scroll, and a list whose
                // fragment has not been created yet is skipped.
                switch (position) {
                    case TabPagerAdapter.IDX_PIN_CODE_LIST:
                        if (pagerAdapter.pinCodeFragment != null) {
                            pagerAdapter.pinCodeFragment.scrollToTop();
                        }
                        break;
                    case TabPagerAdapter.IDX_LOGIN_ACCOUNT_LIST:
                        if (pagerAdapter.loginAccountFragment != null) {
                            pagerAdapter.loginAccountFragment.scrollToTop();
                        }
                        break;
                    case TabPagerAdapter.IDX_COMBO_LIST:
                        if (pagerAdapter.comboFragment != null) {
                            pagerAdapter.comboFragment.scrollToTop();
                        }
                        break;
                }
            }
        };

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        fab = findViewById(R.id.fab);
        // Puts the floating button in its "create new item" look as the starting state.
        onDataChanged();
        fab.requestLayout();
        // Applies the end margin that matches the current list layout setting.
        updateFabMargin();

        View.OnClickListener fabClickListener = new ClickHandler(this, 4);
        fab.setOnClickListener(fabClickListener);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawerLayout.addDrawerListener(drawerToggle);

        setSupportActionBar(toolbar);
        // ActionBarDrawerToggle uses this listener for navigation clicks when its drawer indicator
        // is turned off.
        drawerToggle.setToolbarNavigationClickListener(ConstantClickListener.INSTANCE);
        // The toolbar's navigation button is handled by ActionClickListener2 instead of the
        // toggle's default handler.
        toolbar.setNavigationOnClickListener(new ActionClickListener2(this, 1));

        // Bring the drawer indicator in line with the current drawer state
        drawerToggle.syncState();

        TextView tv = (TextView) findViewById(R.id.version_name);
        tv.setText("5.1");

        ListView drawerNavList = (ListView) findViewById(R.id.nav_list);

        drawerNavList.setOnItemClickListener(new MainMenuItemClickListener(this));

        // Drawer entries in display order with ids 0 to 9. Entry 2 carries both the PIN and login
        // icons, and entry 7 passes -1 for both icon slots.
        java.util.ArrayList<NavItem> items = new java.util.ArrayList<NavItem>();
        items.add(new NavItem(0, R.drawable.ic_pin_code, -1, getString(R.string.nav_pin_code_list)));
        items.add(new NavItem(1, R.drawable.ic_login_account, -1, getString(R.string.nav_login_account_list)));
        items.add(new NavItem(2, R.drawable.ic_pin_code, R.drawable.ic_login_account, getString(R.string.nav_combo_list)));
        items.add(new NavItem(3, R.drawable.ic_backup, -1, getString(R.string.nav_backup)));
        items.add(new NavItem(4, R.drawable.ic_restore, -1, getString(R.string.nav_restore)));
        items.add(new NavItem(5, R.drawable.ic_print, -1, getString(R.string.nav_print_items)));
        items.add(new NavItem(6, R.drawable.ic_settings, -1, getString(R.string.nav_settings)));
        items.add(new NavItem(7, -1, -1, getString(R.string.nav_extras)));
        items.add(new NavItem(8, R.drawable.ic_info, -1, getString(R.string.nav_about)));
        items.add(new NavItem(9, R.drawable.ic_exit, -1, getString(R.string.nav_exit)));

        NavDrawerAdapter adapter = new NavDrawerAdapter(this, R.layout.nav_drawer_item, items);
        drawerNavList.setAdapter(adapter);

        Context appContext = CgApplication.getAppContext();
        SharedPreferences prefs = SettingsFragment.getPreferences();
        // The stored startup-tab preference is mapped by findStartupTab and parsed as an integer;
        // a result that is not numeric makes parseInt throw. showTabs ignores values outside 0 to
        // 2 and leaves the pager where it is.
        int startupTabIndex = Integer.parseInt(SettingsFragment.findStartupTab(appContext, prefs.getString(
                appContext.getString(R.string.pref_startup_tab_key),
                appContext.getString(R.string.pref_startup_tab_default_value))));

        showTabs(true, startupTabIndex);

        // Both cloud helpers are created for each activity instance and handed out through
        // getDataSource and getService.
        signInController = new GoogleDriveSigner(this, 0);
        oneDriveHelper = new OneDriveAuthManager(this);

        BackupViewModel backupViewModel = new ViewModelProvider(this).get(BackupViewModel.class);
        BackupStatusLiveData backupTimeLD = new BackupStatusLiveData();
        // The task loads backup status into the live data in the background.
        new BackupStatusLiveData.LoadBackupInfoTask(backupTimeLD).execute();
        // The observer is bound to this activity's lifecycle, so StartupReminderCallback only
        // receives the loaded status while the activity is active.
        backupTimeLD.observe(this, new StartupReminderCallback(this));

        collapseSearchView();
    }

    /**
     * Clears the clipboard only when this activity has copied non-empty text. copiedText is reset
     * first, so a second call does nothing. API 28 and newer use clearPrimaryClip, and older
     * versions replace the clip with an empty plain-text clip. Exceptions are ignored so that
     * onDestroy always reaches super.onDestroy.
     */
    private void clearClipboard() {
        if (copiedText != null && !copiedText.isEmpty()) {
            // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
            ClipboardManager cm = (ClipboardManager) getSystemService("clipboard");
            if (cm != null) {
                copiedText = "";
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        cm.clearPrimaryClip();
                    } else {
                        cm.setPrimaryClip(ClipData.newPlainText("", ""));
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * The clipboard is cleared before teardown. Removing the pending reset stops exitResetRunnable
     * from running on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        clearClipboard();

        super.onDestroy();

        if (handler2 != null) {
            handler2.removeCallbacks(exitResetRunnable);
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent. The referenced item's total picks
     * the kind: 1 opens the PIN tab, 2 opens the account tab, and any other value is ignored. Its
     * startTime is used as the item key. Example: total 2 and startTime 42 select tab 1 and run
     * the account query with itemID "42".
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        intentHandler = new ViewIntentHandler(this, getIntent());

        ScanState selected = intentHandler.item;

        if (selected != null) {
            int tabIndex;
            // Only totals of exactly 1 and 2 map to a tab. Everything else gives -1, and nothing
            // opens.
            if (selected.total == 1L) {
                tabIndex = 0;
            } else if (selected.total == 2L) {
                tabIndex = 1;
            } else {
                tabIndex = -1;
            }

            if (tabIndex != -1) {
                showTabs(true, tabIndex);

                switch (tabIndex) {
                    case 0: {
                        BackupState item = null;
                        CgApplication app = CgApplication.instance;
                        CipherSpec cipherSpec = app.cipherSpec;
                        ScanState reference = intentHandler.item;

                        if (reference != null && reference.total == 1L) {
                            EntryDatabase db = app.getDatabase();
                            long itemKey = intentHandler.item.startTime;
                            Result<BackupState> result;
                            try {
                                db.ensureDatabaseOpen("getPinEntryByItemKey");
                                // Joins item and pin for the one key. An entry is read only when
                                // exactly one row comes back, so zero or several rows leave the
                                // entry null and no details open. Any exception becomes a failed
                                // Result, which also leaves item null.
                                Cursor cursor = db.database.rawQuery("SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType, pin.itemID AS recPinItemFk, pin.code AS recPinCode, pin.note AS recPinNote FROM item INNER JOIN pin ON (item.itemID = pin.itemID) WHERE (item.itemID = ? )",
                                        new String[]{String.valueOf(itemKey)});
                                BackupState entry = cursor.getCount() == 1 && cursor.moveToFirst()
                                        ? db.readPinEntry(cipherSpec, cursor) : null;
                                cursor.close();
                                result = new Result<>(entry);
                            } catch (SQLException e) {
                                result = new Result<>(e);
                            } catch (Exception e) {
                                result = new Result<>(e);
                            }
                            if (result.success) {
                                item = result.value;
                            }
                        }

                        if (item != null) {
                            PinCodeListFragment listFragment = pagerAdapter.pinCodeFragment;

                            // Details open only when the PIN list fragment exists. In multi-pane
                            // mode the list first scrolls to the entry. A negative position means
                            // the entry is not in the list yet, so it is kept as pendingEntry for
                            // the list to use later.
                            if (listFragment != null) {
                                if (isMultiPane()) {
                                    PinCodeListFragment frag = pagerAdapter.pinCodeFragment;

                                    int position = frag != null ? frag.scrollToEntry(item) : -1;

                                    if (position < 0) {
                                        listFragment.pendingEntry = item;
                                    }
                                }
                                showPinCodeDetails(false, item.startTime, item.endTime);
                            }
                        }
                        break;
                    }
                    case 1: {
                        SyncItem item = null;
                        CgApplication app = CgApplication.instance;
                        CipherSpec cipherSpec = app.cipherSpec;
                        ScanState reference = intentHandler.item;

                        if (reference != null && reference.total == 2L) {
                            EntryDatabase db = app.getDatabase();
                            long itemKey = intentHandler.item.startTime;
                            Result<SyncItem> result;
                            try {
                                db.ensureDatabaseOpen("getAccountEntryByItemKey");
                                // Same lookup as the PIN case, run against the account table. A
                                // single matching row becomes a SyncItem, and anything else leaves
                                // it null.
                                Cursor cursor = db.database.rawQuery("SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType, account.itemID AS recAccountItemFk, account.userID AS recAccountUserID, account.password AS recAccountPassword, account.domain AS recAccountDomain, account.server AS recAccountServer, account.note AS recAccountNote FROM item INNER JOIN account ON (item.itemID = account.itemID) WHERE (item.itemID = ? )",
                                        new String[]{String.valueOf(itemKey)});
                                SyncItem entry = cursor.getCount() == 1 && cursor.moveToFirst()
                                        ? db.readAccount(cipherSpec, cursor) : null;
                                cursor.close();
                                result = new Result<>(entry);
                            } catch (SQLException e) {
                                result = new Result<>(e);
                            } catch (Exception e) {
                                result = new Result<>(e);
                            }
                            if (result.success) {
                                item = result.value;
                            }
                        }

                        if (item != null) {
                            LoginAccountListFragment listFragment = pagerAdapter.loginAccountFragment;

                            // Mirrors the PIN case. If the account is not yet in the list, it is
                            // stored as selectedItem for the list to use, and the details then
                            // open through showLoginAccountDetails.
                            if (listFragment != null) {
                                if (isMultiPane()) {
                                    LoginAccountListFragment frag = pagerAdapter.loginAccountFragment;

                                    int position = frag != null ? frag.scrollToAccount(item) : -1;

                                    if (position < 0) {
                                        listFragment.selectedItem = item;
                                    }
                                }
                                showLoginAccountDetails(false, item.startTime, item.endTime);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is offered to the drawer toggle. All other items, and a home press
        // the toggle does not consume, go to the superclass.
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The order matters. A closed database is checked before a pending logoff. While
        // sessionState.uploading is set, a closed session is tolerated and nothing happens. The
        // theme check runs only when neither logoff path applies.
        if (!CgApplication.instance.getDatabase().isDatabaseOpen()) {
            if (!CgApplication.sessionState.uploading) {
                String errorMsg = getString(R.string.logged_out_due_to_database_closed);
                finishWithAction(RESULT_OK, "CG_ACTION_DB_CLOSED_AUTO_LOGOFF");
            }
        } else if (CgApplication.sessionState.logoffPending) {
            finishWithAction(RESULT_OK, "CG_ACTION_PAUSED_AUTO_LOGOFF");
        } else {
            // Compares the current night bits with the last ones seen. When they changed while the
            // app follows the system, the activity finishes with the theme-restart action.
            if (shouldRecreateForTheme(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
                restartForThemeChange();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFinishing();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pages that the fragment manager restored (tags f0 to f2) are not created again by the
        // adapter; from here on they have their views.
        FragmentManager fm = getSupportFragmentManager();
        // FragmentStateAdapter tags each page "f" plus its item id, which here is the position.
        // Every field is overwritten, so a page that is not attached yet reads as null until
        // createFragment sets it.
        pagerAdapter.pinCodeFragment = (PinCodeListFragment) fm.findFragmentByTag("f" + TabPagerAdapter.IDX_PIN_CODE_LIST);
        pagerAdapter.loginAccountFragment = (LoginAccountListFragment) fm.findFragmentByTag("f" + TabPagerAdapter.IDX_LOGIN_ACCOUNT_LIST);
        pagerAdapter.comboFragment = (ComboListFragment) fm.findFragmentByTag("f" + TabPagerAdapter.IDX_COMBO_LIST);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The back stack count is read once, and one pop is queued per entry. popBackStack is
     * asynchronous, so the stack is only empty after the queued operations run.
     */
    public final void popAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();

        for (int i = 0; i < count; i++) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Pops the settings screen only when it is the top back stack entry. Any exception from the
     * pop is swallowed.
     */
    @Override
    public void onThemeChanged() {
        try {
            if (getTopFragment() instanceof SettingsFragment) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.popBackStack();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Hides the tabs and replaces the container's content. The tag and the back stack name are
     * passed separately; getTopFragment finds the fragment only when the two are equal.
     */
    public final void showFragment(Fragment fragment, String tag, String backStackName) {
        showTabs(false, -1);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(backStackName);
        fragmentTransaction.commit();
    }

    /**
     * Each step that handles the press stops the chain, in this order: close the drawer, collapse
     * the search view, let the top fragment block or handle the press, pop the back stack, and
     * finally use the double-press exit.
     */
    @Override
    public void onBackPressed() {
        if (closeDrawer()) {
            return;
        }

        if (collapseSearchView()) {
            return;
        }

        boolean handledByFragment = false;
        Fragment fragment = getCurrentNavigableFragment();

        // getCurrentNavigableFragment only returns BackPressHandler fragments, so this readiness
        // check blocks the press only for fragments that implement both interfaces.
        if (fragment instanceof Checkable && !((Checkable) fragment).isReady()) {
            handledByFragment = true;
        } else {
            fragment = getCurrentNavigableFragment();
            if (fragment instanceof BackPressHandler) {
                BackPressHandler fragmentInterface = (BackPressHandler) fragment;
                handledByFragment = fragmentInterface.onBackPressed();
            }
        }

        if (handledByFragment) {
            return;
        }

        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

        // With exactly one entry left, the tabs are shown again before the pop, so they reappear
        // as the last full-screen fragment closes. Larger counts just pop one level.
        if (backStackCount > 0) {
            if (backStackCount == 1) {
                showTabs(true, -1);
            }
            super.onBackPressed();
        } else {
            // At the root, the first press arms exitPending, shows a toast and schedules the reset
            // after 2000 ms. A second press inside that window cancels the toast and ends the
            // session as a user logoff.
            if (exitPending) {
                if (exitToast != null) {
                    exitToast.cancel();
                }
                finishWithAction(RESULT_OK, "CG_ACTION_USER_REQUESTED_LOGOFF");
            } else {
                exitPending = true;
                exitToast = AppUtils.showShortToast(this, getString(R.string.back_again_to_exit));
                handler2.postDelayed(exitResetRunnable, 2000L);
            }
        }
    }

    /**
     * A theme change takes priority and restarts the activity. Otherwise the orientation is
     * checked against the baseline from showPreferences, but only while a SettingsFragment is
     * present and something else is on top of the back stack, and only while the flag is not
     * already set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        String tag2 = SettingsFragment.TAG;
        if (shouldRecreateForTheme(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            restartForThemeChange();
        } else if (!orientationChanged) {
            if (getSupportFragmentManager().findFragmentByTag(tag2) != null) {
                FragmentManager fm = getSupportFragmentManager();
                int backStackCount = fm.getBackStackEntryCount();
                String lastTag = null;
                if (backStackCount > 0) {
                    FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(backStackCount - 1);
                    lastTag = entry.getName();
                }
                // When settings itself is the top entry, the check is skipped.
                boolean ignore = lastTag != null && lastTag.equals(tag2);
                if (!ignore) {
                    if (newConfig.orientation != initialOrientation) {
                        orientationChanged = true;
                    }
                }
            }
        }
    }

    /**
     * The back stack is cleared before finishing, so no detail or settings fragments stay on the
     * stack of the finishing activity.
     */
    @Override
    public void restartForThemeChange() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popAllFragments();
        }
        finishWithAction(RESULT_OK, "CG_ACTION_CHANGE_THEME_RESTART_MAIN_ACTIVITY");
    }

    /**
     * Finds the fragment whose tag equals the name of the newest back stack entry. Transactions in
     * this class use the same string for both, except showFragment, which takes them separately.
     * An empty stack or an unnamed entry gives null.
     */
    public final Fragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        int backStackCount = fm.getBackStackEntryCount();
        if (backStackCount > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(backStackCount - 1);
            String name = entry.getName();
            if (name != null) {
                return fm.findFragmentByTag(name);
            }
        }
        return null;
    }

    /**
     * Returns whether a start drawer was open and has been closed. Both onBackPressed and
     * onResumeSettings use the result to decide whether the action was consumed.
     */
    public final boolean closeDrawer() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return true;
        }

        return false;
    }

    /**
     * Prepares for a new detail pane: the drawer is locked closed, the floating button is hidden,
     * and every earlier detail or settings entry is popped.
     */
    public final void hideDetailsPanes() {
        setDrawerEnabled(true);
        setFabVisible(false);
        popAllFragments();
    }

    /**
     * Narrows the top fragment to one that can take part in back handling. Any other fragment
     * gives null.
     */
    public final Fragment getCurrentNavigableFragment() {
        Fragment fragment = getTopFragment();
        return (fragment != null) && (fragment instanceof BackPressHandler) ? fragment : null;
    }

    /**
     * Passing true restores the tab view: the drawer is unlocked, the floating button is shown,
     * and the container is hidden. It selects the given tab only when the index is in 0 to 2, so
     * -1 keeps the current page. Every existing list then reloads its data. Passing false reverses
     * the visibility for full-screen fragments.
     */
    public final void showTabs(boolean visible, int currentPosition) {
        TabLayout tabs = findViewById(R.id.tab_layout);
        ViewPager2 pager = findViewById(R.id.view_pager);
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);

        if (visible) {
            setDrawerEnabled(false);
            setFabVisible(true);
            tabs.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);

            if (currentPosition >= 0 && currentPosition < TabPagerAdapter.TAB_COUNT) {
                TabLayout.Tab tab = tabs.getTabAt(currentPosition);
                if (tab != null) {
                    tab.select();
                }
            }

            if (pagerAdapter != null) {
                if (pagerAdapter.pinCodeFragment != null) pagerAdapter.pinCodeFragment.loadEntries();
                if (pagerAdapter.loginAccountFragment != null) pagerAdapter.loginAccountFragment.refreshOnResume();
                if (pagerAdapter.comboFragment != null) pagerAdapter.comboFragment.loadCombos();
            }
        } else {
            setDrawerEnabled(true);
            setFabVisible(false);
            tabs.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            fragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A successful result with data hands the sign-in task to the success and failure
            // listeners. Any other outcome only hides the signer's loading indicator, if it has a
            // callback.
            case 0: {
                if (resultCode == RESULT_OK && data != null) {
                    Task<GoogleSignInAccount> signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                    signInTask.addOnSuccessListener(new Prefs(this, 3));
                    signInTask.addOnFailureListener(new StartupReminderCallback(this));
                } else {
                    if (signInController != null && signInController.callback != null) {
                        signInController.callback.hideLoading();
                    }
                }
                break;
            }
        }
    }

    /**
     * FloatingActionButton.show and hide animate the change. isSelectionMode reads the visibility
     * this leaves behind.
     */
    public final void setFabVisible(boolean visible) {
        final FloatingActionButton fab = findViewById(R.id.fab);

        if (visible) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * Handles results from the PIN details screen. When the flag is true, the combined list is
     * updated; otherwise the PIN list is. A changed or new item is stored as the pending one so
     * the list can select it after refreshing. An unchanged edit only refreshes the list. A cancel
     * in single-pane mode scrolls back to the item.
     */
    @Override
    public void onResult(boolean isDualPane, int result_code, String action, final BackupState resultItem, boolean isUnchanged) {
        if (action.equals("CG_ACTION_CREATE_NEW_PIN_CODE_ITEM")) {
            if (result_code == RESULT_OK) {
                if (isDualPane) {
                    ComboListFragment frag = pagerAdapter.comboFragment;
                    if (frag != null) {
                        frag.pendingCombo = resultItem;
                        // removeCombo gets 1L from the PIN callbacks and 2L from the account ones,
                        // the same values the queries in onNewIntent write as recType.
                        frag.removeCombo(1L);
                    }
                } else {
                    PinCodeListFragment frag = pagerAdapter.pinCodeFragment;
                    if (frag != null) {
                        frag.pendingEntry = resultItem;
                        frag.resetFilter();
                    }
                }
            }
        } else if (action.equals("CG_ACTION_EDIT_EXISTING_PIN_CODE_ITEM")) {
            if (result_code == RESULT_OK) {
                if (isDualPane) {
                    if (isUnchanged) {
                        ComboListFragment frag = pagerAdapter.comboFragment;
                        if (frag != null) {
                            frag.removeCombo(1L);
                        }
                    } else {
                        ComboListFragment frag = pagerAdapter.comboFragment;
                        if (frag != null) {
                            frag.pendingCombo = resultItem;
                            frag.removeCombo(1L);
                        }
                    }
                } else {
                    if (isUnchanged) {
                        PinCodeListFragment frag = pagerAdapter.pinCodeFragment;
                        if (frag != null) {
                            frag.resetFilter();
                        }
                    } else {
                        PinCodeListFragment frag = pagerAdapter.pinCodeFragment;
                        if (frag != null) {
                            frag.pendingEntry = resultItem;
                            frag.resetFilter();
                        }
                    }
                }
            } else if (result_code == RESULT_CANCELED) {
                if (!isDualPane && resultItem != null) {
                    PinCodeListFragment frag = pagerAdapter.pinCodeFragment;
                    if (frag != null) {
                        frag.scrollToEntry(resultItem);
                    }
                }
            }
        }
        // Every result path ends by closing the details screen through the normal back handling,
        // including its drawer, search and fragment checks.
        onBackPressed();
    }

    /**
     * Account counterpart of onResult. It updates the combined list or the account list, uses
     * selectedItem as the item to reselect, and reloads the accounts.
     */
    @Override
    public void onDetailsResult(boolean isDualPane, int result_code, String action, final SyncItem resultItem, boolean isUnchanged) {
        if (action.equals("CG_ACTION_CREATE_NEW_LOGIN_ACCOUNT_ITEM")) {
            if (result_code == RESULT_OK) {
                if (isDualPane) {
                    ComboListFragment frag = pagerAdapter.comboFragment;
                    if (frag != null) {
                        frag.pendingCombo = resultItem;
                        frag.removeCombo(2L);
                    }
                } else {
                    LoginAccountListFragment frag = pagerAdapter.loginAccountFragment;
                    if (frag != null) {
                        frag.selectedItem = resultItem;
                        frag.reloadAccounts();
                    }
                }
            }
        } else if (action.equals("CG_ACTION_EDIT_EXISTING_LOGIN_ACCOUNT_ITEM")) {
            if (result_code == RESULT_OK) {
                if (isDualPane) {
                    if (isUnchanged) {
                        ComboListFragment frag = pagerAdapter.comboFragment;
                        if (frag != null) {
                            frag.removeCombo(2L);
                        }
                    } else {
                        ComboListFragment frag = pagerAdapter.comboFragment;
                        if (frag != null) {
                            frag.pendingCombo = resultItem;
                            frag.removeCombo(2L);
                        }
                    }
                } else {
                    if (isUnchanged) {
                        LoginAccountListFragment frag = pagerAdapter.loginAccountFragment;
                        if (frag != null) {
                            frag.reloadAccounts();
                        }
                    } else {
                        LoginAccountListFragment frag = pagerAdapter.loginAccountFragment;
                        if (frag != null) {
                            frag.selectedItem = resultItem;
                            frag.reloadAccounts();
                        }
                    }
                }
            } else if (result_code == RESULT_CANCELED) {
                if (!isDualPane && resultItem != null) {
                    LoginAccountListFragment frag = pagerAdapter.loginAccountFragment;
                    if (frag != null) {
                        frag.scrollToAccount(resultItem);
                    }
                }
            }
        }
        onBackPressed();
    }

    /**
     * On API 23 and newer, biometric login is turned off, and the key stored under "CG_AUTH_KEY"
     * is removed when the key store loads and holds that alias. A key store that fails to load is
     * skipped. Settings are then reset, and the activity finishes with the delete-database action.
     */
    @Override
    public void onDeleteCancelled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyStore ks = null;
            CipherConfig.create(3, null, null);
            BiometricAuthManager.setFingerprintEnabled(false);
            try {
                KeyStore instance = KeyStore.getInstance(KeyStoreVersion.of(2).type);
                instance.load(null);
                ks = instance;
            } catch (Exception e) {
                // Do nothing
            }
            try {
                if (ks != null
                        && ks.containsAlias("CG_AUTH_KEY")) {
                    ks.deleteEntry("CG_AUTH_KEY");
                }
            } catch (KeyStoreException e) {
                // Do nothing
            }
        }
        SettingsFragment.resetToDefaults(true);
        finishWithAction(RESULT_OK, "CG_ACTION_DELETE_DATABASE_AND_LOGOFF");
    }

    /**
     * True shows the home button with a back arrow as its up indicator, and false hides the home
     * button. In both cases the title comes from the string resource and the action bar is shown.
     */
    @Override
    public void setToolbarTitle(int titleId, boolean isDeleted) {
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            if (isDeleted) {
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeAsUpIndicator(R.drawable.ic_action_arrow_back_white);
            } else {
                ab.setDisplayShowHomeEnabled(false);
                ab.setDisplayHomeAsUpEnabled(false);
            }
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(getString(titleId));
            ab.show();
        }
    }

    /**
     * Several listener interfaces ask for the same title update, and these overrides forward to
     * setToolbarTitle.
     */
    @Override
    public void setSectionTitle(int titleId, boolean isDeleted) {
        setToolbarTitle(titleId, isDeleted);
    }

    @Override
    public void updateTitle(int titleId, boolean isDeleted) {
        setToolbarTitle(titleId, isDeleted);
    }

    @Override
    public void onSelectionChanged(int titleId, boolean isDeleted) {
        setToolbarTitle(titleId, isDeleted);
    }

    /**
     * Uses the given drawable as the up indicator and hides the separate home icon. The title is
     * prefixed with three spaces.
     */
    @Override
    public void setToolbarTitle(int resId, int drawableId) {
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(drawableId);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle("   " + getString(resId));
        }
    }

    @Override
    public void setTitle(int resId, int drawableId) {
        setToolbarTitle(resId, drawableId);
    }

    /**
     * The four EditText hooks for the hosted fragments all route the field to the superclass's
     * watchText.
     */
    @Override
    public void bindEditText(EditText editText) {
        watchText(editText);
    }

    @Override
    public void attachCopyListener(EditText editText) {
        watchText(editText);
    }

    @Override
    public void bindPasswordField(EditText editText) {
        watchText(editText);
    }

    @Override
    public void configurePortField(EditText editText) {
        watchText(editText);
    }

    /**
     * The action string travels in the result intent, so the caller learns why the session ended.
     * Every caller in this class passes RESULT_OK.
     */
    public void finishWithAction(int resultCode, String action) {
        resultAction = action;
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * The timer is cancelled first so it cannot fire again. While background work is pending, the
     * session stays open, a toast is shown and the timer restarts with the same timeoutMillis.
     * When the activity is paused, logoffPending is set so onResume ends the session later.
     * Otherwise the flag is cleared and the session ends now.
     */
    @Override
    public void onTimeout() {
        cancelTimeout();
        if (!CgApplication.sessionState.hasPendingWork()) {
            if (!paused) {
                if (CgApplication.sessionState.logoffPending) {
                    CgApplication.sessionState.logoffPending = false;
                }
                finishWithAction(RESULT_OK, "CG_ACTION_AUTO_LOGOFF");
            } else {
                CgApplication.sessionState.logoffPending = true;
            }
        } else {
            AppUtils.showToast(this, getString(R.string.not_logged_out_due_to_background_job_active), Toast.LENGTH_SHORT);
            scheduleTimeout(timeoutMillis);
        }
    }

    /**
     * A timeout of 0 turns the timer off; any other value restarts it with the new length.
     */
    @Override
    public void onInactivityTimeoutChanged(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        if (timeoutMillis == 0L) {
            cancelTimeout();
        } else {
            scheduleTimeout(timeoutMillis);
        }
    }

    @Override
    public GoogleDriveSigner getDataSource() {
        return signInController;
    }

    /**
     * Opens the comms screen with empty arguments. Unlike showFragment, this does not call
     * showTabs, so the tab views keep their current visibility.
     */
    @Override
    public void onConnectToWsRequested() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment frag = new CommsFragment();
        frag.setArguments(new Bundle());

        fragmentTransaction.replace(R.id.fragment_container, frag, CommsFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(CommsFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void onManageBackupsClicked() {
        // Opens the backup file manager with no folder id or name. onBackRequested opens the same
        // screen the same way.
        SignInOptions options = new SignInOptions(true, true, true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ManageBackupFilesFragment frag = ManageBackupFilesFragment.newInstance(options, null, null);

        fragmentTransaction.replace(R.id.fragment_container, frag, ManageBackupFilesFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(ManageBackupFilesFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void showFolderDialog(SignInOptions options, String folderId, String folderName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ManageBackupFilesFragment frag = ManageBackupFilesFragment.newInstance(options, folderId, folderName);

        fragmentTransaction.replace(R.id.fragment_container, frag, ManageBackupFilesFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(ManageBackupFilesFragment.TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void openManageFolders(SyncHandler.DriveType mode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment frag = new SyncHandler();
        Bundle args = new Bundle();
        // The first DriveType constant is sent as mode 0, and any other constant as 1.
        args.putInt("arg_mode", mode.ordinal() != 0 ? 1 : 0);
        frag.setArguments(args);

        fragmentTransaction.replace(R.id.fragment_container, frag, SyncHandler.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(SyncHandler.TAG);
        fragmentTransaction.commit();
    }

    /**
     * In multi-pane mode, earlier panes are cleared and the details go into the login list's or
     * the combined list's details container. Otherwise the tabs are hidden and the full-screen
     * container is used. The factory gets the activity and the container id; its return value is
     * not used here.
     */
    public final void showNewLoginAccountDetails(boolean isCombo) {
        int containerId = R.id.fragment_container;
        if (isMultiPane()) {
            hideDetailsPanes();
            containerId = isCombo ? R.id.combo_list_details_container : R.id.login_account_list_details_container;
        } else {
            showTabs(false, -1);
        }
        LoginAccountDetailsFragment.newCreateInstance(isCombo, this, containerId, true);
    }

    /**
     * Same container choice as for new accounts, using the PIN list's details container for a
     * non-combo item.
     */
    public final void showNewPinCodeDetails(boolean isCombo) {
        int containerId = R.id.fragment_container;
        if (isMultiPane()) {
            hideDetailsPanes();
            containerId = isCombo ? R.id.combo_list_details_container : R.id.pin_code_list_details_container;
        } else {
            showTabs(false, -1);
        }
        PinCodeDetailsFragment.newCreateInstance(isCombo, this, containerId, true);
    }

    /**
     * Opens an existing PIN item for editing. The two long values are passed on to the edit
     * factory unchanged, in the same container choice as for new items.
     */
    public final void showPinCodeDetails(boolean isCombo, long activeRange, long selectedItem) {
        int containerId = R.id.fragment_container;
        if (isMultiPane()) {
            hideDetailsPanes();
            containerId = isCombo ? R.id.combo_list_details_container : R.id.pin_code_list_details_container;
        } else {
            showTabs(false, -1);
        }
        PinCodeDetailsFragment.newEditInstance(isCombo, this, containerId, activeRange, selectedItem, true);
    }

    /**
     * Account counterpart of showPinCodeDetails: the same container choice, with the two values
     * passed to the account edit factory.
     */
    public final void showLoginAccountDetails(boolean isCombo, long activeRange, long selectedItem) {
        int containerId = R.id.fragment_container;
        if (isMultiPane()) {
            hideDetailsPanes();
            containerId = isCombo ? R.id.combo_list_details_container : R.id.login_account_list_details_container;
        } else {
            showTabs(false, -1);
        }
        LoginAccountDetailsFragment.newEditInstance(isCombo, this, containerId, activeRange, selectedItem, true);

    }

    public final void showPreferences() {
        // The orientation baseline is recorded and the change flag reset before settings opens, so
        // onConfigurationChanged and shouldRecreate measure against this moment.
        initialOrientation = getResources().getConfiguration().orientation;
        orientationChanged = false;
        showTabs(false, -1);

        SettingsFragment frag = new SettingsFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.replace(R.id.fragment_container, frag, SettingsFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(SettingsFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * Pops a settings screen on top, then pushes a fresh one, so a second copy is not stacked.
     */
    @Override
    public void onRecreateRequired() {
        onThemeChanged();
        showPreferences();
    }

    /**
     * The combined list opens PIN details in its combo container, while onComboMerged opens
     * account details there.
     */
    @Override
    public void onComboSplit(long ranges, long detailedPosition) {
        showPinCodeDetails(true, ranges, detailedPosition);
    }

    @Override
    public void onComboMerged(long activeRange, long selectedPosition) {
        showLoginAccountDetails(true, activeRange, selectedPosition);
    }

    /**
     * onRangeChanged goes to the account list's details, and onRangeChanged2 goes to the PIN
     * list's details.
     */
    @Override
    public void onRangeChanged(long activeRange, long selectedPosition) {
        showLoginAccountDetails(false, activeRange, selectedPosition);
    }

    @Override
    public void onRangeChanged2(long activeRange, long selectedPosition) {
        showPinCodeDetails(false, activeRange, selectedPosition);
    }

    @Override
    public void onCopyLongPress(TextView tv) {
        copyFieldToClipboard(tv);
    }

    /**
     * The field's text is trimmed and labelled with the app name. An empty result copies nothing
     * and shows no toast. A successful copy is recorded in copiedText so onDestroy can clear it.
     */
    @Override
    public void copyFieldToClipboard(TextView tv) {
        ClipboardManager cm = (ClipboardManager) getSystemService("clipboard");
        if (cm != null) {
            copiedText = tv.getText().toString().trim();

            if (!copiedText.isEmpty()) {
                ClipData clip = ClipData.newPlainText(getText(R.string.app_name), copiedText);
                cm.setPrimaryClip(clip);

                String successMsg = getString(R.string.clipboard_copy_done);
                AppUtils.showToast(CgMainActivity.this, successMsg, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public boolean onResumeSettings() {
        return closeDrawer();
    }

    /**
     * True while the floating button is visible, which showTabs ties to the tab view.
     */
    @Override
    public boolean isSelectionMode() {
        return fab.getVisibility() == View.VISIBLE;
    }

    /**
     * Biometric outcomes are forwarded only on API 23 and newer, and only when a
     * BiometricConfigFragment is the top back stack entry. In every other case they are dropped.
     */
    @Override
    public void onAuthSucceeded(Cipher cipher) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricConfigFragment frag = getBiometricFragment();
            if (frag != null) {
                frag.onAuthSucceeded(cipher);
            }
        }
    }

    @Override
    public void onAuthFailed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricConfigFragment frag = getBiometricFragment();
            if (frag != null) {
                // The message is read through the fragment's resources and shown by the fragment
                // itself.
                String errorMsg = frag.getString(R.string.bio_authentication_failed_config);
                frag.showError(errorMsg);
            }
        }
    }

    @Override
    public void onAuthError(int i, CharSequence charSequence) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricConfigFragment frag = getBiometricFragment();
            if (frag != null) {
                frag.onAuthError(i, charSequence);
            }
        }
    }

    /**
     * Returns the top fragment only when it is the biometric settings screen, and null otherwise.
     */
    public final BiometricConfigFragment getBiometricFragment() {
        BiometricConfigFragment result = null;

        Fragment fragment = getTopFragment();
        if ((fragment != null) && (fragment instanceof BiometricConfigFragment)) result = (BiometricConfigFragment) fragment;
        return result;
    }

    /**
     * The layout in use decides the mode: the multi-pane layout is the one that contains the
     * multi_pane_lists view.
     */
    public final boolean isMultiPane() {
        return findViewById(R.id.multi_pane_lists) != null;
    }

    /**
     * Switches the floating button to its create-new icon, secondary colour and description. API
     * 23 and newer read the colour with the theme, and older versions use ContextCompat.
     */
    @Override
    public void onDataChanged() {
        fab.setImageResource(R.drawable.ic_action_new_white);
        int color2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.colorSecondary, getTheme()) : ContextCompat.getColor(this, R.color.colorSecondary);
        ColorStateList csl = ColorStateList.valueOf(color2);
        fab.setBackgroundTintList(csl);
        fab.setContentDescription(getString(R.string.fab_create_new_item));
    }

    /**
     * Switches the floating button to its delete-marked icon, marker colour and description,
     * picking the colour the same way as onDataChanged.
     */
    @Override
    public void onNoEntries() {
        fab.setImageResource(R.drawable.ic_action_discard_white);
        int color2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.myMarkItemColor, this.getTheme()) : ContextCompat.getColor(this, R.color.myMarkItemColor);
        ColorStateList csl = ColorStateList.valueOf(color2);
        fab.setBackgroundTintList(csl);
        fab.setContentDescription(getString(R.string.fab_delete_marked_items));
    }

    @Override
    public void onItemCountChanged(int itemCount) {
        // The argument is passed to getString, so it must be a string resource id. The home button
        // shows the menu indicator.
        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_action_menu_white);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(getString(itemCount));
            ab.show();
        }
    }

    @Override
    public void onDeleteAllFinished() {
        EntryDatabase db = CgApplication.instance.getDatabase();

        // Accounts are deleted first, but only the result for the PIN table is checked. The item
        // table is cleared only when that succeeded. Example: pin true and item false show the
        // failure message.
        db.deleteAllEntries("account");
        boolean result = db.deleteAllEntries("pin");

        if (result) result = db.deleteAllEntries("item");

        String resultMsg = getString(result ? R.string.delete_all_items_ok : R.string.delete_all_items_failed);

        AppUtils.showShortToast(this, resultMsg);
        // Runs whatever the outcome of the deletes.
        CgApplication.instance.enableAllFlags();
    }

    @Override
    public void onBackRequested() {
        SignInOptions options = new SignInOptions(true, true, true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        ManageBackupFilesFragment frag = ManageBackupFilesFragment.newInstance(options, null, null);

        fragmentTransaction.replace(R.id.fragment_container, frag, ManageBackupFilesFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.addToBackStack(ManageBackupFilesFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * Compares against the orientation recorded in showPreferences. On a mismatch it sets the flag
     * and reports true; if nothing was recorded, the stored -1 never matches.
     */
    @Override
    public boolean shouldRecreate(int orientation) {
        if (orientation != initialOrientation) {
            orientationChanged = true;
            return true;
        }
        return false;
    }

    /**
     * Only clicks coming from SettingsFragment are handled, and each known key pushes its own
     * screen. Returning true tells the preference framework the click was handled. The biometric
     * and cloud-drive keys return true even when no screen opens, so the framework does not try
     * its own navigation.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat prefFragment, Preference preference) {
        boolean result = false;

        if (prefFragment instanceof SettingsFragment) {
            String prefKey = preference.getKey();

            // Keys are compared with string resources, so a renamed key resource changes the
            // matching here too.
            if (prefKey.equals(getString(R.string.pref_change_login_password_key))) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                PasswordChangeFragment frag = new PasswordChangeFragment();

                fragmentTransaction.replace(R.id.fragment_container, frag, PasswordChangeFragment.TAG);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.addToBackStack(PasswordChangeFragment.TAG);
                fragmentTransaction.commit();
                result = true;
            } else if (prefKey.equals(getString(R.string.pref_bio_auth_config_key))) {
                // Biometric settings open only when the manager reports support and the device
                // runs API 23 or newer.
                if (BiometricAuthManager.isBiometricAvailable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        Fragment frag = new BiometricConfigFragment();
                        Bundle args = new Bundle();

                        frag.setArguments(args);
                        fragmentTransaction.replace(R.id.fragment_container, frag, BiometricConfigFragment.TAG);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(BiometricConfigFragment.TAG);
                        fragmentTransaction.commit();
                    }
                }
                result = true;
            } else if (prefKey.equals(getString(R.string.pref_delete_all_items_key))) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                Fragment frag = new DeleteAllItemsFragment();
                Bundle args = new Bundle();

                frag.setArguments(args);

                fragmentTransaction.replace(R.id.fragment_container, frag, DeleteAllItemsFragment.TAG);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.addToBackStack(DeleteAllItemsFragment.TAG);
                fragmentTransaction.commit();

                result = true;
            } else if (prefKey.equals(getString(R.string.pref_manage_local_storage_key))) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                LocalStorageFragment localFragment = new LocalStorageFragment();

                fragmentTransaction.replace(R.id.fragment_container, localFragment, LocalStorageFragment.TAG);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.addToBackStack(LocalStorageFragment.TAG);
                fragmentTransaction.commit();

                result = true;
            } else if (prefKey.equals(getString(R.string.pref_manage_google_drive_key))) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                ManageGoogleDriveFragment driveFragment = new ManageGoogleDriveFragment();

                fragmentTransaction.replace(R.id.fragment_container, driveFragment, ManageGoogleDriveFragment.TAG);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.addToBackStack(ManageGoogleDriveFragment.TAG);
                fragmentTransaction.commit();

                result = true;
            } else if (prefKey.equals(getString(R.string.pref_manage_one_drive_key))) {
                // When the helper reports no support, an error is shown instead. On older API
                // levels nothing opens, although the click is still consumed.
                boolean isSupported = OneDriveAuthManager.isSupported();
                if (isSupported) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        AccountActivity account = new AccountActivity();
                        fragmentTransaction.replace(R.id.fragment_container, account, AccountActivity.TAG);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        fragmentTransaction.addToBackStack(AccountActivity.TAG);
                        fragmentTransaction.commit();
                    }
                } else {
                    String errorMessage = getString(R.string.error_one_drive_services_not_available);
                    AppUtils.showError(this, errorMessage);
                }
                result = true;
            }
        }
        return result;
    }


    /**
     * After a settings change, the button margin is updated and each list that has both an adapter
     * and a recycler view is fully redrawn, so layout settings take effect at once.
     */
    @Override
    public void onSettingsChanged() {
        updateFabMargin();
        if (null != pagerAdapter) {
            PinCodeListFragment pinCodeFragment = pagerAdapter.pinCodeFragment;
            if (pinCodeFragment != null) {
                RecyclerView.Adapter adapter = pinCodeFragment.adapter;
                if (adapter != null && pinCodeFragment.recyclerView != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            LoginAccountListFragment loginAccountFragment = pagerAdapter.loginAccountFragment;
            if (loginAccountFragment != null) {
                RecyclerView.Adapter adapter = loginAccountFragment.adapter;
                if (adapter != null && loginAccountFragment.recyclerView != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            ComboListFragment comboFragment = pagerAdapter.comboFragment;
            if (comboFragment != null) {
                RecyclerView.Adapter adapter = comboFragment.adapter;
                if (adapter != null && comboFragment.recyclerView != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public final void updateFabMargin() {
        if (fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            String listLayout = SettingsFragment.getLoginListLayout();
            // The common-line layout uses one margin dimension and every other layout value uses
            // the other. getDimension returns pixels as a float, and the cast drops the fraction.
            int marginId = listLayout.equals(SettingsFragment.commonLineValue)
                    ? R.dimen.new_item_fab_end_margin_common_line
                    : R.dimen.new_item_fab_end_margin_separate_lines;

            float setting = getResources().getDimension(marginId);
            int margin = (int) setting;
            ViewGroup.MarginLayoutParams fabMargins = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            fabMargins.setMarginEnd(margin);
            fab.setLayoutParams(fabMargins);
        }
    }

    @Override
    public Window getHostWindow() {
        return getWindow();
    }

    @Override
    public OneDriveAuthManager getService() {
        return oneDriveHelper;
    }

    /**
     * Three fixed pages whose index constants are both the tab positions and the numbers in the
     * "f" tags that onStart looks up.
     */
    public class TabPagerAdapter extends FragmentStateAdapter {
        public static final int TAB_COUNT = 3;

        public static final int IDX_PIN_CODE_LIST = 0;
        public static final int IDX_LOGIN_ACCOUNT_LIST = 1;
        public static final int IDX_COMBO_LIST = 2;

        public PinCodeListFragment pinCodeFragment;
        public LoginAccountListFragment loginAccountFragment;
        public ComboListFragment comboFragment;

        public TabPagerAdapter(FragmentActivity parent) {
            super(parent);
        }

        @Override
        public int getItemCount() {
            return TAB_COUNT;
        }

        /**
         * Each page is kept in its field, so the activity can reach the list fragments.
         */
        @Override
        public Fragment createFragment(int position) {
            // The default branch covers position 2; any position other than 0 or 1 produces the
            // combined list.
            switch (position) {
                case IDX_PIN_CODE_LIST:
                    pinCodeFragment = new PinCodeListFragment();
                    return pinCodeFragment;
                case IDX_LOGIN_ACCOUNT_LIST:
                    loginAccountFragment = new LoginAccountListFragment();
                    return loginAccountFragment;
                default:
                    comboFragment = new ComboListFragment();
                    return comboFragment;
            }
        }
    }
}
