package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.microsoft.identity.client.IAccount;

import app.backup.AccountChangeCallback;
import app.backup.ActionClickListener2;
import app.backup.BackPressHandler;
import app.backup.ClickHandler;
import app.backup.ClickRouter;
import app.backup.OneDriveAuthManager;
import app.backup.ServiceProvider;
import app.backup.SignOutListener;

/**
 * The OneDrive account page: shows the signed-in Microsoft account, signs in and out, and opens the
 * OneDrive backup folders. Activities that contain this fragment must implement OneDriveListener and
 * ServiceProvider.
 */
public class AccountActivity extends Fragment implements BackPressHandler, SignOutListener {
    /**
     * The simple class name, usable as the fragment tag.
     */
    public static final String TAG = AccountActivity.class.getSimpleName();

    /**
     * Null while detached. Each use checks for it.
     */
    public OneDriveListener listener;

    public OneDriveAuthManager oneDriveAuthManager;
    public TextView accountText;
    public TextView statusView;
    /**
     * The signed-in account, or null when none is known.
     */
    public IAccount account;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items left by earlier pages are cleared so this page shows none of them.
        menu.clear();
        if (listener != null) {
            // Skipped while detached. true asks the host to show navigation with the OneDrive
            // title.
            listener.setToolbarTitle(R.string.title_section_one_drive, true);
        }
    }

    /**
     * The host must implement OneDriveListener and ServiceProvider, or attach throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OneDriveListener && context instanceof ServiceProvider) {
            listener = (OneDriveListener) context;
            // The manager is taken once at attach and is not cleared on detach.
            oneDriveAuthManager = ((ServiceProvider) context).getService();
        } else {
            throw new RuntimeException(context + " must implement OneDriveListener and ServiceProvider");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is cleared. The manager, views and account stay.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and sets the toolbar title.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_manage_one_drive, container, false);

        accountText = view.findViewById(R.id.one_drive_account_txt);
        statusView = view.findViewById(R.id.one_drive_status_txt);
        view.findViewById(R.id.sign_in_btn).setOnClickListener(new ClickHandler(this, 7));
        view.findViewById(R.id.sign_out_btn).setOnClickListener(new ActionClickListener2(this, 3));
        view.findViewById(R.id.manage_folders_btn).setOnClickListener(new ClickRouter(this, 3));

        // The account is shown once MSAL has loaded it; before the client is ready none is shown.
        if (oneDriveAuthManager.initialized) {
            // The callback fills in the account once MSAL returns it, which is after this view is
            // built.
            oneDriveAuthManager.accountClient.getCurrentAccountAsync(new AccountChangeCallback(this));
        }
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Stores the account and shows its user name; null shows empty text.
     */
    public static void updateAccount(AccountActivity fragment, IAccount account) {
        fragment.account = account;
        fragment.accountText.setText(account != null ? account.getUsername() : "");
    }

    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface OneDriveListener {
        void setToolbarTitle(int title, boolean showNavigation);

        void openManageFolders(SyncHandler.DriveType type);
    }
}
