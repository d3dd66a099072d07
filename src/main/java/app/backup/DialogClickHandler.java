package app.backup;

import android.content.DialogInterface;

/**
 * Shared dismiss-only button listeners: a click only closes the dialog.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public static final DialogClickHandler HANDLER_0 = new DialogClickHandler(0);
    public static final DialogClickHandler HANDLER_1 = new DialogClickHandler(1);
    public static final DialogClickHandler HANDLER_2 = new DialogClickHandler(2);
    public static final DialogClickHandler HANDLER_3 = new DialogClickHandler(3);
    public static final DialogClickHandler HANDLER_4 = new DialogClickHandler(4);
    public static final DialogClickHandler HANDLER_5 = new DialogClickHandler(5);
    public static final DialogClickHandler HANDLER_6 = new DialogClickHandler(6);
    public static final DialogClickHandler HANDLER_7 = new DialogClickHandler(7);
    public static final DialogClickHandler HANDLER_8 = new DialogClickHandler(8);
    public static final DialogClickHandler HANDLER_9 = new DialogClickHandler(9);
    public static final DialogClickHandler HANDLER_10 = new DialogClickHandler(10);
    public static final DialogClickHandler HANDLER_11 = new DialogClickHandler(11);
    // The names the dialogs use for the shared instances.
    public static final DialogClickHandler INSTANCE = HANDLER_0;
    public static final DialogClickHandler NEW_LOGIN_CANCEL = HANDLER_1;
    // Picking a row of a single-choice list only checks it; the list view records the choice.
    public static final DialogClickHandler ITEM_TYPE_SELECTED = HANDLER_2;
    public static final DialogClickHandler FOLDER_DELETE_CANCEL = HANDLER_3;
    public static final DialogClickHandler DUPLICATE_NAME = HANDLER_4;
    public static final DialogClickHandler LOAD_ERROR = HANDLER_5;
    public static final DialogClickHandler KEEP_CANCEL = HANDLER_6;
    public static final DialogClickHandler NO_BACKUPS_OK = HANDLER_7;
    public final int which;

    public DialogClickHandler(int i) {
        this.which = i;
    }

    // Nothing to do: the dialog closes itself after the click.
    @Override
    public final void onClick(DialogInterface obj, int i) {
    }
}
