package com.fenvolia.common.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * An action the host fires: fire() does its work, and its result and the variables of its output go back to the
 * host through the completion intent of the fire intent.
 */
public abstract class IntentTaskerActionPlugin extends IntentTaskerPlugin {
    static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
    static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
    static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
    static final String KEY_TIMEOUT = "Timeout";
    static final int RESULT_CODE_FAILED = Activity.RESULT_FIRST_USER + 1;
    static final int RESULT_CODE_PENDING = Activity.RESULT_FIRST_USER + 2;

    public IntentTaskerActionPlugin(Context context) {
        super(context);
    }

    public IntentTaskerActionPlugin(Context context, Intent intent) {
        super(context, intent);
    }

    public abstract ActionFireResult fire();

    // The action's output, whose fields become its variables.
    protected Object getLastReceivedUpdate() {
        return null;
    }

    protected String getVarNamePrefix() {
        return "";
    }

    protected void appendToStringBlurb(StringBuilder stringBuilder) {
    }

    @Override
    public void setExtraStringBlurb() {
        StringBuilder stringBuilder = new StringBuilder();
        appendToStringBlurb(stringBuilder);
        setExtraStringBlurb(stringBuilder.toString());
    }

    // A variable per field of the output, e.g. field barcodeUrl with prefix "ab" gives %abbarcodeurl.
    @Override
    public void fillLocalVarsAndValues(HashMap vars) {
        Bundle fields = com.fenvolia.common.Util.getIntentFromObject(getLastReceivedUpdate()).getExtras();
        if (fields == null) return;
        for (String field : fields.keySet()) vars.put("%" + getVarNamePrefix() + field.toLowerCase(), fields.get(field));
    }

    public Class getLongRunningActivityClass() {
        return null;
    }

    public Class getLongRunningServiceClass() {
        return null;
    }

    public int getTaskerTimeout(int defaultValue) {
        return bundle.getInt(KEY_TIMEOUT, defaultValue);
    }

    // How many ms the host is asked to wait for the result; 0 for not at all.
    public int isOrderedBroadcastRequired() {
        return 0;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // Sends result, with the variables, to the completion intent that fireIntent holds, if any.
    public void reportResult(Intent fireIntent, ActionFireResult result) {
        String completionIntent = fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
        if (completionIntent == null) return;
        HashMap vars = new HashMap();
        if (result.success) {
            fillLocalVarsAndValues(vars);
        } else {
            vars.put("%err", result.errorCode);
            vars.put("%errmsg", result.errorMessage);
        }
        try {
            context.sendBroadcast(Intent.parseUri(completionIntent, Intent.URI_INTENT_SCHEME)
                    .putExtra(EXTRA_RESULT_CODE, result.success ? Activity.RESULT_OK : RESULT_CODE_FAILED)
                    .putExtra(EXTRA_VARIABLES, Util.getVariables(context, vars)));
        } catch (URISyntaxException e) {
            com.fenvolia.common.Util.logThrowable(e);
        }
    }
}
