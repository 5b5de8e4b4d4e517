// Stand-in for the User Messaging Platform (com.google.android.ump.ConsentForm): the consent form.
// The instance comes from UserMessagingPlatform.loadConsentForm.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener onDismissed);

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
