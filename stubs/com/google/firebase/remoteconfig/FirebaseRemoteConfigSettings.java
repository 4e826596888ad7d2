// Stand-in for Firebase Remote Config's settings (not served here): it only holds what was set.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long minimumFetchInterval;
    final boolean developerMode;

    FirebaseRemoteConfigSettings(long minimumFetchInterval, boolean developerMode) {
        this.minimumFetchInterval = minimumFetchInterval;
        this.developerMode = developerMode;
    }

    public static class Builder {
        long minimumFetchInterval;
        boolean developerMode;

        /** Minimum seconds between fetches. */
        public void b(long seconds) {
            minimumFetchInterval = seconds;
        }

        /**
         * Returns void here, so calls cannot chain, unlike Firebase's builder, which returns
         * itself.
         */
        public void setDeveloperModeEnabled(boolean enabled) {
            developerMode = enabled;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchInterval, developerMode);
        }
    }
}
