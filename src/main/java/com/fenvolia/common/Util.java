/*
 * Static helpers shared across the app. Errors go to the Logger through handleException, which
 * also shows a toast, and through logThrowable, which also reaches the listener set by
 * setErrorListener. Broadcasts stay inside the app: the package is set on each send, and receivers
 * are not exported on API 33 and later. waitForBroadcastResult and sendBroadcastResult share an
 * action name and one extra key, which lets a blocked thread receive a Serializable result from
 * another component. The remaining helpers convert text: Base64, separated lists, integers and
 * filter matching.
 */
package com.fenvolia.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import callback.Callback;

import com.fenvolia.common8.ApiLevel;
import com.fenvolia.log.Logger;
import com.fenvolia.reactive.rx.startactivityforresult.RxActivityForResult;

import io.reactivex.rxjava3.core.Single;
import kotlin.jvm.functions.Function1;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's shared helpers: run-once flags, errors, permissions, in-app broadcasts and text conversions.
 */
public class Util {
    /**
     * This is the extra key under which sendBroadcastResult stores a result and
     * waitForBroadcastResult reads it back.
     */
    private static final String EXTRA_RESULT = "result";
    // How long a fire waits for the broadcast that carries its result.
    private static final long BROADCAST_RESULT_TIMEOUT_MS = 120000;
    /**
     * Only one listener is held, so each call to setErrorListener replaces the previous one.
     * Errors are still logged while it is null.
     */
    private static Callback<Throwable> errorListener;

    // The flag is set once block has run, so a block that throws runs again next time.
    public static void runOnce(Context context, String key, Runnable block) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(key, false)) return;
        block.run();
        // Writing the flag after block.run means a block that throws runs again next time.
        preferences.edit().putBoolean(key, true).apply();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the package manager cannot find this app's own package.
            return null;
        }
    }

    public static void handleException(Context context, Throwable throwable) {
        Logger.get(context).log(throwable.toString());
        // The full toString is logged, but the toast shows only the message.
        showToast(context, throwable.getMessage());
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static void setErrorListener(Callback<Throwable> listener) {
        errorListener = listener;
    }

    public static void logThrowable(Throwable throwable) {
        Logger.get(App.getContext()).log(throwable.toString());
        if (errorListener != null) errorListener.run(throwable);
    }

    public static String getAppName(Context context, String packageName, String defaultName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // defaultName is returned when packageName is not installed.
            return defaultName;
        }
    }

    // Each non-static field of data that holds a Serializable value becomes an extra of the same name.
    public static Intent getIntentFromObject(Object data) {
        Intent intent = new Intent();
        if (data == null) return intent;
        // Fields of superclasses are included. A null value fails instanceof and is skipped, so a
        // BarcodeData with only barcodeUrl set gives one extra, barcodeUrl.
        for (Field field : ReflectionUtils.getFields(data.getClass())) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                Object value = field.get(data);
                if (value instanceof Serializable) intent.putExtra(field.getName(), (Serializable) value);
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and left out, and the other fields are
                // still copied.
                logThrowable(e);
            }
        }
        return intent;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // An empty list of permissions gives true.
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    // Emits whether all the permissions are held once the system has answered.
    public static Single<Boolean> requestPermissions(Activity activity, String... permissions) {
        // When every permission is already held, the request dialog is skipped and true is emitted
        // at once.
        if (hasPermissions(activity, permissions)) return Single.just(true);
        // Records which permissions have been asked for before delegating to the result-based
        // request.
        CommonHelpers.setPermissionsAsked(permissions);
        return RxActivityForResult.requestPermissions(activity, permissions);
    }

    public static byte[] decodeBase64(String text) {
        // DEFAULT decoding accepts line breaks in the text.
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encodeBase64(byte[] bytes) {
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static ArrayList<String> getArrayListFromCsv(String csv, String separator, boolean trim) {
        ArrayList<String> list = new ArrayList<>();
        // A null or empty input gives an empty list rather than a list holding one empty string.
        if (isEmpty(csv)) return list;
        // Pattern.quote makes a separator such as "." or "|" literal, and the limit of -1 keeps
        // trailing empty items. For example, "a,,b," split on "," gives a, empty, b, empty.
        for (String item : csv.split(Pattern.quote(separator), -1)) list.add(trim ? item.trim() : item);
        return list;
    }

    public static <T> String getCsvFromArrayListObject(List<T> list, String separator, Function1<T, String> toString) {
        ArrayList<String> items = new ArrayList<>();
        for (T item : list) items.add(toString.invoke(item));
        // An empty list gives an empty string.
        return TextUtils.join(separator, items);
    }

    // Shown on the main thread, whatever thread asks.
    public static void showToast(Context context, String text) {
        // A fresh main-looper Handler is used for each toast, so callers on any thread may call
        // this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * A null or empty filter matches all; a null text is taken as nullText. A regex is found in the text (matches
     * the whole text when exact); else exact compares the whole text, and otherwise the text must contain the
     * filter.
     */
    public static boolean matchesFilter(Context context, String text, String filter, String nullText, boolean exact, boolean caseInsensitive, boolean regex) {
        if (isEmpty(filter)) return true;
        if (text == null) text = nullText;
        if (regex) {
            // In regex mode the filter is compiled on every call. For example, the filter "d.or"
            // finds a match in "open door" but does not match it as a whole.
            Matcher matcher = Pattern.compile(filter, caseInsensitive ? Pattern.CASE_INSENSITIVE : 0).matcher(text);
            return exact ? matcher.matches() : matcher.find();
        }
        if (caseInsensitive) {
            text = text.toLowerCase();
            filter = filter.toLowerCase();
        }
        // The filter "door" against the text "Open Door" is true when caseInsensitive is set and
        // exact is not. With exact also set, it is false, because the whole text differs.
        return exact ? text.equals(filter) : text.contains(filter);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        try {
            // For example, " 42 " gives 42. Text like "4.2" throws NumberFormatException and null
            // throws NullPointerException at trim, and both give defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static void sendBroadcast(Context context, String action) {
        // Setting the package limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    // Registers receiver for an action that only this app sends.
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From API 33 onward, a receiver must declare whether it is exported. Not exporting it
        // keeps other apps from sending this action to it.
        if (ApiLevel.isAtLeast(Build.VERSION_CODES.TIRAMISU)) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(receiver, filter);
    }

    // Blocks until sendBroadcastResult sends the action, so it is never called on the main thread; null when
    // nothing came in time.
    public static <T> T waitForBroadcastResult(Context context, String action, Class<T> resultClass) {
        // The queue hands the intent from onReceive, which runs on the main thread, to the thread
        // blocked in poll below. Called on the main thread, the broadcast could not be delivered,
        // and the call would wait the full two minutes.
        LinkedBlockingQueue<Intent> received = new LinkedBlockingQueue<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Registering happens before waiting, so a result sent before this call is never seen.
        registerReceiver(context, receiver, action);
        try {
            // Only the first matching broadcast is taken. An extra of another type makes cast
            // throw ClassCastException.
            Intent intent = received.poll(BROADCAST_RESULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return intent == null ? null : resultClass.cast(intent.getSerializableExtra(EXTRA_RESULT));
        } catch (InterruptedException e) {
            return null;
        } finally {
            // The finally block unregisters the receiver on a result, on timeout and on interrupt
            // alike.
            context.unregisterReceiver(receiver);
        }
    }

    public static void sendBroadcastResult(Context context, String action, Serializable result) {
        // This is the sending side of waitForBroadcastResult. It must use the same action, and it
        // reaches only this app.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra(EXTRA_RESULT, result));
    }
}
