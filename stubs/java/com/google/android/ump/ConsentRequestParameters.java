// Stand-in for the User Messaging Platform (com.google.android.ump.ConsentRequestParameters): the
// parameters of a consent update. The stand-in's answer does not depend on them.
package com.google.android.ump;

public final class ConsentRequestParameters {

    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
