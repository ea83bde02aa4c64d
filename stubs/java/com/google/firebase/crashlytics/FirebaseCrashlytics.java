// Stand-in for Firebase Crashlytics: the crash service is Google's and can't be had here. Logs go
// to the device log; an uncaught exception leaves a mark in the app's files, so the next run can
// tell that the previous one crashed.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private final boolean crashedLastRun;

    private FirebaseCrashlytics(final File crashMark) {
        crashedLastRun = crashMark.delete();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                crashMark.createNewFile();
            } catch (IOException ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics(new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "crashlytics_crashed"));
        }
        return instance;
    }

    public boolean didCrashOnPreviousExecution() {
        return crashedLastRun;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
