// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging
// (firebase-messaging), which needs Google Play services and Google's servers. It has only the
// members the app calls. The registration token is made once per install and kept in the app's
// preferences, as FCM keeps one token per app instance; no server is asked.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import app.service.TaskRunnable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {

    private static final Executor initExecutor = Executors.newSingleThreadExecutor();

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The default FirebaseApp's instance; throws IllegalStateException when there is no app. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        initExecutor.execute(new TaskRunnable(0, this, source));
        return source.getTask();
    }

    /** Runs on initExecutor only. */
    public String blockingGetToken() {
        SharedPreferences prefs = context.getSharedPreferences("FirebaseMessaging", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
