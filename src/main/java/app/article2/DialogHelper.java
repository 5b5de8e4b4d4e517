/*
 * Builds the app's message and progress dialogs. showMessage closes the remembered message, shows
 * its own and then remembers it, so at most one message from here is open at a time.
 * dismissMessage closes the message and forgets it. Because the reference is weak, this class does
 * not keep a message alive once nothing else holds it.
 */
package app.article2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import cz.alvozo.computer.R;
import cz.alvozo.computer.ui.CircleProgressBar;

import java.lang.ref.WeakReference;

/**
 * Message and progress dialogs. The last message shown is remembered, so a new action can close a
 * message that an earlier one left open.
 */
public class DialogHelper {

    /**
     * Starts empty; get returns null until a message is shown, and again after dismissMessage.
     */
    private static WeakReference<Dialog> messageRef = new WeakReference<>(null);

    /**
     * A spinner on a transparent window. It cannot be cancelled: the task that shows it closes it.
     */
    public static Dialog createProgressDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The spinner is the whole content, with no title and no buttons.
        dialog.setContentView(new CircleProgressBar(context, null));
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither back nor a touch outside closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * One OK button, which closes the message and then calls onClick with a null view. A null
     * title shows the message alone. A message still open from before is closed first.
     */
    public static void showMessage(String title, String message, View.OnClickListener onClick, Context context) {
        dismissMessage();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                (dialogInterface, i) -> onMessageConfirmed(onClick, dialogInterface, i));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Stored after show, so dismissMessage finds the dialog that was opened last.
        messageRef = new WeakReference<>(dialog);
    }

    private static void onMessageConfirmed(View.OnClickListener onClick, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (onClick != null)
            onClick.onClick(null);
    }

    public static void dismissMessage() {
        Dialog dialog = messageRef.get();
        // A dialog already closed by its OK button is skipped.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        // Cleared in every case, so a second call does nothing.
        messageRef = new WeakReference<>(null);
    }
}
