// Stand-in for Crashlytics' core (not served here): no crash reports are sent.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        /**
         * The flag is ignored.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
