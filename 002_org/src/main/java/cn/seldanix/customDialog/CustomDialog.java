package cn.seldanix.customDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's two-button prompt. Callers keep it as a Dialog and cast it back to reach
 * getButton() after show().
 */
public class CustomDialog extends AlertDialog {

    protected CustomDialog(Context context) {
        super(context);
    }

    /** A prompt with a title (none if null), a message and a positive and a negative button. */
    public static CustomDialog CreateDialog(Context context, String title, String message,
            String positive_text, String negative_text,
            DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        CustomDialog dialog = new CustomDialog(context);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setButton(BUTTON_POSITIVE, positive_text, positive_listener);
        dialog.setButton(BUTTON_NEGATIVE, negative_text, negative_listener);
        return dialog;
    }

    /**
     * The new-version prompt, with the release notes as its message; a touch outside does not
     * dismiss it, so it is answered with one of its buttons or back.
     */
    public static CustomDialog CreateUpdateDialog(Context context, String title, String message,
            String positive_text, String negative_text,
            DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        CustomDialog dialog = CreateDialog(context, title, message, positive_text, negative_text,
                positive_listener, negative_listener);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
