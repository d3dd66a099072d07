/*
 * Shows the Google account the app last signed in with and lets the user sign in, sign out or move
 * on to folder management. onAttach takes the GoogleDriveListener and the GoogleDriveSigner from
 * the host activity, and onCreateView wires the three buttons and fills the account label. The
 * signer reports back through the ResultCallback methods: showLoading refreshes the label,
 * hideLoading reports a cancelled sign-in and showError a failed one. signInStep is the state
 * shared between the sign-in click and those callbacks, and the signer callback is cleared in
 * showLoading and again in onDestroyView.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.backup.BackPressHandler;
import app.backup.BackupMarker;
import app.backup.DataSourceProvider;
import app.backup.DialogClickHandlerB;
import app.backup.FragmentDeleteListener;
import app.backup.GoogleDriveSigner;
import app.backup.ResultCallback;

import text.MessageFormatter;
import util.AppUtils;

// Activities that contain this fragment must implement GoogleDriveListener and DataSourceProvider.
public class ManageGoogleDriveFragment extends Fragment implements BackPressHandler, ResultCallback, BackupMarker {
    public static final String TAG = ManageGoogleDriveFragment.class.getSimpleName();

    /**
     * Set in onAttach and nulled in onDetach, so every use in this class checks it for null first.
     */
    public GoogleDriveListener listener;

    /**
     * Supplied by the host's DataSourceProvider in onAttach; unlike listener it is not cleared in
     * onDetach.
     */
    public GoogleDriveSigner googleService;
    /**
     * Bound in onCreateView; the sign-in and sign-out callbacks rewrite or blank it, so they
     * assume the view still exists.
     */
    public TextView accountText;
    /**
     * The step to run after sign-in. signInClick sets it to 2.
     */
    public int signInStep = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops menu items from the activity or other fragments, and none are added back, so only
        // the toolbar title changes for this screen.
        menu.clear();
        if (listener != null) {
            listener.setToolbarTitle(R.string.title_section_google_drive, true);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches this fragment from the signer before the view and accountText go away.
        if (googleService != null) {
            googleService.clearCallback(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement GoogleDriveListener and DataSourceProvider, checked in that
        // order; the first missing one throws a RuntimeException, so the fragment cannot attach to
        // any other activity.
        if (context instanceof GoogleDriveListener) {
            listener = (GoogleDriveListener)context;

            if (context instanceof DataSourceProvider) {
                googleService = ((DataSourceProvider) context).getDataSource();
            } else {
                throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(), " must implement CgGoogleService"));
            }

        } else {
            throw new RuntimeException(MessageFormatter.build(context, new StringBuilder(),
                    " must implement OnFragmentInteractionListener"));
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is dropped; googleService stays referenced.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu runs and sets the toolbar title.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_manage_google_drive, container, false);

        accountText = view.findViewById(R.id.google_sign_in_account_txt);

        Button signOutButton = view.findViewById(R.id.sign_out_btn);
        signOutButton.setOnClickListener(signOutClick);

        Button signInButton = view.findViewById(R.id.sign_in_btn);
        signInButton.setOnClickListener(signInClick);

        Button manageFoldersButton = view.findViewById(R.id.manage_folders_btn);
        manageFoldersButton.setOnClickListener(manageFoldersClick);

        TextView attention = view.findViewById(R.id.attention_txt);
        attention.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud_storage, 0, 0, 0);

        // Filled at creation from the last signed-in account, so an existing session is shown
        // without a new sign-in.
        String accountInfo = getAccountLabel();
        accountText.setText(accountInfo);

        // When the signer reports it is unavailable, sign-out and folder management are disabled
        // while sign-in stays enabled.
        if (!GoogleDriveSigner.isAvailable()) {
            signOutButton.setEnabled(false);

            manageFoldersButton.setEnabled(false);
        }

        return view;

    }

    /**
     * Asks for confirmation before signing out. A non-empty account label is passed to
     * MessageFormatter.format with the newline and parenthesis pieces, while an empty one stays
     * empty, so the prompt then carries no account suffix.
     */
    public View.OnClickListener signOutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String accountLabel = getAccountLabel();
            if (!accountLabel.isEmpty()) {
                accountLabel = MessageFormatter.format("\n\n(", accountLabel, ")");
            } else {
                accountLabel = "";
            }

            FragmentActivity fragmentActivity = requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
            builder.setTitle(R.string.confirm_sign_out_title);
            String msg = getString(R.string.confirm_sign_out_google_drive_query, accountLabel);
            builder.setMessage(msg);
            builder.setIcon(0);
            builder.setCancelable(true);
            // Confirming hands this fragment and the code 4 to FragmentDeleteListener; Cancel only
            // goes to the shared cancel handler.
            builder.setPositiveButton(R.string.sign_out, new FragmentDeleteListener(ManageGoogleDriveFragment.this, 4));
            builder.setNegativeButton(R.string.cancel, DialogClickHandlerB.CANCEL_HANDLER);
            AlertDialog alert = builder.create();

            alert.show();
        }
    };

    public View.OnClickListener signInClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before signIn so that showLoading clears the signer callback once this
            // user-requested sign-in completes; with the initial value 1 the callback stays
            // registered.
            signInStep = 2;
            googleService.signIn(getActivity(), ManageGoogleDriveFragment.this);
        }
    };

    public View.OnClickListener manageFoldersClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when detached; otherwise the host opens the folder screen in Google
            // Drive mode.
            if (listener != null) {
                listener.openManageFolders(SyncHandler.DriveType.GoogleDrive);
            }
        }
    };

    @Override
    public void hideLoading() {
        // Blanks the label and tells the user the Google Drive sign-in was cancelled.
        accountText.setText("");
        AppUtils.showToast(getContext(), getString(R.string.sign_in_to_google_drive_cancelled));
    }

    @Override
    public void showError(String msg) {
        // Blanks the label and shows the fixed access-error text, a blank line, then the signer's
        // message.
        accountText.setText("");
        String err = getString(R.string.error_accessing_google_drive);
        err = err + "\n\n" + msg;
        AppUtils.showToast(getContext(), err);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Reports a sign-out outcome. On success the label is blanked and the stored Google Drive
     * folder id is set to null; either way a toast states the result.
     */
    public void onSignOutResult(boolean okToSignOut) {
        String msg;
        if (okToSignOut) {
            msg = getString(R.string.google_drive_signed_out);
            accountText.setText("");
            SettingsFragment.setGoogleDriveFolderId(null);
        } else {
            msg = getString(R.string.google_drive_not_signed_out);
        }
        AppUtils.showToast(getContext(), msg);
    }

    /**
     * Refreshes the label after every sign-in. The callback is cleared only when signInStep is
     * 2.
     */
    @Override
    public void showLoading() { // google drive sign in completed
        String accountInfo = getAccountLabel();
        accountText.setText(accountInfo);

        if (signInStep == 2) {
            googleService.clearCallback(this);
        }
    }

    /**
     * Builds the label from the last signed-in Google account.
     * Returns empty text when there is no account, and each field is added only when non-null.
     */
    public final String getAccountLabel() {
        String label = "";
        FragmentActivity activity = getActivity();
        GoogleSignInAccount account;
        account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) {
            if (account.getDisplayName() != null) {
                label = account.getDisplayName() + " \u00A0\u00A0";
            }
            if (account.getEmail() != null) {
                label = label + account.getEmail();
            }
        }
        return label;
    }

    /**
     * Callbacks the host activity must provide: the toolbar title with its navigation flag, and
     * opening the folder manager for a given drive type.
     */
    public interface GoogleDriveListener {
        void setToolbarTitle(int title, boolean showNavigation);

        void openManageFolders(SyncHandler.DriveType type);
    }
}
