// Stand-in for the crash reporting service (no firebase artifact is served here): it keeps the
// collection switch and reports nowhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(final boolean enabled) {
        collectionEnabled = enabled;
    }
}
