// Stand-in for the User Messaging Platform (com.google.android.ump.UserMessagingPlatform): gives
// the one ConsentInformation and loads the consent form, answering on the main thread.
// Consent is not required: an update sets the status to 1 (not required) and offers no form.
// A test that calls setConsentRequired(true) makes the next update set 2 (required) and offer the
// form; showing the form then sets 3 (obtained) and dismisses it. No form is drawn.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    /**
     * One instance for the whole process, whatever context is passed, so setConsentRequired
     * reaches every later caller.
     */
    private static final Information information = new Information();

    private UserMessagingPlatform() {
    }

    /**
     * Test hook: whether the next consent update asks for consent. It also sets the status back
     * to 0 (unknown).
     */
    public static void setConsentRequired(boolean required) {
        information.required = required;
        information.status = ConsentInformation.ConsentStatus.UNKNOWN;
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return information;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        post(() -> onSuccess.onConsentFormLoadSuccess((activity, onDismissed) -> post(() -> {
            information.status = ConsentInformation.ConsentStatus.OBTAINED;
            onDismissed.onConsentFormDismissed(null);
        })));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static class Information implements ConsentInformation {
        boolean required;
        int status = ConsentInformation.ConsentStatus.UNKNOWN;

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            // Follows the flag alone, so it is true right after setConsentRequired(true), before
            // any update has run.
            return required;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            post(() -> {
                // With consent not required, the status becomes 1 even after a 3 (obtained). With
                // consent required, a 3 is kept across updates and anything else becomes 2.
                if (!required)
                    status = ConsentInformation.ConsentStatus.NOT_REQUIRED;
                else if (status != ConsentInformation.ConsentStatus.OBTAINED)
                    status = ConsentInformation.ConsentStatus.REQUIRED;
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }
    }
}
