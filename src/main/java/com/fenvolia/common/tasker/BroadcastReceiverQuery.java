package com.fenvolia.common.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Answers the host's QUERY_CONDITION for the condition that the bundle names: satisfied, with its variables, or
 * unsatisfied.
 */
public class BroadcastReceiverQuery extends BroadcastReceiver {
    static final int RESULT_CONDITION_SATISFIED = 16;
    static final int RESULT_CONDITION_UNSATISFIED = 17;

    @Override
    public void onReceive(Context context, Intent intent) {
        IntentTaskerConditionPlugin condition = (IntentTaskerConditionPlugin) IntentTaskerPlugin.fromIntent(context, intent);
        // An event is satisfied only by the query that answers its REQUEST_QUERY, which brings the pass-through data.
        boolean satisfied = (!condition.isEvent() || intent.hasExtra(IntentTaskerConditionPlugin.EXTRA_PASS_THROUGH_DATA))
                && condition.isConditionSatisfied();
        setResultCode(satisfied ? RESULT_CONDITION_SATISFIED : RESULT_CONDITION_UNSATISFIED);
        if (!satisfied) return;
        HashMap vars = new HashMap();
        condition.fillLocalVarsAndValues(vars);
        Bundle extras = new Bundle();
        extras.putBundle(IntentTaskerPlugin.EXTRA_VARIABLES, Util.getVariables(context, vars));
        setResultExtras(extras);
    }

    public static void fillLocalVarsAndValues(Context context, HashMap<String, String> vars, String hint, String message, String title) {
        if (hint != null) vars.put("%hint", hint);
        if (message != null) vars.put("%message", message);
        if (title != null) vars.put("%title", title);
    }
}
