package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What the host's plug-ins share: the values of the bundle the host keeps for a plug-in, the keys its config
 * screen edits, its blurb and its variables. A value's key is the string of its resource.
 */
public abstract class IntentTaskerPlugin {
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    public static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    // The bundle's key for the plug-in's class name, so that the receivers know which plug-in a bundle is for.
    public static final String KEY_PLUGIN_CLASS = "PluginClass";

    protected final Context context;
    final Bundle bundle;
    // The keys a config screen edits, in order: true for a boolean, false for a string.
    final LinkedHashMap<Integer, Boolean> keys = new LinkedHashMap<>();
    private String blurb;

    public IntentTaskerPlugin(Context context) {
        this(context, new Intent());
    }

    public IntentTaskerPlugin(Context context, Intent intent) {
        this.context = context;
        Bundle given = intent.getBundleExtra(EXTRA_BUNDLE);
        bundle = given == null ? new Bundle() : given;
        addKeysToList();
    }

    static IntentTaskerPlugin create(Context context, Intent intent, String className) {
        try {
            return (IntentTaskerPlugin) Class.forName(className).getConstructor(Context.class, Intent.class).newInstance(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // The plug-in that the intent's bundle names.
    static IntentTaskerPlugin fromIntent(Context context, Intent intent) {
        return create(context, intent, intent.getBundleExtra(EXTRA_BUNDLE).getString(KEY_PLUGIN_CLASS));
    }

    protected void addKeysToList() {
    }

    protected void addStringKey(int keyRes) {
        keys.put(keyRes, false);
    }

    protected void addBooleanKey(int keyRes) {
        keys.put(keyRes, true);
    }

    public String getTaskerValue(int keyRes) {
        return bundle.getString(getString(keyRes));
    }

    public boolean getTaskerValue(int keyRes, boolean defaultValue) {
        return bundle.getBoolean(getString(keyRes), defaultValue);
    }

    public void setTaskerValue(int keyRes, boolean value) {
        bundle.putBoolean(getString(keyRes), value);
    }

    public String getString(int res) {
        return context.getString(res);
    }

    // Adds "label: value", after a comma when the builder holds text.
    protected void appendIfNotNull(StringBuilder builder, String label, Object value) {
        if (value == null) return;
        if (builder.length() > 0) builder.append(", ");
        builder.append(label).append(": ").append(value);
    }

    public void setExtraStringBlurb(String blurb) {
        this.blurb = blurb;
    }

    public String getExtraStringBlurb() {
        return blurb;
    }

    public abstract void setExtraStringBlurb();

    public String getMessage() {
        return null;
    }

    public String getCommand() {
        return null;
    }

    public String getParameters() {
        return null;
    }

    // Puts the plug-in's variables, named with their %, into vars.
    public abstract void fillLocalVarsAndValues(HashMap vars);

    protected boolean isEvent() {
        return false;
    }

    protected boolean isTaskerEvent() {
        return false;
    }

    protected abstract Class getConfigActivity();
}
