/*
 * Lets a user enter a promo code in a dialog, sends it on a background task and shows a message
 * for the returned result code. It also runs background sync tasks that refresh the subscription.
 * A single shared instance holds one listener, which is told after every code attempt and after
 * each sync whose context is still alive. Input flows through showPromoCode, the entry dialog,
 * submitInput, redeemCode and showResult. Result 3 leads to redeemOrLogin, and error messages
 * reopen the entry dialog with the code filled in.
 */
package app.article2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import cz.dornetix.login.CNCLogin;
import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.Tools;
import cz.alvozo.computer.R;

import java.lang.ref.WeakReference;

public class PromoCodeManager {

    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from building
     * separate instances.
     */
    private static volatile PromoCodeManager instance;
    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    private PromoListener listener;

    private void showPromoDialog(String initialCode, Context context) {
        // Inflated without a parent because the builder attaches the view as the dialog content.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.edittext_promocode, null, false);
        EditText codeField = dialogView.findViewById(R.id.dialog_promocode);
        codeField.setText(initialCode);
        codeField.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.promocode_title);
        builder.setMessage(R.string.promocode_text);
        builder.setView(dialogView);
        // The entered text is read only when the positive button is pressed, inside submitInput.
        builder.setPositiveButton(R.string.send,
                (dialogInterface, i) -> submitInput(codeField, context, dialogInterface, i));
        builder.setNegativeButton(R.string.cancel,
                (dialogInterface, i) -> cancelDialog(dialogInterface, i));

        Dialog dlg = builder.create();
        // A tap outside the dialog cannot discard the typed text.
        dlg.setCanceledOnTouchOutside(false);
        // The window can be null, hence the check; the keyboard is asked to appear for the focused
        // field.
        if (dlg.getWindow() != null)
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    public static synchronized PromoCodeManager getInstance() {
        if (instance == null)
            instance = new PromoCodeManager();
        return instance;
    }

    private void redeemOrLogin(String code, Context context) {
        // Logged-in users go straight to submitCode; others get a warning whose button runs
        // openLogin.
        if (CNCLogin.isLoggedIn()) {
            submitCode(code, context);
        } else {
            View.OnClickListener onClick = (view) -> openLogin(context, view);
            Tools.showMessage(
                    context.getString(R.string.warning),
                    context.getString(R.string.czech_post_code),
                    context.getString(R.string.promocode_login),
                    onClick,
                    context);
        }
    }

    private void showResult(String code, int result, Context context) {
        // Each known code maps to a message string, and unknown codes fall to error_unknown. Code
        // 3 shows no message here and instead hands the code to redeemOrLogin. For example, 7
        // picks promocode_many_attempts and -2 picks error_no_connection.
        int msg = 0;
        switch (result) {
            case -1:
                msg = R.string.promocode_invalid;
                break;
            case 1:
                msg = R.string.promocode_used;
                break;
            case 2:
                msg = R.string.promocode_accepted;
                break;
            case 3:
                redeemOrLogin(code, context);
                return;
            case 4:
                msg = R.string.promocode_no_login;
                break;
            case 5:
                msg = R.string.promocode_already_active;
                break;
            case 6:
                msg = R.string.promocode_system_error;
                break;
            case 7:
                msg = R.string.promocode_many_attempts;
                break;
            case -2:
                msg = R.string.error_no_connection;
                break;
            default:
                msg = R.string.error_unknown;
        }
        // msg is reassigned in the switch, so it is copied into a final local before the lambda
        // can capture it.
        final int status = result, messageRes = msg;
        View.OnClickListener onClick = (view) -> {
            retryOnError(status, code, context, view);
        };
        // Success (2) gets no title; any other code gets the error title, and its button reopens
        // the entry dialog.
        DialogHelper.showMessage(
                status == 2 ? null : context.getString(R.string.error),
                context.getString(messageRes),
                onClick,
                context);
    }

    private static void openLogin(Context context, View view) {
        // Without an Activity the click does nothing, since SubscriptionManager.openLogin takes an
        // Activity.
        if (context instanceof Activity)
            SubscriptionManager.openLogin((Activity) context);
    }

    private void retryOnError(int result, String code, Context context, View view) {
        // The entry dialog comes back with the previous code filled in so it can be corrected;
        // after success nothing reopens.
        if (result != 2)
            showPromoDialog(code, context);
    }

    private static void openLoginScreen(Activity activity, DialogInterface dlg, int w) {
        dlg.dismiss();
        SubscriptionManager.openLogin(activity);
    }

    private static void dismissLoginPrompt(DialogInterface dlg, int w) {
        dlg.dismiss();
    }

    private void retryEmptyInput(Context context, View view) {
        showPromoDialog(null, context);
    }

    private void submitInput(EditText codeField, Context context, DialogInterface dialogInterface, int i) {
        // Surrounding whitespace is trimmed and the dialog is dismissed before the check, so an
        // empty code shows an error whose button opens a fresh, empty entry dialog.
        String code = codeField.getText().toString().trim();
        dialogInterface.dismiss();
        if (TextUtils.isEmpty(code)) {
            View.OnClickListener onClick = (view) -> retryEmptyInput(context, view);
            DialogHelper.showMessage(
                    context.getString(R.string.error),
                    context.getString(R.string.promocode_invalid),
                    onClick,
                    context);
            return;
        }
        redeemCode(code, context);
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    public static void syncPending(Context context) {
        // Passes an empty string with both flags false, so the task only refreshes.
        new PromoSyncTask("", false, false, context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void syncCode(String fcmToken, Context context) {
        // With clearFirst true, the task calls requestLogin with the token before refreshing.
        new PromoSyncTask(fcmToken, true, false, context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void syncCodeAndSave(String googleId, Context context) {
        // With uploadFirst true, the task calls requestLogout with the id before refreshing.
        new PromoSyncTask(googleId, false, true, context)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void notifyListener() {
        if (listener != null)
            listener.onChanged();
    }

    public void setListener(PromoListener listener) {
        this.listener = listener;
    }

    /**
     * Zobrazí user interface, aby zadal kód
     */
    public void showPromoCode(Activity activity) {
        // Any message left open by DialogHelper is closed before a new dialog appears.
        DialogHelper.dismissMessage();
        if (CNCLogin.isLoggedIn()) {
            showPromoDialog(null, activity);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
            builder.setTitle(R.string.promocode_login_title);
            builder.setMessage(R.string.promocode_login_text);
            builder.setPositiveButton(R.string.promocode_login,
                    (dialogInterface, i) -> openLoginScreen(activity, dialogInterface, i));
            builder.setNegativeButton(R.string.cancel,
                    (dialogInterface, i) -> dismissLoginPrompt(dialogInterface, i));
            Dialog dlg = builder.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
    }

    public void removeListener(PromoListener listener) {
        // The listener is cleared only when it equals the one passed in, so a caller holding a
        // stale listener cannot remove a newer one.
        if (this.listener != null && this.listener.equals(listener))
            this.listener = null;
    }

    public void submitCode(String code, Context context) {
        // The progress dialog is shown before the task starts, and onPostExecute dismisses it only
        // if it is still showing.
        Dialog dialog = DialogHelper.createProgressDialog(context);
        dialog.show();
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // On result 2 the subscription is refreshed in the same background step, so the
                // refresh finishes before the listener is told.
                int result = SubscriptionManager.activateCode(code, context);
                if (result == 2)
                    SubscriptionManager.refresh(context);
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (dialog.isShowing())
                    dialog.dismiss();
                notifyListener();
                showResult(code, result, context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class PromoSyncTask extends AsyncTask<Void, Void, Integer> {
        private final String code;
        private final boolean clearFirst;
        private final boolean uploadFirst;
        /**
         * A weak reference, so a pending task does not keep the context from being garbage
         * collected.
         */
        private final WeakReference<Context> contextRef;

        public PromoSyncTask(String code, boolean clearFirst, boolean uploadFirst, Context context) {
            this.code = code;
            this.clearFirst = clearFirst;
            this.uploadFirst = uploadFirst;
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Context context = contextRef.get();
            // If the context was already collected, nothing is sent and -1 skips the listener
            // call.
            if (context != null) {
                if (clearFirst)
                    SubscriptionManager.requestLogin(code, context);
                if (uploadFirst)
                    SubscriptionManager.requestLogout(code, context);
                // The refresh runs whenever the context is still alive, after the optional login
                // or logout call.
                SubscriptionManager.refresh(context);
                return 0;
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != -1) {
                Context context = contextRef.get();
                // The context is checked again because it can be collected between the background
                // step and this callback.
                if (context != null)
                    getInstance().notifyListener();
            }
        }
    }

    private void redeemCode(String code, Context context) {
        Dialog dialog = DialogHelper.createProgressDialog(context);
        dialog.show();
        new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                // Same flow as submitCode but through redeemVoucher; both share showResult, so
                // their result codes are read the same way.
                int result = SubscriptionManager.redeemVoucher(code, context);
                if (result == 2)
                    SubscriptionManager.refresh(context);
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (dialog.isShowing())
                    dialog.dismiss();
                notifyListener();
                showResult(code, result, context);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface PromoListener {
        void onChanged();
    }
}
