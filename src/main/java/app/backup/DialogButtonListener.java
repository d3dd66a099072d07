package app.backup;

import android.content.DialogInterface;

/**
 * Dialog button listeners; the shared instances differ only by index.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public static final DialogButtonListener DEFAULT_DISMISS = new DialogButtonListener(0);
    public static final DialogButtonListener KEYWORD_WARN = new DialogButtonListener(1);
    public static final DialogButtonListener ACTIVITY_NOTICE = new DialogButtonListener(2);
    public static final DialogButtonListener ITEM_NOTICE = new DialogButtonListener(3);
    public static final DialogButtonListener LIST_NOTICE = new DialogButtonListener(4);
    public static final DialogButtonListener FILE_NOTICE = new DialogButtonListener(5);
    public static final DialogButtonListener OTHER_NOTICE = new DialogButtonListener(6);
    public static final DialogButtonListener CREATE_ITEM_CANCEL = new DialogButtonListener(7);
    public static final DialogButtonListener KEEP_LOGIN_CANCEL = new DialogButtonListener(8);

    public final int index;

    public DialogButtonListener(int index) {
        this.index = index;
    }

    // Every button only closes its dialog; no further action is taken
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
