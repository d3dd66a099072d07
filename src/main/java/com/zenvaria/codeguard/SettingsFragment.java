package com.zenvaria.codeguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.lang.ref.WeakReference;
import java.util.List;

import app.backup.BackPressHandler;
import app.backup.BiometricAuthManager;
import app.backup.ResetDialogListener;

/**
 * This fragment provides access to various setting to change the app behaviour.
 * Activities managing this fragment should implement {@link SettingsListener} interface.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements BackPressHandler, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    public interface SettingsListener {

        /**
         * Called in case the theme has changed while this fragment was displayed to the user.
         *
         * This is called immediately after the selection.
         */
        void onThemeChanged();

        /**
         * Called when the inactivity timeout has been changed.
         *
         * @param timeout New inactivity timeout.
         */
        void onInactivityTimeoutChanged(long timeout);

        /**
         * Called on configuration change in order to check if the new orientation requires
         * a recreation.
         *
         * @param currentOrientation Current orientation.
         *
         * @return <code>true</code> if this fragment should be recreated,
         * <code>false</code> if it should not.
         */
        boolean shouldRecreate(int currentOrientation);

        /**
         * Called just before displaying a title.
         *
         * @param textId Id of the string containing the title.
         * @param changeNavigationMenu True if navigation menu should be changed as well, false if it
         * should not be informed.
         */
        void updateTitle(int textId, boolean changeNavigationMenu);

        /**
         * Called if settings affecting items and/or lists are changed.
         * This method is called just before this fragment is no more visible.
         */
        void onSettingsChanged();

        /**
         * Called in case the theme has changed while this fragment was displayed to the user.
         *
         * This is called immediately before the exit from this fragment.
         *
         */
        void restartForThemeChange();

        /**
         * Called when a recreation is required after a configuration change.
         */
        void onRecreateRequired();

        /**
         * Called when this fragment is resumed.
         */
        boolean onResumeSettings();
    }

    /**
     * Relevant settings holders, used to decide if the activity has to be notified.
     */
    public int initialTextSize;                               /** Relevant for activity notification. */
    public String initialLayout;                              /** Relevant for activity notification. */
    public long initialTimeout;                               /** Relevant for timeout change. */
    public String initialTheme;                               /** Relevant for theme change. */

    public static String commonLineValue = CgApplication.getAppContext().getString(R.string.pref_login_list_layout_common_line_value);
    public static String defaultLayoutValue = CgApplication.getAppContext().getString(R.string.pref_login_list_layout_default_value);
    public SettingsListener listener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (listener != null) {
            listener.updateTitle(R.string.title_section_settings, true);
        }
        if (listener != null) {
            if (listener.shouldRecreate(newConfig.orientation)) {
                if (listener != null) {
                    listener.onRecreateRequired();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SettingsListener) {
            listener = (SettingsListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnPreferencesFragmentListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        // No custom management here.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
        final Context parent = getActivity();
        // The startup tab was formerly stored as an integer: convert it to its string value.
        try {
            SharedPreferences sp = SettingsFragment.getPreferences();
            if (sp.contains(PREF_STARTUP_TAB)) {
                String value = Integer.toString(sp.getInt(PREF_STARTUP_TAB,
                        Integer.parseInt(parent.getString(R.string.pref_startup_tab_default_value))));
                String entryValue = findStartupTab(parent, value);
                // Update shared preferences, so that they will be updated correctly.
                setListenerRegistered(false);
                SharedPreferences.Editor editor = sp.edit();
                // This clears every stored preference, not only the startup tab; only the
                // converted tab is written back afterwards.
                editor.clear();
                editor.apply();
                setListenerRegistered(true);
                sp.edit().putString(parent.getString(R.string.pref_startup_tab_key), entryValue).apply();
            }
        } catch (Exception e) {
            // This is not mandatory at all. Simply ignore it.
        }

        // Follow-system and auto-battery are each offered on only one side of Android Q. A stored
        // value from the other side is rewritten to its counterpart so the list shows a valid
        // entry.
        String theme = getPreferences().getString(getKeyTheme(), getDefaultTheme());
        // Map theme values not supported by the running Android version to their counterpart.
        String androidCompatTheme = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (theme.equals(CgApplication.getAppContext().getString(R.string.pref_theme_auto_battery_value))) {
                androidCompatTheme = CgApplication.getAppContext().getString(R.string.pref_theme_follow_system_value);
            }
        } else {
            if (theme.equals(CgApplication.getAppContext().getString(R.string.pref_theme_follow_system_value))) {
                androidCompatTheme = CgApplication.getAppContext().getString(R.string.pref_theme_auto_battery_value);
            }
        }

        // An empty result means the stored theme is already supported here, so nothing is written.
        if (!androidCompatTheme.isEmpty()) {
            getPreferences().edit().putString(parent.getString(R.string.pref_theme_key), androidCompatTheme).apply();
        }

        // These snapshots are compared in onDetach to decide which listener callbacks to fire on
        // exit.
        this.initialTextSize = getListTextSize();
        this.initialLayout = getLoginListLayout();
        this.initialTimeout = getInactivityTimeout();
        this.initialTheme = getThemeValue();

        setHasOptionsMenu(true);
    }

    /**
     * Invalidates the preference screen and forces with it the inflation of the preferences
     * layout (in order to react dynamically to runtime environments, such as biometric
     * availability).
     */
    public final void initPreferences() {
        // Clear old preferences.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }
        // Force regeneration of the layout.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // The XML is inflated into the existing screen, so the emptied screen is refilled instead
        // of replaced.
        addPreferencesFromResource(R.xml.fragment_preferences);
        // Add the reset dialog click listener.
        Preference resetPreference = findPreference(getString(R.string.pref_reset_settings_key));
        if (resetPreference != null) {
            resetPreference.setOnPreferenceClickListener(new ResetDialogListener(this, 2));
        }
        // Add the biometric auth status to its configuration entry.
        updateBiometricSummary();
    }

    /**
     * Updates the biometric summary described in biometric authentication configuration
     * entry. Entry is updated only if it exists.
     */
    public final void updateBiometricSummary() {
        final String summary;
        // Unavailable biometrics wins over the stored enabled flag, so the summary reads not
        // available even when fingerprint use was turned on.
        if (BiometricAuthManager.isBiometricAvailable()) {
            if (BiometricAuthManager.isFingerprintEnabled()) {
                summary = CgApplication.getAppContext().getString(R.string.pref_bio_auth_config_summary_enabled);
            } else {
                summary = CgApplication.getAppContext().getString(R.string.pref_bio_auth_config_summary_disabled);
            }
        } else {
            summary = CgApplication.getAppContext().getString(R.string.pref_bio_auth_config_summary_not_available);
        }
        // The preference may be missing from the current layout, so a null lookup leaves the
        // screen untouched.
        final Preference biometricAuthPreference = getPreferenceScreen().findPreference(CgApplication.getAppContext().getString(R.string.pref_bio_auth_config_key));
        if (biometricAuthPreference != null) {
            biometricAuthPreference.setSummary(summary);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(requireContext(), R.xml.fragment_preferences, null);
        Preference p = preferenceScreen;
        // A non-null rootKey must name a nested PreferenceScreen. A plain Preference or a missing
        // key throws.
        if (rootKey != null) {
            p = preferenceScreen.findPreference(rootKey);
            if (!(p instanceof PreferenceScreen)) {
                throw new IllegalArgumentException(
                        "Preference object " + "with key " + rootKey + " is not a PreferenceScreen");
            }
        }
        setPreferenceScreen((PreferenceScreen) p);
    }

    /**
     * Registers/unregisters the shared preference listener.
     * @param register <code>true</code> to register, <code>false</code> to unregister.
     */
    public final void setListenerRegistered(final boolean register) {
        if (register) {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        } else {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keys backed by a ListPreference on this screen are handled. Keys from other screens
        // or of other types are ignored.
        if (findPreference(key) instanceof ListPreference) {
            if (key.equals(CgApplication.getAppContext().getString(R.string.pref_theme_key))) {
                if (listener != null) {
                    listener.onThemeChanged();
                }
                // Theme changes are reported right away; the reapplication itself happens in
                // onDetach.
                return;
            }
            if (key.equals(CgApplication.getAppContext().getString(R.string.pref_inactivity_timeout_key)) && listener != null) {
                final long timeout = getInactivityTimeout();
                // Comparing with the last reported value stops repeated writes of the same timeout
                // from notifying the listener again.
                if (timeout != this.initialTimeout) {
                    this.initialTimeout = timeout;
                    listener.onInactivityTimeoutChanged(timeout);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clean actions menu items, if any.
        menu.clear();

        if (listener != null) {
            listener.updateTitle(R.string.title_section_settings, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Without an activity this falls through to the default handling.
            case android.R.id.home:
                final ComponentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (this.listener != null && getActivity() != null) {
            // When the activity is finishing, no listener is told about changes, but a changed
            // theme is still applied globally.
            final boolean exitFromActivityScreen = getActivity().isFinishing();

            final int listTextSize = getListTextSize();
            final String listLayout = getLoginListLayout();

            if ((listTextSize != this.initialTextSize || !listLayout.equals(this.initialLayout))
                    && !exitFromActivityScreen) {
                // Items may have to be displayed differently.
                this.listener.onSettingsChanged();
            }
            Context context = getContext();
            if (context != null) {
                final String theme = getThemeValue();
                if (!theme.equals(this.initialTheme)) {
                    applyTheme(context, theme);
                    if (!exitFromActivityScreen) {
                        this.listener.restartForThemeChange();
                    }
                }
            }
        }
        // The listener is cleared so later callbacks on a detached fragment do nothing.
        this.listener = null;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (this.listener != null) {
            this.listener.onResumeSettings();
        }
        // Registration is done here and undone in onPause, so changes made while paused are not
        // seen by this fragment.
        setListenerRegistered(true);

        // Refresh biometric configuration and its summary.
        updateBiometricSummary();
    }

    @Override
    public void onPause() {
        // The listener is unregistered before super.onPause so that no change callback reaches a
        // pausing fragment.
        setListenerRegistered(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Validates a port value.
     *
     * @param port Port value to be validated. If out of range, 50000 is used.
     * @return port Valid port value.
     */
    public static int validatePort(int port) {
        // Only the dynamic/private range 49152 to 65535 is accepted. For example 8080 and 70000
        // both become 50000.
        final boolean validPort = (port >= 49152 && port <= 65535);
        return validPort ? port : 50000;
    }

    /*
     *  SHARED PREFERENCES FUNCTIONS
     */

    private static final int REMOVE_NEVER = 0;               // Remove mode: never.
    private static final int REMOVE_ALWAYS = 1;              // Remove mode: always.
    private static final int REMOVE_TWO_MONTHS = 2;          // Remove mode: after two months.
    private static final int REMOVE_CLEAN_INTERVAL = 3;      // Remove mode: after clean interval.

    private static final String PREF_RESTORE_MODE = "PREF_RESTORE_MODE";
    private static final String PREF_DELETE_BACKUPS_MODE = "PREF_DELETE_BACKUPS_MODE";
    private static final String PREF_USE_FINGERPRINT_DATA = "PREF_USE_FINGERPRINT_DATA";
    private static final String PREF_LAST_PASSWORD_LOGIN_DATE = "PREF_LAST_PASSWORD_LOGIN_DATE";
    private static final String PREF_ONE_DRIVE_FOLDER_ITEM_ID = "PREF_ONE_DRIVE_FOLDER_ITEM_ID";
    private static final String PREF_STARTUP_TAB = "PREF_STARTUP_TAB";
    private static final String PREF_GOOGLE_DRIVE_FOLDER_DRIVE_ID_REST = "PREF_GOOGLE_DRIVE_FOLDER_DRIVE_ID_REST";
    private static final String PREF_BACKUP_INFO_DATE = "PREF_BACKUP_INFO_DATE";

    /** Name of the shared preferences file (the one the preference screen uses by default). */
    public static final String PREFERENCES_NAME = CgApplication.getAppContext().getPackageName() + "_preferences";

    /**
     * Contains Shared Preferences properties.
     *
     * @return Shared preferences.
     */
    public static SharedPreferences getPreferences() {
        // This is the same file the preference screen uses by default, package name plus
        // "_preferences", so both read the same values.
        final Context context = CgApplication.getAppContext();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns the theme preference key.
     *
     * @return Theme key.
     */
    public static String getKeyTheme() {
        return CgApplication.getAppContext().getString(R.string.pref_theme_key);
    }

    /**
     * Tells if a display theme has already been stored.
     *
     * @param context Current context.
     * @return <code>true</code> if the theme preference is stored, <code>false</code> otherwise.
     */
    public static boolean isDisplayThemeSet(final Context context) {
        return getPreferences().contains(context.getString(R.string.pref_theme_key));
    }

    /**
     * Defines if user interface must be shown using a night mode.
     *
     * @param context Current context.
     * @return <code>true</code> if user interface must be shown using a night mode, <code>false</code> otherwise.
     */
    public static boolean isNightMode(final Context context) {
        // Only the night bits of uiMode are compared, so a night mode of undefined counts as not
        // night.
        final int flag = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return flag == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Defines background color for the generic window area.
     *
     * @param context Current context.
     *
     * @return A valid color.
     */
    public static int getBackgroundColor(@NonNull final Context context) {
        // Before Android M, Resources.getColor does not take a theme, so a compat helper is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(R.color.colorBackground, context.getTheme());
        }
        return ContextCompat.getColor(context, R.color.colorBackground);
    }

    /**
     * Applies the selected theme as default night mode.
     *
     * @param context Current context.
     * @param theme Theme to be applied.
     *
     */
    public static void applyTheme(final Context context, final String theme) {
        // Night modes: 1 = never, 2 = always, -1 = follow system, 3 = auto battery.
        int selectedThemeType;
        // A theme not in the list falls back to 1 (never night). Follow-system is honoured only
        // from Q and auto-battery only below Q; otherwise they also become 1.
        if (theme.equals(context.getString(R.string.pref_theme_light_value))) {
            selectedThemeType = 1;
        } else if (theme.equals(context.getString(R.string.pref_theme_dark_value))) {
            selectedThemeType = 2;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (theme.equals(context.getString(R.string.pref_theme_follow_system_value))) {
                selectedThemeType = -1;
            } else {
                selectedThemeType = 1;
            }
        } else if (theme.equals(context.getString(R.string.pref_theme_auto_battery_value))) {
            selectedThemeType = 3;
        } else {
            selectedThemeType = 1;
        }

        // Apply the mode to all the active delegates, if it is valid and changed.
        AppCompatDelegate.setDefaultNightMode(selectedThemeType);
    }

    /**
     * Applies current theme on the given context.
     *
     * @param context Context where the theme has to be applied.
     */
    public static void applyCurrentTheme(final Context context) {
        applyTheme(context, getThemeValue());
    }

    /**
     * Applies current theme on the given context, if the applied night mode is undefined
     * or not among the supported ones.
     *
     * @param context Context where the theme has to be applied.
     */
    public static void applyThemeIfNeeded(final Context context) {
        final int nightMode = AppCompatDelegate.getDefaultNightMode();
        // -100 marks a night mode that was never set, so the stored theme is applied.
        if (nightMode == -100) {
            applyCurrentTheme(context);
            return;
        }
        switch (nightMode) {
            case -1:
            case 1:
            case 2:
            case 3:
                // If the current mode is among the allowed ones, do nothing.
                return;
            default:
                // For all the other values, apply the current theme.
                applyCurrentTheme(context);
        }
    }

    /**
     * Returns the current theme value.
     *
     * @return One of the possible theme values.
     */
    public static String getThemeValue() {
        // An unknown stored theme is replaced by the default theme value.
        return findThemeValue(CgApplication.getAppContext(), getPreferences().getString(getKeyTheme(), getDefaultTheme()));
    }

    public static String getDefaultTheme() {
        return CgApplication.getAppContext().getString(R.string.pref_theme_default_value);
    }

    /**
     * Restores the stored theme to the default value.
     */
    public static void resetTheme() {
        getPreferences().edit().putString(getKeyTheme(), getDefaultTheme()).apply();
    }

    public static int getListTextSize() {
        final Context context = CgApplication.getAppContext();
        // Fall back to the default value if the stored one is not among the allowed values.
        final String layoutValue = getPreferences()
                .getString(CgApplication.getAppContext().getString(R.string.pref_list_text_size_key),
                CgApplication.getAppContext().getString(R.string.pref_list_text_size_default_value));
        final String[] layoutValues = context.getResources().getStringArray(R.array.list_text_size_values);
        String result = context.getString(R.string.pref_list_text_size_default_value);
        for (String value : layoutValues) {
            if (value.equals(layoutValue)) {
                // This is the new value.
                result = value;
                break;
            }
        }
        // The allowed values are expected to be numeric strings. A non-numeric entry in the array
        // or the default would throw NumberFormatException.
        return Integer.parseInt(result);
    }

    public static String getLoginListLayout() {
        final Context context = CgApplication.getAppContext();
        // Fall back to the default value if the stored one is not among the allowed values.
        final String layoutValue = getPreferences()
                .getString(CgApplication.getAppContext().getString(R.string.pref_login_list_layout_key),
                defaultLayoutValue);
        final String[] layoutValues = context.getResources().getStringArray(R.array.login_list_layout_values);
        String result = context.getString(R.string.pref_login_list_layout_default_value);
        for (String value : layoutValues) {
            if (value.equals(layoutValue)) {
                // This is the new value.
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the current inactivity timeout value.
     *
     * @return Current timeout value.
     */
    public static long getInactivityTimeout() {
        final Context context = CgApplication.getAppContext();
        // Fall back to the default value if the stored one is not among the allowed values.
        final String timeoutLayoutValue = getPreferences()
                .getString(CgApplication.getAppContext().getString(R.string.pref_inactivity_timeout_key),
                CgApplication.getAppContext().getString(R.string.pref_inactivity_timeout_default_value));
        final String[] timeoutValues = context.getResources().getStringArray(R.array.inactivity_timeout_values);
        String result = context.getString(R.string.pref_inactivity_timeout_default_value);
        for (String value : timeoutValues) {
            if (value.equals(timeoutLayoutValue)) {
                // This is the new value.
                result = value;
                break;
            }
        }
        // As with text size, every allowed value and the default must parse as a long.
        return Long.parseLong(result);
    }

    /**
     * Gets the folder where the OneDrive service is storing backups.
     *
     * @return The remote folder. If returned value is null, a new folder must be created.
     */
    public static String getOneDriveFolderItemId() {
        final String oneDriveFolderItemId = getPreferences().getString(PREF_ONE_DRIVE_FOLDER_ITEM_ID, "");
        // An empty string is the stored marker for "no folder", so it is returned as null.
        return oneDriveFolderItemId.equals("") ? null : oneDriveFolderItemId;
    }

    /**
     * Gets the folder where remote storage services (Google Drive) are storing backups.
     *
     * @return The remote folder. If returned value is null, a new folder must be created.
     */
    public static String getGoogleDriveFolderId() {
        final String googleDriveFolderDriveId = getPreferences().getString(PREF_GOOGLE_DRIVE_FOLDER_DRIVE_ID_REST,"");
        return googleDriveFolderDriveId.equals("") ? null : googleDriveFolderDriveId;
    }

    /**
     * Stores the Google Drive backup folder; null removes it.
     */
    public static void setGoogleDriveFolderId(String folderDriveIdRest) {
        if (folderDriveIdRest == null) {
            // A null argument is stored as an empty string, which the getter turns back into null.
            folderDriveIdRest = "";
        }
        getPreferences().edit().putString(PREF_GOOGLE_DRIVE_FOLDER_DRIVE_ID_REST, folderDriveIdRest).apply();
    }

    /**
     * Stores the OneDrive backup folder; null removes it.
     */
    public static void setOneDriveFolderItemId(String oneDriveFolderItemId) {
        if (oneDriveFolderItemId == null) {
            oneDriveFolderItemId = "";
        }
        getPreferences().edit().putString(PREF_ONE_DRIVE_FOLDER_ITEM_ID, oneDriveFolderItemId).apply();
    }

    public static String findThemeValue(final Context context, final String currentTheme) {
        final String[] themeValues = context.getResources().getStringArray(R.array.theme_values);
        for (String value : themeValues) {
            if (value.equals(currentTheme)) {
                // This is the current value (or it was the default one).
                return value;
            }
        }
        return context.getString(R.string.pref_theme_default_value);
    }

    public static String findStartupTab(final Context context, final String tabIndex) {
        final String[] startupIndices = context.getResources().getStringArray(R.array.startup_tab_display_values);
        for (String index : startupIndices) {
            if (index.equals(tabIndex)) {
                // This is the current value (or it was the default one).
                return index;
            }
        }
        return context.getString(R.string.pref_startup_tab_default_value);
    }

    /**
     * Validates a remove mode.
     *
     * @param mode Mode to be validated.
     * @return The mode if valid, the never-remove mode otherwise.
     */
    public static Integer validateMode(final int mode) {
        // The validation depends on the constant values 0 to 3, not their order. Anything else,
        // including negatives, maps to REMOVE_NEVER.
        switch (mode) {
            case REMOVE_NEVER:
            case REMOVE_ALWAYS:
            case REMOVE_CLEAN_INTERVAL:
            case REMOVE_TWO_MONTHS:
                return mode;
            default:
                return REMOVE_NEVER;

        }
    }

    /**
     * Sets the date of the last password login.
     *
     * @param lastPasswordLoginDate Date of last password login.
     */
    public static void setLastPasswordLoginDate(long lastPasswordLoginDate) {
        getPreferences().edit().putLong(PREF_LAST_PASSWORD_LOGIN_DATE, lastPasswordLoginDate).apply();
    }

    /**
     * Returns the stored fingerprint data.
     *
     * @return Stored fingerprint data, empty if none.
     */
    public static String getFingerprintData() {
        return getPreferences().getString(PREF_USE_FINGERPRINT_DATA, "");
    }

    /**
     * Resets preferences to their default values.
     *
     * @param resetLastBackupDate <code>true</code> to reset last backup date, last password login date
     * and theme as well, <code>false</code> to avoid this reset.
     */
    public static void resetToDefaults(boolean resetLastBackupDate) {
        getPreferences().edit().putString(CgApplication.getAppContext().getString(R.string.pref_list_text_size_key),
                CgApplication.getAppContext().getString(R.string.pref_list_text_size_default_value)).
                apply();
        getPreferences().edit().putString(CgApplication.getAppContext().getString(R.string.pref_login_list_layout_key),
                defaultLayoutValue).
                apply();
        getPreferences().edit().putString(CgApplication.getAppContext().getString(R.string.pref_startup_tab_key),
                CgApplication.getAppContext().getString(R.string.pref_startup_tab_default_value)).
                apply();
        getPreferences().edit().putString(CgApplication.getAppContext().getString(R.string.pref_inactivity_timeout_key),
                CgApplication.getAppContext().getString(R.string.pref_inactivity_timeout_default_value)).
                apply();

        // Reset preferences, which have custom keys.
        getPreferences().edit().putString(PREF_RESTORE_MODE, Integer.valueOf(REMOVE_NEVER).toString()).apply();
        getPreferences().edit().putString(PREF_DELETE_BACKUPS_MODE, Integer.valueOf(REMOVE_NEVER).toString()).apply();
        getPreferences().edit().putBoolean(PREF_KEEP_COMMS_SCREEN_ON, true).apply();
        getPreferences().edit().putBoolean(PREF_ASK_USER_ABOUT_DISPLAY_THEME_ENABLED, true).apply();

        // Additional values to be reset.
        if (resetLastBackupDate) {
            // -1 is written as the "no date" marker for both the backup date and the password
            // login date.
            getPreferences().edit().putLong(PREF_BACKUP_INFO_DATE, -1).apply();
            setLastPasswordLoginDate(-1);
            resetTheme();
        }
    }

    /** The key of the preference item holding the keep-comms-screen-on preference. */
    private final static String PREF_KEEP_COMMS_SCREEN_ON = "PREF_KEEP_COMMS_SCREEN_ON";

    private static final String PREF_ASK_USER_ABOUT_DISPLAY_THEME_ENABLED = "PREF_ASK_USER_ABOUT_DISPLAY_THEME_ENABLED";

}
