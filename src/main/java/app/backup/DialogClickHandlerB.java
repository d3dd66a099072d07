package app.backup;

import android.content.DialogInterface;

/**
 * Shared dismiss-only button listeners: a click only closes the dialog.
 */
public final class DialogClickHandlerB implements DialogInterface.OnClickListener {

    public static final DialogClickHandlerB HANDLER_0 = new DialogClickHandlerB(0);
    public static final DialogClickHandlerB HANDLER_1 = new DialogClickHandlerB(1);
    public static final DialogClickHandlerB HANDLER_2 = new DialogClickHandlerB(2);
    public static final DialogClickHandlerB HANDLER_3 = new DialogClickHandlerB(3);
    public static final DialogClickHandlerB HANDLER_4 = new DialogClickHandlerB(4);
    public static final DialogClickHandlerB HANDLER_5 = new DialogClickHandlerB(5);
    public static final DialogClickHandlerB HANDLER_6 = new DialogClickHandlerB(6);
    public static final DialogClickHandlerB HANDLER_7 = new DialogClickHandlerB(7);
    public static final DialogClickHandlerB HANDLER_8 = new DialogClickHandlerB(8);
    public static final DialogClickHandlerB HANDLER_9 = new DialogClickHandlerB(9);
    public static final DialogClickHandlerB HANDLER_10 = new DialogClickHandlerB(10);
    public static final DialogClickHandlerB HANDLER_11 = new DialogClickHandlerB(11);
    public static final DialogClickHandlerB HANDLER_12 = new DialogClickHandlerB(12);
    // The names the dialogs use for the shared instances.
    public static final DialogClickHandlerB INSTANCE = HANDLER_0;
    public static final DialogClickHandlerB CREATE_ERROR = HANDLER_1;
    public static final DialogClickHandlerB UPDATE_ERROR = HANDLER_2;
    public static final DialogClickHandlerB ERASE_CANCEL = HANDLER_3;
    public static final DialogClickHandlerB ERROR_OK = HANDLER_4;
    public static final DialogClickHandlerB CANCEL_HANDLER = HANDLER_5;
    public static final DialogClickHandlerB OK_HANDLER = HANDLER_6;
    public static final DialogClickHandlerB ERROR = HANDLER_7;
    public static final DialogClickHandlerB NOTICE = HANDLER_8;
    public final int which;

    public DialogClickHandlerB(int i) {
        this.which = i;
    }

    // Nothing to do: the dialog closes itself after the click.
    @Override
    public final void onClick(DialogInterface obj, int i) {
    }
}
