/*
 * Shows one login account entry in a form that switches between a read-only view layout and an
 * editable layout, and creates, edits, copies or deletes that entry. The static factories put the
 * action and record id into the arguments and replace a container with the fragment. onCreate
 * reads them back, and onCreateView binds the views, picks view mode for an existing record or
 * edit mode for a new one, then loads the record through queryRecord into fillFields. The save,
 * cancel and menu handlers branch on the action and recordId fields, write through the application
 * database, and report back through notifyListener to the hosting activity, which must implement
 * OnLoginAccountDetailsListener.
 */
package com.zenvaria.codeguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.backup.BackPressHandler;
import app.backup.Checkable;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.DialogActionListener;
import app.backup.DialogButtonListener;
import app.backup.DialogClickHandler;
import app.backup.DialogClickListener;
import app.backup.ErrorDialogFragment;
import app.backup.LongPair;
import app.backup.Result;
import app.backup.SyncItem;
import text.MessageFormatter;
import util.AppUtils;

/**
 * Holds the state of one open form; a copy from the menu reuses the same instance, turning it into
 * a new-item form by resetting action and recordId.
 */
public class LoginAccountDetailsFragment extends ErrorDialogFragment implements BackPressHandler, Checkable {
    public static final String TAG = LoginAccountDetailsFragment.class.getSimpleName();

    // the fragment initialization parameters
    public boolean comboList;
    /**
     * Either CG_ACTION_CREATE_NEW_LOGIN_ACCOUNT_ITEM or CG_ACTION_EDIT_EXISTING_LOGIN_ACCOUNT_ITEM
     * from the arguments. Any other value, including null, makes onCreateView return no view and
     * makes the save handler do nothing.
     */
    public String action;
    /**
     * Database key of the loaded record; -1 while creating a new item or after a copy from view
     * mode, and an edit save is skipped while it is -1.
     */
    public long recordId;

    /**
     * Set in onAttach from the host context and cleared in onDetach, so every use checks it for
     * null first.
     */
    public OnLoginAccountDetailsListener listener;

    /**
     * Trimmed name of the record as last passed to fillFields. The edit save lets this exact name
     * through the duplicate check, and the delete dialog puts it in its title.
     */
    public String originalName;

    /**
     * Edit-mode inputs; fillFields copies their text into the matching view-mode TextViews below
     * so both layouts show the same values.
     */
    public EditText itemNameEdit;
    public EditText userIdEdit;
    public EditText passwordEdit;
    public EditText serverEdit;
    public EditText noteEdit;

    public TextView itemNameText;
    public TextView userIdText;
    public TextView passwordText;
    public TextView serverText;
    public TextView noteText;

    /**
     * Exactly one of these two layouts is visible at a time, switched by setViewMode.
     */
    public ViewGroup editModeLayout;
    public ViewGroup viewModeLayout;
    public TextView lastModifiedEditText;
    public TextView lastModifiedViewText;
    public TextView longPressHintText;
    public Button saveButton;

    /**
     * Starts true; isReady treats view mode as a state that can be left without saving.
     */
    public Boolean viewMode = true;

    /**
     * Assigned in onCreateOptionsMenu and may still be null before the menu exists, which
     * disableMenuItem tolerates.
     */
    public MenuItem editMenuItem;
    public MenuItem copyMenuItem;
    public MenuItem deleteMenuItem;

    // used to avoid creating same item
    public boolean resultSet = false;

    /**
     * The framework recreates fragments through this constructor, so all inputs travel in the
     * arguments Bundle set by create.
     */
    public LoginAccountDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Shows either the view or the edit layout and enables the save button only in edit mode. The
     * toolbar title is set only on the edit branch, where the copy flag picks the copy title over
     * the edit title; the view-mode title comes from onCreateOptionsMenu instead. All layout
     * fields must already be bound by onCreateView before this is called.
     */
    public final void setViewMode(boolean viewMode, final boolean copy) {
        this.viewMode = viewMode;

        // Update UI based on view mode enabled
        if (viewMode) {
            editModeLayout.setVisibility(View.GONE);
            viewModeLayout.setVisibility(View.VISIBLE);
            longPressHintText.setVisibility(View.VISIBLE);
            this.saveButton.setEnabled(false);
        }
        else {
            editModeLayout.setVisibility(View.VISIBLE);
            viewModeLayout.setVisibility(View.GONE);
            longPressHintText.setVisibility(View.GONE);
            this.saveButton.setEnabled(true);

            // Update title in toolbar
            if (listener != null) {
                listener.setTitle(viewMode ? R.string.account_details_label : (copy ? R.string.account_details_label_copy : R.string.account_details_label_edit), R.drawable.ic_login_account_white);
            }
        }
    }

    /**
     * Builds the fragment with its arguments and commits a transaction that replaces whatever
     * fragment sits in frameId, tagged with TAG. With addToBackStack the replacement is also
     * pushed under TAG, so back returns to the previous fragment. commit is asynchronous, so the
     * returned fragment has no views yet when this method returns.
     */
    public static LoginAccountDetailsFragment create(final boolean comboList, final AppCompatActivity activity, final int frameId, final String action, final long itemId, final long recordId, final boolean addToBackStack) {
        final LoginAccountDetailsFragment fragment = new LoginAccountDetailsFragment();

        // use for both view and edit of item (from item search)
        Bundle arguments = new Bundle();
        // These keys must match the ones read back in onCreate.
        arguments.putBoolean("combo_list", comboList);
        arguments.putString("action", action);
        arguments.putLong("item_primary_key", itemId);
        arguments.putLong("rec_primary_key", recordId);
        fragment.setArguments(arguments);

        final FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (addToBackStack) {
            ft.replace(frameId, fragment, TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(TAG);
        } else {
            ft.replace(frameId, fragment, TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        }
        ft.commit();

        return fragment;
    }

    /**
     * Reads one account entry by record id using the given cipherSpec; callers check both success
     * and a non-null value before using the result.
     */
    public static Result<SyncItem> queryRecord(final CipherSpec cipherSpec, final long recordId) {
        return CgApplication.instance.getDatabase().getAccountEntry(cipherSpec, recordId);
    }

    /**
     * Copies an item into both the edit fields and the view-mode texts and records its trimmed
     * name as originalName. The view texts are taken from the edit fields after those are set, so
     * both layouts always show the same text.
     */
    public final void fillFields(final SyncItem item) {
        this.originalName = item.header.trimmed();
        this.itemNameEdit.setText(item.header.trimmed());
        this.userIdEdit.setText(item.firstRange.value);
        this.passwordEdit.setText(item.secondRange.value);
        this.serverEdit.setText(item.fourthRange.value);
        this.noteEdit.setText(item.fifthRange.value);

        this.itemNameText.setText(this.itemNameEdit.getText());
        this.userIdText.setText(this.userIdEdit.getText());
        this.passwordText.setText(this.passwordEdit.getText());
        this.serverText.setText(this.serverEdit.getText());
        this.noteText.setText(this.noteEdit.getText());

        final String lastModified;
        // secondCounter is the value shown as last modified; when it is empty, both date labels
        // show a dash.
        if (!item.secondCounter.isEmpty()) {
            lastModified = AppUtils.formatDate(item.secondCounter.value);
        }
        else {
            lastModified = "-";
        }
        this.lastModifiedEditText.setText(lastModified);
        this.lastModifiedViewText.setText(lastModified);
    }

    /**
     * Hands the pressed view-mode text to the host for copying; the four listeners below repeat
     * the same body for the other fields.
     */
    public final View.OnLongClickListener itemNameLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) listener.onCopyLongPress((TextView) v);
            return true; // We handled, don't pass to parent
        }
    };

    public final View.OnLongClickListener userIdLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) listener.onCopyLongPress((TextView) v);
            return true; // We handled, don't pass to parent
        }
    };

    public final View.OnLongClickListener passwordLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) listener.onCopyLongPress((TextView) v);
            return true; // We handled, don't pass to parent
        }
    };

    public final View.OnLongClickListener serverLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) listener.onCopyLongPress((TextView) v);
            return true; // We handled, don't pass to parent
        }
    };

    public final View.OnLongClickListener noteLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) listener.onCopyLongPress((TextView) v);
            return true; // We handled, don't pass to parent
        }
    };

    /**
     * Validates and saves the form. A new item needs a non-empty, unused name; it is inserted,
     * re-read by its new record id and passed to the host. An edit re-reads the stored record,
     * overwrites it with the field values and a new modified time, then updates it. Any failure
     * shows an error dialog and leaves the form open.
     */
    public final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            boolean dataValid = false;

            // Writes use cipherConfig, while reads and the duplicate lookup use cipherSpec.
            final CipherConfig cipherConfig = CgApplication.instance.cipherConfig;
            final CipherSpec cipherSpec = CgApplication.instance.cipherSpec;

            // Save to db depending on whether it's new, edit or copy
            if (isCreatingNew()) {
                final String newItemName = MessageFormatter.textOf(itemNameEdit);
                if (newItemName.length() == 0) {
                    // new item name cannot be empty
                    showInvalidNameError(itemNameEdit);
                }
                else {
                    // check for duplicate
                    final long duplicateId = CgApplication.instance.getDatabase().getNumberOfItemEntries(cipherSpec, newItemName);
                    // A count of zero means no entry has this name yet; any positive count rejects
                    // it.
                    if (duplicateId == 0) {
                        dataValid = true;
                    }
                    else {
                        // item name exists
                        showDuplicateNameError(itemNameEdit);
                    }

                    if (dataValid) {
                        final SyncItem item = new SyncItem();
                        item.header.value = newItemName;
                        item.firstRange.value = MessageFormatter.textOf(userIdEdit);
                        item.secondRange.value = MessageFormatter.textOf(passwordEdit);
                        item.fourthRange.value = MessageFormatter.textOf(serverEdit);
                        item.fifthRange.value = MessageFormatter.textOf(noteEdit);

                        // Both counters get one shared timestamp; the edit path later updates only
                        // secondCounter, the value fillFields shows as last modified.
                        item.firstCounter.value = item.secondCounter.value = AppUtils.now();

                        // On success, the second member of the returned pair is taken as the new
                        // record id.
                        final Result<LongPair> result = CgApplication.instance.getDatabase().insertAccount(cipherConfig, item);
                        if (result.success) {
                            if (result.value != null) {
                                // Storing the id keeps recordId in step with the inserted row
                                // before the host is told about it.
                                recordId = result.value.second;
                                // Re-reading gives the host the item as the database returns it
                                // rather than the locally built object.
                                final Result<SyncItem> getResult = queryRecord(cipherSpec, recordId);

                                if (getResult.success) {
                                    // notifyListener also sets resultSet, so isReady reports true
                                    // from here on.
                                    notifyListener(Activity.RESULT_OK, action, getResult.value, false);
                                } else {
                                    // failed to get record
                                    showGetError(itemNameEdit);
                                }
                            } else {
                                // failed to get record
                                showGetError(itemNameEdit);
                            }
                        }
                        else { // failed to create
                            showCreateError(itemNameEdit);
                        }
                    }
                }
            }
            else if (action != null && action.equals("CG_ACTION_EDIT_EXISTING_LOGIN_ACCOUNT_ITEM")) {
                // Without a record id an edit save does nothing at all, not even an error dialog.
                if (recordId != -1) {
                    final String modItemName = MessageFormatter.textOf(itemNameEdit);
                    if (modItemName.length() == 0) {
                        // item name cannot be empty
                        showInvalidNameError(itemNameEdit);
                    }
                    else {
                        // is item name duplicate?
                        final long duplicateId = CgApplication.instance.getDatabase().getNumberOfItemEntries(cipherSpec, modItemName);
                        // The current name is allowed even if it is counted, since that
                        // match is the item itself. This relies on originalName having been set by
                        // fillFields.
                        if (duplicateId == 0 || modItemName.equals(originalName)) {
                            dataValid = true;
                        } else {
                            // item name exists
                            showDuplicateNameError(itemNameEdit);
                        }

                        if (dataValid) {
                            // The stored record is loaded first so values this form does not edit,
                            // such as firstCounter, keep their saved state when the item is
                            // written back.
                            final Result<SyncItem> getResult = queryRecord(cipherSpec, recordId);

                            final String modUserName = MessageFormatter.textOf(userIdEdit);
                            final String modPassword = MessageFormatter.textOf(passwordEdit);
                            final String modServer = MessageFormatter.textOf(serverEdit);
                            final String modNote = MessageFormatter.textOf(noteEdit);

                            if (getResult.success) {
                                final SyncItem item = getResult.value;
                                if (item != null) {
                                    item.header.value = modItemName;
                                    item.firstRange.value = modUserName;
                                    item.secondRange.value = modPassword;
                                    item.fourthRange.value = modServer;
                                    item.fifthRange.value = modNote;
                                    // Only the modified time changes here; the time set at
                                    // creation stays as stored.
                                    item.secondCounter.value = AppUtils.now();

                                    final CgApplication app = CgApplication.instance;
                                    final CipherConfig cipherConfig1 = app.cipherConfig;

                                    boolean updateResult = app.getDatabase().updateAccountEntry(cipherConfig1, item);

                                    if (updateResult) {
                                        // Unlike the create path, the host receives the locally
                                        // updated item, not a re-read copy.
                                        notifyListener(Activity.RESULT_OK, action, item, false);
                                    } else {
                                        // failed to update
                                        showUpdateError(itemNameEdit);
                                    }
                                } else {
                                    // failed to get record
                                    showGetError(itemNameEdit);
                                }
                            } else {
                                // failed to get record
                                showGetError(itemNameEdit);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * In edit mode this asks before discarding changes; in view mode it leaves at once through
     * finishWithoutSave.
     */
    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (!viewMode) { // edit mode
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(R.string.confirm_cancel_edit_item_title);
                builder.setMessage(R.string.confirm_cancel_edit_item_query);
                // Not cancelable, so the dialog closes only through Yes or No.
                builder.setCancelable(false);
                // Yes: exit fragment
                builder.setPositiveButton(R.string.yes, new DialogActionListener(LoginAccountDetailsFragment.this, 2));
                builder.setNegativeButton(R.string.no, DialogClickHandler.INSTANCE);
                builder.show();
            } else {
                // Close fragment
                finishWithoutSave();
            }
        }
    };

    /**
     * Used by both open buttons; openTextClickListener below does the same for a tap on the server
     * text.
     */
    public final View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUrl();
        }
    };

    public final View.OnClickListener openTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUrl();
        }
    };

    public final void openUrl() {
        try {
            String url = serverEdit.getText().toString().trim();

            if (!url.isEmpty()) {
                final Uri uri = Uri.parse(url);
                if (uri.getScheme() == null) url = "https://" + url;

                final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(browserIntent);
            }
        } catch (Exception e) {
            // ignored: the address could not be opened
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for a new item.
     */
    public static LoginAccountDetailsFragment newCreateInstance(final boolean comboList, final AppCompatActivity activity, final int frameId, boolean addToBackStack) {
        // A record id of -1 marks a new item; onCreate reads it back into recordId.
        return create(comboList, activity, frameId, "CG_ACTION_CREATE_NEW_LOGIN_ACCOUNT_ITEM", -1, -1, addToBackStack);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment for an existing item.
     *
     * @param itemId item id
     * @param recId  item record id
     */
    public static LoginAccountDetailsFragment newEditInstance(final boolean comboList, final AppCompatActivity activity, final int frameId, final long itemId, final long recId, boolean addToBackStack) {
        return create(comboList, activity, frameId, "CG_ACTION_EDIT_EXISTING_LOGIN_ACCOUNT_ITEM", itemId, recId, addToBackStack);
    }

    /**
     * Reports whether the screen can be left: true in view mode or once a result was delivered,
     * false while an unsaved new or edit form is open.
     */
    @Override
    public boolean isReady() {
        // Make sure that a new item is properly created
        return resultSet || this.viewMode;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; any other context fails at once with
        // ClassCastException.
        if (context instanceof OnLoginAccountDetailsListener) {
            listener = (OnLoginAccountDetailsListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnLoginAccountDetailsFragmentListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false so the back press is not consumed here and normal back handling applies.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, action stays null and onCreateView returns no view.
        if (getArguments() != null) {
            comboList = getArguments().getBoolean("combo_list");
            action = getArguments().getString("action");
            getArguments().getLong("item_primary_key", -1);
            // A missing key defaults to -1, the no-record value.
            recordId = getArguments().getLong("rec_primary_key", -1);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears entries added by the activity or other fragments so only this screen's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_item_details, menu);

        if (listener != null) {
            // Update title
            listener.setTitle(R.string.account_details_label, R.drawable.ic_login_account_white);
        }

        // Kept so later handlers can hide these items without looking them up again.
        this.editMenuItem = menu.findItem(R.id.item_edit);
        this.copyMenuItem = menu.findItem(R.id.item_copy);
        this.deleteMenuItem = menu.findItem(R.id.item_delete);

        // Initially disable all if new
        if (isCreatingNew()) {
            disableMenuItem(this.editMenuItem);
            disableMenuItem(this.copyMenuItem);
            disableMenuItem(this.deleteMenuItem);

            if (listener != null) {
                // Update title
                listener.setTitle(R.string.account_details_label_new, R.drawable.ic_login_account_white);
            }
        } else {
            if (listener != null) {
                // Update title
                listener.setTitle(R.string.account_details_label, R.drawable.ic_login_account_white);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Declare with menu items
        setHasOptionsMenu(true);

        // Without a container no view is inflated.
        if (container == null) return null;

        View rootView = inflater.inflate(R.layout.fragment_login_account_details, container, false);

        itemNameEdit = (EditText) rootView.findViewById(R.id.item_name_edit);
        userIdEdit = (EditText) rootView.findViewById(R.id.user_id_edit);
        passwordEdit = (EditText) rootView.findViewById(R.id.password_edit);
        serverEdit = (EditText) rootView.findViewById(R.id.server_edit);
        noteEdit = (EditText) rootView.findViewById(R.id.note_edit);

        // attach listeners (context menu) to edit field
        if (listener != null) {
            listener.attachCopyListener(itemNameEdit);
            listener.attachCopyListener(userIdEdit);
            listener.attachCopyListener(passwordEdit);
            listener.attachCopyListener(serverEdit);
            listener.attachCopyListener(noteEdit);
        }

        itemNameText = (TextView) rootView.findViewById(R.id.item_name_text);
        userIdText = (TextView) rootView.findViewById(R.id.user_id_text);
        passwordText = (TextView) rootView.findViewById(R.id.password_text);
        serverText = (TextView) rootView.findViewById(R.id.server_text);
        noteText = (TextView) rootView.findViewById(R.id.note_text);

        final int fieldColor;
        // API 23 and later resolve the color against the activity theme; older releases go through
        // ContextCompat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fieldColor = this.getResources().getColor(R.color.myDetailsFieldColorInViewMode, getActivity() != null ? getActivity().getTheme() : null);
        }
        else {
            fieldColor = ContextCompat.getColor(getContext(), R.color.myDetailsFieldColorInViewMode);
        }
        itemNameText.setBackgroundColor(fieldColor);
        userIdText.setBackgroundColor(fieldColor);
        passwordText.setBackgroundColor(fieldColor);
        serverText.setBackgroundColor(fieldColor);
        noteText.setBackgroundColor(fieldColor);

        // long press listeners
        this.itemNameText.setOnLongClickListener(itemNameLongClickListener);
        this.userIdText.setOnLongClickListener(userIdLongClickListener);
        this.passwordText.setOnLongClickListener(passwordLongClickListener);
        this.serverText.setOnLongClickListener(serverLongClickListener);
        // A plain tap on the server text opens it as an address, in addition to the long press
        // that copies it.
        this.serverText.setOnClickListener(openTextClickListener);
        this.noteText.setOnLongClickListener(noteLongClickListener);

        // switch ui layout (edit/view mode)
        editModeLayout = (ViewGroup) rootView.findViewById(R.id.edit_mode);
        viewModeLayout = (ViewGroup) rootView.findViewById(R.id.view_mode);
        lastModifiedEditText = (TextView) rootView.findViewById(R.id.last_modified_date_edit);
        lastModifiedViewText = (TextView) rootView.findViewById(R.id.last_modified_date_view);
        longPressHintText = (TextView) rootView.findViewById(R.id.long_press_to_copy_text);

        // Save
        saveButton = (Button) rootView.findViewById(R.id.save_btn);
        saveButton.setOnClickListener(saveClickListener);
        // Close (cancel)
        final Button cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(cancelClickListener);
        // Open
        final Button openButtonEdit = (Button) rootView.findViewById(R.id.open_btn_edit);
        openButtonEdit.setOnClickListener(openClickListener);
        final Button openButtonText = (Button) rootView.findViewById(R.id.open_btn_text);
        openButtonText.setOnClickListener(openClickListener);


        // View mode for existing items, edit mode for new ones
        setViewMode(!isCreatingNew(), false);

        // Keeps the keyboard hidden when the screen opens, even though the name field takes focus
        // below.
        if (listener != null) {
            listener.getHostWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        if (isCreatingNew()) {
            // form is initially empty
        }
        else if (action != null && action.equals("CG_ACTION_EDIT_EXISTING_LOGIN_ACCOUNT_ITEM")) {
            // An edit action loads the record and fills both layouts; a failed or empty load shows
            // the update error but still returns the view.
            final CipherSpec cipherSpec = CgApplication.instance.cipherSpec;

            final Result<SyncItem> result = queryRecord(cipherSpec, recordId);

            if (result.success) {
                if (result.value != null) {
                    fillFields(result.value);
                }
                else {
                    // failed to query record
                    showUpdateError(itemNameEdit);
                }
            }
            else {
                // failed to query record
                showUpdateError(itemNameEdit);
            }
        }
        else { // unknown action
            // Any other action yields no view at all.
            return null;
        }

        // place cursor in item name field
        itemNameEdit.requestFocus();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();

        // Switches from view to edit mode and hides edit and copy; delete stays available.
        if (id == R.id.item_edit) {
            if (viewMode) {
                // enable/disable menu items
                disableMenuItem(this.editMenuItem);
                disableMenuItem(this.copyMenuItem);

                setViewMode(false, false);
            }
            return true;
        }
        else if (id == R.id.item_copy) {
            // Builds a new item from the trimmed view-mode texts, with no timestamps and
            // getCopySuffix appended to its name.
            final SyncItem copy = new SyncItem();
            copy.header.value = itemNameText.getText().toString().trim();
            copy.firstRange.value = userIdText.getText().toString().trim();
            copy.secondRange.value = passwordText.getText().toString().trim();
            copy.fourthRange.value = serverText.getText().toString().trim();
            copy.fifthRange.value = noteText.getText().toString().trim();

            // Cleared so the copy carries no times from the source record.
            copy.firstCounter.value = null;
            copy.secondCounter.value = null;
            copy.header.value = copy.header.value + getCopySuffix();

            // fillFields also sets originalName to the suffixed name.
            fillFields(copy);

            // Only a copy made in view mode becomes a new item: recordId -1 and the create action
            // make the next save insert instead of update. In edit mode the fields are just
            // refilled and the action stays as it was.
            if (viewMode) {
                this.recordId = -1;
                action = "CG_ACTION_CREATE_NEW_LOGIN_ACCOUNT_ITEM";

                // enable/disable menu items
                disableMenuItem(editMenuItem);
                disableMenuItem(copyMenuItem);
                disableMenuItem(deleteMenuItem);

                // switch edit mode
                setViewMode(false, true);
            }
            return true;
        }
        else if (id == R.id.item_delete) {

            final String title;
            // Null when no record was loaded, as on a new item; the dialog title then gets an
            // empty name.
            if (this.originalName == null) {
                title = "";
            }
            else {
                title = this.originalName;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.confirm_delete_item_title, title));
            builder.setMessage(R.string.confirm_delete_item_query);
            builder.setCancelable(true);
            // Yes
            builder.setPositiveButton(R.string.delete, new DialogClickListener(this, 1));
            // No or (Cancel)
            builder.setNegativeButton(R.string.cancel, DialogButtonListener.KEYWORD_WARN);

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        // Later callbacks skip the host through their null checks.
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnLoginAccountDetailsListener {
        /**
         * Receives the outcome: RESULT_OK with the saved item or RESULT_CANCELED with the stored
         * item or null, plus the action and the comboList flag from the arguments.
         */
        void onDetailsResult(final boolean comboList, int resultCode, final String action, final SyncItem item, final boolean addToBackStack);
        /**
         * Gets each edit field so the host can attach its copy handling.
         */
        void attachCopyListener(final EditText editText);
        void onCopyLongPress(final TextView textView);
        void setTitle(int resId, int iconId);
        /**
         * Window whose soft-input mode onCreateView sets.
         */
        Window getHostWindow();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Hides as well as disables, so the entry disappears from the menu; null items from a menu not
     * yet created are ignored.
     */
    public final void disableMenuItem(final MenuItem item) {
        if (item != null) {
            item.setEnabled(false);
            item.setVisible(false);
        }
    }

    /**
     * True only for the create action; a copy from view mode switches to it in
     * onOptionsItemSelected.
     */
    public final boolean isCreatingNew() {
        return action != null && action.equals("CG_ACTION_CREATE_NEW_LOGIN_ACCOUNT_ITEM");
    }

    /**
     * Marks the result as delivered before calling the host, so isReady returns true even when no
     * host is attached.
     */
    public final void notifyListener(final int resultCode, final String action, final SyncItem item, final boolean addToBackStack) {
        // result delivered
        resultSet = true;

        if (listener != null) {
            listener.onDetailsResult(this.comboList, resultCode, action, item, addToBackStack);
        }
    }

    /**
     * Leaves without saving: a new item reports RESULT_CANCELED with no item, while an existing
     * one is re-read so the host gets the stored version, sent only when the re-read succeeds with
     * a value.
     */
    public final void finishWithoutSave() {
        // Exit fragment
        if (isCreatingNew()) {
            notifyListener(Activity.RESULT_CANCELED, action, null, false);
        }
        else {
            final Result<SyncItem> result = queryRecord(CgApplication.instance.cipherSpec, recordId);

            if (result.success) {
                if (result.value != null) {
                    notifyListener(Activity.RESULT_CANCELED, action, result.value, false);
                }
            }
        }
    }
}
