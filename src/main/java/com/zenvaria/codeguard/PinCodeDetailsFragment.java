/*
 * Shows, creates, edits, copies and deletes a single PIN code item, switching between a read-only
 * view layout and an editable form. The factory methods store the action, list flag and record key
 * as arguments and place the fragment in a container. onCreate reads those arguments back, and
 * onCreateView loads the stored entry through loadItem when editing. The host activity must
 * implement OnPinCodeDetailsFragmentListener, which supplies the window, toolbar title and
 * clipboard copy and receives each outcome through onResult. The action string decides the
 * starting mode, which menu items show and which save path runs.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import text.MessageFormatter;
import util.AppUtils;

import app.backup.BackPressHandler;
import app.backup.BackupState;
import app.backup.Checkable;
import app.backup.CipherConfig;
import app.backup.CipherSpec;
import app.backup.CipherText;
import app.backup.CounterValue;
import app.backup.DialogActionListener;
import app.backup.DialogClickHandler;
import app.backup.DialogClickHandlerB;
import app.backup.ErrorDialogFragment;
import app.backup.FragmentDeleteListener;
import app.backup.LongPair;
import app.backup.Result;

public class PinCodeDetailsFragment
extends ErrorDialogFragment
implements BackPressHandler, Checkable {
    public static final String TAG = PinCodeDetailsFragment.class.getSimpleName();
    private static final String ARG_COMBO_LIST = "combo_list";
    private static final String ARG_ACTION = "action";
    private static final String ARG_ITEM_PRIMARY_KEY = "item_primary_key";
    private static final String ARG_REC_PRIMARY_KEY = "rec_primary_key";
    /**
     * Set in onAttach and cleared in onDetach, so every use below checks it for null first.
     */
    public OnPinCodeDetailsFragmentListener listener;
    public boolean comboList;
    /**
     * Holds either the create or the edit action string. The copy menu command can change it from
     * edit to create at run time.
     */
    public String action;
    /**
     * The name as last loaded or copied. updateExistingItem compares against it so that an item
     * may keep its own name without failing the duplicate check.
     */
    public String itemName;
    /**
     * The key of the stored record, or -1 when creating. saveNewItem fills it in after an insert,
     * and updateExistingItem does nothing while it is -1.
     */
    public long recordPrimaryKey;
    /**
     * Starts as TRUE and is replaced by setViewMode. A Boolean is used here, so callers unbox it
     * with booleanValue().
     */
    public Boolean viewMode = Boolean.TRUE;
    /**
     * Becomes true only in notifyResult, after a save, a cancel or a reported result. isReady uses
     * it.
     */
    public boolean changed = false;
    public ViewGroup editModeContainer;
    public ViewGroup viewModeContainer;
    public EditText itemNameEdit;
    public TextView itemNameText;
    public EditText codeEdit;
    public TextView codeText;
    public EditText noteEdit;
    public TextView noteText;
    public TextView lastModifiedEdit;
    public TextView lastModifiedView;
    public TextView copyHintText;
    public Button saveButton;
    public MenuItem editMenuItem;
    public MenuItem copyMenuItem;
    public MenuItem deleteMenuItem;

    /**
     * Passes -1 for both keys because a new item has no stored record yet.
     */
    public static PinCodeDetailsFragment newCreateInstance(boolean comboList, AppCompatActivity appCompatActivity, int containerId, boolean addToBackStack) {
        return PinCodeDetailsFragment.newInstance(comboList, appCompatActivity, containerId, "CG_ACTION_CREATE_NEW_PIN_CODE_ITEM", -1L, -1L, addToBackStack);
    }

    public static PinCodeDetailsFragment newEditInstance(boolean comboList, AppCompatActivity appCompatActivity, int containerId, long itemPrimaryKey, long recordPrimaryKey, boolean addToBackStack) {
        return PinCodeDetailsFragment.newInstance(comboList, appCompatActivity, containerId, "CG_ACTION_EDIT_EXISTING_PIN_CODE_ITEM", itemPrimaryKey, recordPrimaryKey, addToBackStack);
    }

    /**
     * Stores the arguments before the transaction, so they are present when onCreate runs. It then
     * replaces whatever is in containerId, tagged with TAG.
     */
    public static PinCodeDetailsFragment newInstance(boolean comboList, AppCompatActivity appCompatActivity, int containerId, String action, long itemPrimaryKey, long recordPrimaryKey, boolean addToBackStack) {
        PinCodeDetailsFragment pinCodeDetailsFragment = new PinCodeDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_COMBO_LIST, comboList);
        bundle.putString(ARG_ACTION, action);
        bundle.putLong(ARG_ITEM_PRIMARY_KEY, itemPrimaryKey);
        bundle.putLong("rec_primary_key", recordPrimaryKey);
        pinCodeDetailsFragment.setArguments(bundle);
        FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();
        // The two branches differ only in addToBackStack. With a back stack entry, Back pops this
        // fragment and restores the previous one.
        if (addToBackStack) {
            fragmentManager
                    .beginTransaction()
                    .replace(
                            containerId,
                            pinCodeDetailsFragment,
                            TAG
                    )
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .addToBackStack(TAG)
                    .commit();
            return pinCodeDetailsFragment;
        } else {
            fragmentManager
                    .beginTransaction()
                    .replace(
                            containerId,
                            pinCodeDetailsFragment,
                            TAG
                    )
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .commit();
            return pinCodeDetailsFragment;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface. If the cast fails, it is
        // rethrown as a ClassCastException whose message is built from the context.
        try {
            this.listener = (OnPinCodeDetailsFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(MessageFormatter.build(context, new StringBuilder(),
                    " must implement OnPinCodeDetailsFragmentListener"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean isReady() {
        // True once a result has been reported, or while the form is only being viewed. An open
        // form with unsaved input therefore reports not ready. viewMode is unboxed here, so it
        // must never be null.
        return this.changed || this.viewMode;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Defaults to -1 when a key is absent, matching the value the create factory stores.
        if (this.getArguments() != null) {
            this.comboList = this.getArguments().getBoolean(ARG_COMBO_LIST);
            this.action = this.getArguments().getString(ARG_ACTION);
            this.getArguments().getLong(ARG_ITEM_PRIMARY_KEY, -1L);
            this.recordPrimaryKey = this.getArguments().getLong("rec_primary_key", -1L);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Without a parent container no view is built, and none of the view fields are set.
        if (group == null) {
            return null;
        }
        this.setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_pin_code_details, group, false);
        this.itemNameEdit = (EditText) view.findViewById(R.id.item_name_edit);
        this.codeEdit = (EditText) view.findViewById(R.id.code_edit);
        this.noteEdit = (EditText) view.findViewById(R.id.note_edit);
        // Lets the host attach its own handling to each of the three input fields before they are
        // used.
        OnPinCodeDetailsFragmentListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.bindEditText(this.itemNameEdit);
            this.listener.bindEditText(this.codeEdit);
            this.listener.bindEditText(this.noteEdit);
        }
        this.itemNameText = (TextView) view.findViewById(R.id.item_name_text);
        this.codeText = (TextView) view.findViewById(R.id.code_text);
        this.noteText = (TextView) view.findViewById(R.id.note_text);
        int sdkInt = Build.VERSION.SDK_INT;
        // The themed getColor overload needs API 23; older releases go through ContextCompat.
        int color = sdkInt >= 23 ? this.getResources().getColor(R.color.myDetailsFieldColorInViewMode, this.getActivity() != null ? this.getActivity().getTheme() : null) : ContextCompat.getColor(this.getContext(), R.color.myDetailsFieldColorInViewMode);
        this.itemNameText.setBackgroundColor(color);
        this.codeText.setBackgroundColor(color);
        this.noteText.setBackgroundColor(color);
        // A long press on any shown field copies its text through the listener. copyHintText shows
        // only in view mode to announce this.
        this.itemNameText.setOnLongClickListener(this.nameLongClickListener);
        this.codeText.setOnLongClickListener(this.codeLongClickListener);
        this.noteText.setOnLongClickListener(this.noteLongClickListener);
        this.editModeContainer = (ViewGroup) view.findViewById(R.id.edit_mode);
        this.viewModeContainer = (ViewGroup) view.findViewById(R.id.view_mode);
        this.lastModifiedEdit = (TextView) view.findViewById(R.id.last_modified_date_edit);
        this.lastModifiedView = (TextView) view.findViewById(R.id.last_modified_date_view);
        this.copyHintText = (TextView) view.findViewById(R.id.long_press_to_copy_text);
        this.saveButton = (Button) view.findViewById(R.id.save_btn);
        this.saveButton.setOnClickListener(this.saveClickListener);
        ((Button) view.findViewById(R.id.cancel_btn)).setOnClickListener(this.cancelClickListener);
        // Existing items open in view mode and new items open directly in the edit form.
        // setViewMode touches the containers and the save button, so it must come after they are
        // looked up.
        this.setViewMode(!this.isCreatingNew(), false);
        currentListener = this.listener;
        if (currentListener != null) {
            // 2 = SOFT_INPUT_STATE_HIDDEN
            currentListener.getWindow().setSoftInputMode(2);
        }
        // When editing, the record is read from the database with the application's cipher spec.
        // On failure the fields stay empty and an update error is shown.
        if (!this.isCreatingNew()) {
            String currentAction = this.action;
            boolean editing = currentAction != null && currentAction.equals("CG_ACTION_EDIT_EXISTING_PIN_CODE_ITEM");
            // An action that is neither create nor edit returns no view from this point.
            if (!editing) {
                return null;
            }
            Result<BackupState> result = PinCodeDetailsFragment.loadItem(CgApplication.instance.cipherSpec, this.recordPrimaryKey);
            if (result.success && result.value != null) {
                this.displayItem(result.value);
            } else {
                this.showUpdateError(this.itemNameEdit);
            }
        }
        this.itemNameEdit.requestFocus();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing first removes items already in the menu, so only this fragment's three items
        // remain.
        menu.clear();
        menuInflater.inflate(R.menu.menu_item_details, menu);
        this.editMenuItem = menu.findItem(R.id.item_edit);
        this.copyMenuItem = menu.findItem(R.id.item_copy);
        this.deleteMenuItem = menu.findItem(R.id.item_delete);
        OnPinCodeDetailsFragmentListener currentListener;
        // A new item has nothing to edit, copy or delete, so all three are hidden and the toolbar
        // shows the "new" title.
        if (this.isCreatingNew()) {
            this.hideMenuItem(this.editMenuItem);
            this.hideMenuItem(this.copyMenuItem);
            this.hideMenuItem(this.deleteMenuItem);
            currentListener = this.listener;
            if (currentListener == null) return;
            currentListener.setToolbarTitle(R.string.pin_details_label_new, R.drawable.ic_pin_code_white);
        } else {
            currentListener = this.listener;
            if (currentListener == null) return;
            currentListener.setToolbarTitle(R.string.pin_details_label, R.drawable.ic_pin_code_white);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Edit is acted on only from view mode. It hides edit and copy but leaves delete visible,
        // then opens the form with the edit title.
        if (itemId == R.id.item_edit) {
            if (this.viewMode.booleanValue()) {
                this.hideMenuItem(this.editMenuItem);
                this.hideMenuItem(this.copyMenuItem);
                this.setViewMode(false, false);
            }
            return true;
        }
        // The values are taken from the read-only text views, which hold what was last loaded.
        // They are then written into both the edit fields and the view fields.
        if (itemId == R.id.item_copy) {
            // Fill the form with a copy of the shown item, to be saved as a new item
            CipherText nameValue = new CipherText();
            CounterValue modifiedHolder = new CounterValue();
            CipherText codeValue = new CipherText();
            CipherText noteValue = new CipherText();
            nameValue.value = this.itemNameText.getText().toString().trim();
            codeValue.value = this.codeText.getText().toString().trim();
            noteValue.value = this.noteText.getText().toString().trim();
            // The holder gets no value, so the date fields show "-" whenever isEmpty reports an
            // empty holder.
            modifiedHolder.value = null;
            // The name gets getCopySuffix() appended. For example, "Bank" becomes "Bank" followed
            // by that suffix, so the copy does not collide with the original in the duplicate-name
            // check.
            nameValue.value = this.itemNameText.getText().toString().trim() + this.getCopySuffix();
            this.itemName = nameValue.trimmed();
            this.itemNameEdit.setText(nameValue.trimmed());
            this.codeEdit.setText(codeValue.value);
            this.noteEdit.setText(noteValue.value);
            this.itemNameText.setText(this.itemNameEdit.getText());
            this.codeText.setText(this.codeEdit.getText());
            this.noteText.setText(this.noteEdit.getText());
            String lastModified = modifiedHolder.isEmpty() ? "-" : AppUtils.formatDate(modifiedHolder.value);
            this.lastModifiedEdit.setText(lastModified);
            this.lastModifiedView.setText(lastModified);
            // Only from view mode does the fragment switch to the create action and reset the key
            // to -1. After that, the save button runs saveNewItem, and the copy is stored as a new
            // record instead of overwriting the original.
            if (this.viewMode.booleanValue()) {
                this.recordPrimaryKey = -1L;
                this.action = "CG_ACTION_CREATE_NEW_PIN_CODE_ITEM";
                this.hideMenuItem(this.editMenuItem);
                this.hideMenuItem(this.copyMenuItem);
                this.hideMenuItem(this.deleteMenuItem);
                this.setViewMode(false, true);
            }
            return true;
        }
        if (itemId == R.id.item_delete) {
            // A null name becomes empty so that the dialog title can still be formatted.
            String name = this.itemName;
            if (name == null) {
                name = "";
            }
            // Deletion waits for the positive button of this dialog, which can be dismissed with
            // Back. The negative button uses the shared handler instance.
            new AlertDialog.Builder(this.requireActivity())
                    .setTitle(this.getString(R.string.confirm_delete_item_title, name))
                    .setMessage(R.string.confirm_delete_item_query)
                    .setIcon(0)
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete, new FragmentDeleteListener(this, 5))
                    .setNegativeButton(R.string.cancel, DialogClickHandlerB.INSTANCE)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle bundle) {
        super.onViewStateRestored(bundle);
    }

    /**
     * Fills both the edit fields and the view fields from one loaded entry, taking name, code and
     * note from header, primary and secondary. The date shown comes from secondCounter, and is "-"
     * when it is empty.
     */
    public final void displayItem(@NonNull BackupState backupState) {
        this.itemName = backupState.header.trimmed();
        this.itemNameEdit.setText(backupState.header.trimmed());
        this.codeEdit.setText(backupState.primary.value);
        this.noteEdit.setText(backupState.secondary.value);
        this.itemNameText.setText(this.itemNameEdit.getText());
        this.codeText.setText(this.codeEdit.getText());
        this.noteText.setText(this.noteEdit.getText());
        String lastModified = backupState.secondCounter.isEmpty() ? "-" : AppUtils.formatDate(backupState.secondCounter.value);
        this.lastModifiedEdit.setText(lastModified);
        this.lastModifiedView.setText(lastModified);
    }

    /**
     * Shows exactly one of the two containers. The save button is enabled only in the form. The
     * title is the plain label in view mode, the copy label when copying, and the edit label
     * otherwise.
     */
    public final void setViewMode(boolean viewMode, boolean copying) {
        this.viewMode = viewMode;
        if (viewMode) {
            this.editModeContainer.setVisibility(8);
            this.viewModeContainer.setVisibility(0);
            this.copyHintText.setVisibility(0);
            this.saveButton.setEnabled(false);
        } else {
            this.editModeContainer.setVisibility(0);
            this.viewModeContainer.setVisibility(8);
            this.copyHintText.setVisibility(8);
            this.saveButton.setEnabled(true);
        }
        OnPinCodeDetailsFragmentListener onPinCodeDetailsFragmentListener = this.listener;
        if (onPinCodeDetailsFragmentListener != null) {
            int titleRes = viewMode ? R.string.pin_details_label : (copying ? R.string.pin_details_label_copy : R.string.pin_details_label_edit);
            onPinCodeDetailsFragmentListener.setToolbarTitle(titleRes, R.drawable.ic_pin_code_white);
        }
    }

    public final boolean isCreatingNew() {
        String currentAction = this.action;
        boolean creating = currentAction != null && currentAction.equals("CG_ACTION_CREATE_NEW_PIN_CODE_ITEM");
        return creating;
    }

    @NonNull
    public static Result<BackupState> loadItem(@NonNull CipherSpec cipherSpec, long recordPrimaryKey) {
        return CgApplication.instance.getDatabase().getPinEntry(cipherSpec, recordPrimaryKey);
    }

    /**
     * Both disabling and hiding are applied, so the item cannot be triggered even if it is shown
     * again elsewhere. A null item, such as one from before the menu exists, is ignored.
     */
    public final void hideMenuItem(MenuItem menuItem) {
        if (menuItem != null) {
            menuItem.setEnabled(false);
            menuItem.setVisible(false);
        }
    }

    /**
     * For a new item, a result with code 0 and no state is reported. For an existing one, the
     * stored entry is reloaded and reported, so the host gets the unchanged record. If that load
     * fails or gives no value, nothing is reported and changed stays false.
     */
    public final void finishWithoutSaving() {
        if (this.isCreatingNew()) {
            this.notifyResult(0, this.action, null, false);
        } else {
            Result<BackupState> result = PinCodeDetailsFragment.loadItem(CgApplication.instance.cipherSpec, this.recordPrimaryKey);
            if (result.success) {
                BackupState backupState = result.value;
                if (backupState != null) {
                    this.notifyResult(0, this.action, backupState, false);
                }
            }
        }
    }

    /**
     * Sets changed before calling the host, so isReady reports true from this call onward, even
     * when no listener is attached.
     */
    public final void notifyResult(int resultCode, String action, BackupState backupState, boolean refreshList) {
        this.changed = true;
        OnPinCodeDetailsFragmentListener onPinCodeDetailsFragmentListener = this.listener;
        if (onPinCodeDetailsFragmentListener != null) {
            onPinCodeDetailsFragmentListener.onResult(this.comboList, resultCode, action, backupState, refreshList);
        }
    }

    /**
     * Each long-click handler passes the pressed view itself to the listener, and returns true to
     * consume the event.
     */
    public final View.OnLongClickListener nameLongClickListener = view -> {
        if (PinCodeDetailsFragment.this.listener != null) {
            PinCodeDetailsFragment.this.listener.copyFieldToClipboard((TextView) view);
        }
        return true;
    };
    public final View.OnLongClickListener codeLongClickListener = view -> {
        if (PinCodeDetailsFragment.this.listener != null) {
            PinCodeDetailsFragment.this.listener.copyFieldToClipboard((TextView) view);
        }
        return true;
    };
    public final View.OnLongClickListener noteLongClickListener = view -> {
        if (PinCodeDetailsFragment.this.listener != null) {
            PinCodeDetailsFragment.this.listener.copyFieldToClipboard((TextView) view);
        }
        return true;
    };
    /**
     * Picks the save path from the current action. With any other action the click does nothing.
     */
    public final View.OnClickListener saveClickListener = view -> {
        if (PinCodeDetailsFragment.this.isCreatingNew()) {
            PinCodeDetailsFragment.this.saveNewItem();
        } else if (PinCodeDetailsFragment.this.isEditingExisting()) {
            PinCodeDetailsFragment.this.updateExistingItem();
        }
    };
    /**
     * In edit mode the user must confirm leaving unsaved input, and the dialog cannot be dismissed
     * with Back. In view mode there is nothing to lose, so the fragment finishes at once.
     */
    public final View.OnClickListener cancelClickListener = view -> {
        if (!PinCodeDetailsFragment.this.viewMode.booleanValue()) {
            Fragment fragment = PinCodeDetailsFragment.this;
            new AlertDialog.Builder(fragment.requireActivity())
                    .setTitle(R.string.confirm_cancel_edit_item_title)
                    .setMessage(R.string.confirm_cancel_edit_item_query)
                    .setIcon(0)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogActionListener(fragment, 6))
                    .setNegativeButton(R.string.no, DialogClickHandler.INSTANCE)
                    .show();
        } else {
            PinCodeDetailsFragment.this.finishWithoutSaving();
        }
    };

    /**
     * Reads the name with MessageFormatter.textOf. It checks that the name is not empty and that
     * no entry with that name exists, then inserts an entry whose creation and modification times
     * are both set to the same now() value.
     */
    private void saveNewItem() {
        CipherConfig cipherConfig = CgApplication.instance.cipherConfig;
        CipherSpec cipherSpec = CgApplication.instance.cipherSpec;
        String name = MessageFormatter.textOf(this.itemNameEdit);
        if (name.length() == 0) {
            this.showInvalidNameError(this.itemNameEdit);
        } else if (CgApplication.instance.getDatabase().getNumberOfItemEntries(cipherSpec, name) != 0L) {
            this.showDuplicateNameError(this.itemNameEdit);
        } else {
            Result<?> result;
            BackupState backupState = new BackupState();
            backupState.header.value = name;
            backupState.primary.value = MessageFormatter.textOf(this.codeEdit);
            backupState.secondary.value = MessageFormatter.textOf(this.noteEdit);
            backupState.firstCounter.value = AppUtils.now();
            backupState.secondCounter.value = backupState.firstCounter.value;
            result = CgApplication.instance.getDatabase().insertPin(cipherConfig, backupState);
            if (result.success) {
                if (result.value != null) {
                    // The second value of the returned pair is taken as the new record key. It is
                    // kept so that a later update or copy refers to the stored record.
                    LongPair longPair = (LongPair) result.value;
                    this.recordPrimaryKey = longPair.second;
                    // The new record is read back, and that stored copy is reported to the host
                    // instead of the local object.
                    result = PinCodeDetailsFragment.loadItem(cipherSpec, this.recordPrimaryKey);
                    if (result.success) {
                        this.notifyResult(-1, this.action, (BackupState) result.value, false);
                        return;
                    }
                }
                // Reached when the insert succeeded but returned no pair, or when reading the new
                // record back failed.
                this.showGetError(this.itemNameEdit);
            } else {
                this.showCreateError(this.itemNameEdit);
            }
        }
    }

    private void updateExistingItem() {
        CipherConfig cipherConfig = CgApplication.instance.cipherConfig;
        CipherSpec cipherSpec = CgApplication.instance.cipherSpec;
        // Does nothing when there is no stored record, for example while the key is still -1.
        if (this.recordPrimaryKey == -1L) {
            return;
        }
        String name = MessageFormatter.textOf(this.itemNameEdit);
        if (name.length() == 0) {
            this.showInvalidNameError(this.itemNameEdit);
        } else if (CgApplication.instance.getDatabase().getNumberOfItemEntries(cipherSpec, name) != 0L && !name.equals(this.itemName)) {
            this.showDuplicateNameError(this.itemNameEdit);
        } else {
            boolean updated;
            // The stored entry is reloaded and only its name, code, note and modification time are
            // overwritten. Its other fields, such as the creation time in firstCounter, are kept
            // as stored.
            Result<BackupState> result = PinCodeDetailsFragment.loadItem(cipherSpec, this.recordPrimaryKey);
            if (result.success) {
                String code = MessageFormatter.textOf(this.codeEdit);
                String note = MessageFormatter.textOf(this.noteEdit);
                BackupState backupState = result.value;
                if (backupState != null) {
                    backupState.header.value = name;
                    backupState.primary.value = code;
                    backupState.secondary.value = note;
                    // Only the modification time is renewed. This is the value displayItem shows
                    // as last modified.
                    backupState.secondCounter.value = AppUtils.now();
                    updated = CgApplication.instance.getDatabase().updatePinEntry(cipherConfig, backupState);
                    if (updated) {
                        this.notifyResult(-1, this.action, backupState, false);
                    } else {
                        this.showUpdateError(this.itemNameEdit);
                    }
                } else {
                    this.showGetError(this.itemNameEdit);
                }
            } else {
                this.showGetError(this.itemNameEdit);
            }
        }
    }

    /**
     * Matches the edit action string exactly. A null action counts as neither editing nor
     * creating.
     */
    private boolean isEditingExisting() {
        String currentAction = this.action;
        boolean editing = currentAction != null && currentAction.equals("CG_ACTION_EDIT_EXISTING_PIN_CODE_ITEM");
        return editing;
    }

    /**
     * Implemented by the host activity. It lets the fragment bind fields, set the soft-input mode
     * and toolbar, copy text, and report each result. The report carries the list flag, the result
     * code, the action, the entry and the refresh flag.
     */
    public interface OnPinCodeDetailsFragmentListener {
        void bindEditText(EditText editText);

        Window getWindow();

        void setToolbarTitle(int titleRes, int iconRes);

        void onResult(boolean comboList, int resultCode, String action, BackupState backupState, boolean refreshList);

        void copyFieldToClipboard(TextView textView);
    }

}
