/*
 * Keeps static push state shared by the current activity, token callbacks and notification-open
 * handling. init starts a new generation, installs the event bridge and clears ready. From then
 * on, dispatchEvent queues events in pendingEvents until flushPending sets ready and replays them
 * in order, and later events go straight to the bridge. handleOpenIntent checks and strips
 * notification extras and turns the valid fields into a push.opened event. onNewToken feeds the
 * push.token event, and fetchToken looks the token up on request. Queue and bridge access runs on
 * the main thread, because dispatchEvent reposts itself there.
 */
package app.webbridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import app.service.TaskRunnable;

import com.evrevik.browser.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Push helpers: notification permission state, FCM token lookup, handling of notification-open
 * intents and delivery of push events to the web page.
 */
public abstract class PushManager {

    /**
     * Set by flushPending, cleared by init and the owning activity's onDestroy; while false,
     * events are queued.
     */
    public static boolean ready;

    /**
     * Replaced on each init. A FlushRunnable in a non-zero mode flushes only while this is set.
     */
    public static JsBridgeCall pushBridge;
    // Compared by FlushRunnable against the generation it was scheduled for.
    public static int generation;
    /**
     * Extras removed from an accepted open intent once their values have been read.
     */
    public static final List reservedKeys = CollectionsKt.listOf(new String[] { "type", "id", "threadId", "link" });

    // Events waiting until the bridge is ready.
    public static final ArrayList pendingEvents = new ArrayList();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Allowed characters per field. A value that fails its pattern counts as absent, and the other
     * fields are still used.
     */
    public static final Regex typePattern = new Regex(
            "^[A-Za-z0-9_.-]+$");
    public static final Regex idPattern = new Regex(
            "^[A-Za-z0-9_.:-]+$");
    /**
     * Links must use the app's own scheme, so a notification link cannot be a web URL.
     */
    public static final Regex linkPattern = new Regex(
            "^egisbrowser://[A-Za-z0-9_.:/?=&%#~+-]*$");
    /**
     * Last token seen, used by onNewToken to skip repeats. It is volatile so a write on one thread
     * is visible to readers on another.
     */
    public static volatile String lastToken;

    /**
     * Makes this activity the owner of the push state: a new generation, its events bridge, and
     * events queued until its page asks (FlushRunnable).
     */
    public static void init(MainActivity activity) {
        // Example: a second activity moves generation from 1 to 2, so a FlushRunnable made with 1
        // by the first activity does nothing.
        generation++;
        activity.pushGeneration = generation;
        // The bridge is built with the emit method's name and descriptor on this activity.
        pushBridge = new JsBridgeCall(2, activity, MainActivity.class, "emit", "emit(Ljava/lang/String;Lorg/json/JSONObject;)V", 0, 0, 5);
        // Reset so that events dispatched before this activity's page flushes are queued, not
        // sent.
        ready = false;
        ensureChannel(activity);
    }

    /**
     * Reads the registered flag from the egis.push preferences. It is false until something stores
     * true.
     */
    public static boolean isRegistered(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("egis.push", 0)
                .getBoolean("registered", false);
    }

    public static boolean canPostNotifications(Context context) {
        // On API 33 and above the runtime permission is checked first, and 0 is
        // PERMISSION_GRANTED. Older versions check only the app-level switch.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                "android.permission.POST_NOTIFICATIONS") != 0) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Returns the value only when it is non-empty, at most maxLength long and fully matches the
     * pattern. For example, a 33-character type or one with a space gives null.
     */
    public static String validateField(String value, int maxLength, Regex pattern) {
        if (value != null && value.length() > 0 && value.length() <= maxLength
                && pattern.matches(value)) {
            return value;
        }
        return null;
    }

    public static boolean hasSubscribers(Context context) {
        // True once at least one Firebase app has been initialized.
        try {
            ArrayList apps;
            // Any error here counts as no initialized Firebase app.
            apps = new ArrayList(FirebaseApp.getApps(context));
            return !apps.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void dispatchEvent(String event, JSONObject payload) {
        // Off the main thread, the call reposts itself and returns, so the queue and the bridge
        // are touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new TaskRunnable(17, event, payload));
            return;
        }

        JsBridgeCall bridge = pushBridge;
        if (ready && bridge != null) {
            bridge.invoke(event, payload);
            return;
        }

        // Not deliverable yet: queue the event, keeping at most the last 20.
        if (event.equals("push.token")) {
            CollectionsKt.removeAll((List<Pair>) pendingEvents, e -> "push.token".equals(e.getFirst()));
        }
        pendingEvents.add(new Pair(event, payload));
        // When a 21st event arrives, the oldest at index 0 is dropped, so the queue keeps the
        // latest 20.
        while (pendingEvents.size() > 20) {
            pendingEvents.remove(0);
        }
    }

    public static void ensureChannel(Context context) {
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        // Returns when the manager is missing or the channel exists, so repeated init calls create
        // the channel only once.
        if (mgr == null || mgr.getNotificationChannel("inbox") != null) {
            return;
        }
        // Importance 4 is IMPORTANCE_HIGH.
        NotificationChannel ch = new NotificationChannel("inbox", "받은 알림", 4);
        mgr.createNotificationChannel(ch);
    }

    public static void fetchToken(Context context, Function1 result) {
        // Without an initialized Firebase app there is no token.
        if (!hasSubscribers(context)) {
            result.invoke(null);
            return;
        }
        try {
            FirebaseMessaging instance;
            synchronized (FirebaseMessaging.class) {
                instance = FirebaseMessaging.getInstance();
            }
            Task task = instance.getToken();

            // The listener runs on the main thread and passes null for a failed task. As a result,
            // every failure path in this method reports null.
            OnCompleteListener listener = t -> result.invoke(t.isSuccessful() ? t.getResult() : null);
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnCompleteListener(executor, listener);
        } catch (Throwable t) {
            // Only the exception's class name is logged.
            Log.w("EgisPush", "token fail: " + t.getClass().getSimpleName());
            result.invoke(null);
        }
    }

    public static void handleOpenIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Intents relaunched from the recent-apps list are ignored.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // An intent must carry the app's push-open action or a google.-prefixed extra. Any other
        // intent is left untouched.
        boolean isFcm = "com.evrevik.browser.PUSH_OPEN".equals(intent.getAction());
        Set keys = extras.keySet();
        boolean containsGoogle;
        if (keys.isEmpty()) {
            containsGoogle = false;
        } else {
            containsGoogle = false;
            for (Object key : keys) {
                String name = (String) key;
                if (name.startsWith("google.")) {
                    containsGoogle = true;
                    break;
                }
            }
        }
        if (!isFcm && !containsGoogle) {
            return;
        }
        // Each field is checked on its own. A bad link with a valid type still gives an event with
        // type and id, and no link.
        String type = validateField(extras.getString("type"), 32, typePattern);
        String id = validateField(extras.getString("id"), 128, idPattern);
        String threadId = validateField(extras.getString("threadId"), 128, idPattern);
        String link = validateField(extras.getString("link"), 512, linkPattern);
        JSONObject data = null;
        // threadId alone does not create an event. Missing type or id values become empty strings.
        if (type != null || id != null || link != null) {
            try {
                data = new JSONObject()
                        .put("type", type == null ? "" : type)
                        .put("id", id == null ? "" : id);
                if (threadId != null) {
                    data.put("threadId", threadId);
                }
                if (link != null) {
                    data.put("link", link);
                }
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
        // Reserved keys are removed even when no field was valid.
        Iterator keyIter = reservedKeys.iterator();
        while (keyIter.hasNext()) {
            String key = (String) keyIter.next();
            intent.removeExtra(key);
        }
        // Drop the FCM bookkeeping extras as well.
        if (containsGoogle) {
            Iterable googleKeys = extras.keySet();
            // Matching keys are gathered into a list first and removed from the intent afterwards,
            // so no removal happens while the key set is being iterated.
            ArrayList keysToRemove = new ArrayList();
            for (Object key : googleKeys) {
                String name = (String) key;
                if (name.startsWith("google.") || name.equals("from") || name.equals("collapse_key")) {
                    keysToRemove.add(key);
                }
            }
            Iterator removeIter = keysToRemove.iterator();
            while (removeIter.hasNext()) {
                String key = (String) removeIter.next();
                intent.removeExtra(key);
            }
        }
        if (isFcm) {
            // Replacing the custom action with MAIN means a second pass over this intent no longer
            // sees it as a push open.
            intent.setAction("android.intent.action.MAIN");
        }
        if (data != null) {
            // Dispatched after the intent is cleaned. It is queued if the page has not flushed
            // yet.
            dispatchEvent("push.opened", data);
        }
    }

    public static void flushPending() {
        // Only the first call per generation replays events. ready stays true until init resets
        // it.
        if (ready) {
            return;
        }
        // ready is set before the bridge check. With no bridge the queue is kept, and later
        // dispatches also keep queuing.
        ready = true;
        JsBridgeCall bridge = pushBridge;
        if (bridge == null) {
            return;
        }
        // The queue is copied and cleared before replay. Because ready is now true, any event
        // dispatched during replay goes straight to the bridge instead of into the list being
        // iterated.
        ArrayList buffered = new ArrayList(pendingEvents);
        pendingEvents.clear();
        Iterator eventIter = buffered.iterator();
        while (eventIter.hasNext()) {
            Pair entry = (Pair) eventIter.next();
            bridge.invoke((String) entry.getFirst(), (JSONObject) entry.getSecond());
        }
    }

    public static int registrationAttempts;

    public static void onNewToken(Context context, String token) {
        // The token is stored before the registration check, so a token first seen while
        // unregistered is not dispatched later by this method.
        if (token.length() == 0 || token.equals(lastToken)) {
            return;
        }
        lastToken = token;
        // Only the last six characters of the token are logged.
        Log.i("EgisPush", "new token …" + StringsKt.takeLast(token, 6));
        // The page only hears about the token after it registered for push.
        if (!isRegistered(context)) {
            return;
        }
        dispatchEvent("push.token", buildTokenPayload(context, token));
    }

    public static JSONObject buildTokenPayload(Context context, String token) {
        try {
            JSONObject payload = new JSONObject().put("token", token).put("platform", "android");
            // Flag 2 is ApplicationInfo.FLAG_DEBUGGABLE, so debuggable builds report dev and all
            // others report prod.
            boolean debuggable = (context.getApplicationInfo().flags & 2) != 0;
            return payload.put("env", debuggable ? "dev" : "prod");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static JSONObject getPermissionStatus(MainActivity activity) throws JSONException {
        boolean canPost = canPostNotifications(activity);
        // The result is notDetermined only on API 33 and above, with the permission not granted
        // and the asked flag unset. Any other non-posting state is denied, including notifications
        // switched off on older versions.
        String permission = canPost ? "granted"
                : Build.VERSION.SDK_INT >= 33
                        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0
                        && !activity.getApplicationContext().getSharedPreferences("egis.push", 0)
                                .getBoolean("asked", false)
                                ? "notDetermined"
                                : "denied";
        // registered is true only with the permission granted, an initialized Firebase app and the
        // stored registered flag.
        return new JSONObject().put("permission", permission)
                .put("registered", permission.equals("granted") && hasSubscribers(activity)
                        && isRegistered(activity) ? true : false);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
