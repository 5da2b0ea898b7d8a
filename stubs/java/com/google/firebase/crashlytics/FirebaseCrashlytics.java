package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics: crash reporting is a remote service, so this only keeps the
 * collection switch that the app sets.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
