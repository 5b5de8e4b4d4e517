/*
 * Static helpers for the login code: a network check, modal dialogs, key-based XOR encoding
 * wrapped in Base64, the device's Android ID, null-aware JSON string reads and a nullable string
 * format for data streams. Dialog buttons route through notifyPositive and notifyNegative, which
 * call the View.OnClickListener with a null view. writeNullableString and readNullableString share
 * one byte format and must be used as a pair.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import cz.alvozo.computer.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

class Utils {


    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvaialble = false;
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a network still connecting as available.
            isNetworkAvaialble = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        return isNetworkAvaialble;
    }

    public static void showDialog(String title, String msg, String posLabel, final View.OnClickListener posCallback, String negLabel, final View.OnClickListener negCallback, Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.Theme_CNCLogin_Dialog);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        // The dialog closes only through a button, since both back and outside touches are
        // disabled.
        dialogBuilder.setCancelable(false);

        // A null label leaves that button out; a null callback keeps the button, which then only
        // dismisses.
        if (posLabel != null)
            dialogBuilder.setPositiveButton(posLabel, (d,w) -> notifyPositive(posCallback, d, w));

        if (negLabel != null)
            dialogBuilder.setNegativeButton(negLabel, (d, w) -> notifyNegative(negCallback, d, w));


        Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void notifyNegative(View.OnClickListener callback, DialogInterface dialog, int which) {
        // Listeners receive a null View, so they must not use their argument.
        if (callback != null)
            callback.onClick(null);
    }

    public static void showSimpleDialog(String title, String text, final View.OnClickListener callback, Context context) {
        // Shows a single OK button with the platform's localized label.
        showDialog(title, text, context.getString(android.R.string.ok), callback, null, null, context);
    }

    private static void notifyPositive(final View.OnClickListener callback, DialogInterface dialog, int which) {
        if (callback != null)
            callback.onClick(null);
    }

    public static String encodeXor(String value, String key) {
        // getBytes uses the platform default charset, the same one decodeXor's toString reads back
        // with.
        byte[] input = value.getBytes();

        byte[] encodedBytes = new byte[input.length];
        for(int i = 0; i<input.length; i++) {
            // The key index is i % (key length - 1). Example with key "abcd": bytes 0, 1, 2, 3 use
            // a, b, c, a. A one-character key makes the modulus zero and throws
            // ArithmeticException.
            encodedBytes[i] = (byte)((input[i] & 0xFF) ^ key.charAt((i % (key.length()-1))));
        }
        // Base64.DEFAULT breaks long output into lines, and decodeXor decodes the same flavour.
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    public static String decodeXor(String value, String key) {
        try {
            byte[] decodedBytes = Base64.decode(value, Base64.DEFAULT);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            for(int i = 0; i<decodedBytes.length; i++) {
                // Uses the same key index as encodeXor, so XOR undoes it byte for byte.
                outStream.write((decodedBytes[i] & 0xFF) ^ key.charAt((i % (key.length()-1))));
            }
            outStream.close();
            return outStream.toString();
        } catch (Exception e) {
            // Bad Base64 or a one-character key returns null instead of throwing.
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        // LoginSession sends this value as cid to the login and logout screens.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getJsonString(JSONObject json, String key) {
        return getJsonStringOrDefault(json, key, null);
    }

    public static String getJsonStringOrDefault(JSONObject json, String key, String defaultValue) {
        // isNull is checked first so both a missing key and a JSON null give the default, rather
        // than optString turning JSON null into the text "null".
        return !json.isNull(key) ? json.optString(key, defaultValue) : defaultValue;
    }

    public static void writeNullableString(String value, DataOutputStream out) {
        try {
            if (value != null) {
                // Format is a marker byte, 1 followed by writeUTF's length-prefixed text, or a
                // lone 0 for null. Example: "ab" becomes 01 00 02 61 62.
                out.writeByte(1);
                out.writeUTF(value);
            } else {
                out.writeByte(0);
            }
        } catch (IOException e) { throw sneakyThrow(e); }
    }

    public static String readNullableString(DataInputStream in) {
        try {
            // Any marker other than 1 reads as null without consuming further bytes.
            boolean b = in.readByte() == 1;
            if (b)
                return in.readUTF();
        } catch (IOException e) { throw sneakyThrow(e); }
        return null;
    }

    // rethrows a checked exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased and never checked, so the exception is thrown as it is; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
