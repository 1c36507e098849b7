package com.fenvolia.common.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A condition, or event, that the host queries.
 */
public abstract class IntentTaskerConditionPlugin extends IntentTaskerPlugin {
    static final String ACTION_REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    static final String EXTRA_ACTIVITY = "com.twofortyfouram.locale.intent.extra.ACTIVITY";
    static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    public IntentTaskerConditionPlugin(Context context) {
        super(context);
    }

    public IntentTaskerConditionPlugin(Context context, Intent intent) {
        super(context, intent);
    }

    public abstract boolean isConditionSatisfied();

    // Asks the host to query the plug-ins of this config screen now; the query brings passThroughData back.
    public void requestQuery(Bundle passThroughData) {
        context.sendBroadcast(new Intent(ACTION_REQUEST_QUERY)
                .putExtra(EXTRA_ACTIVITY, getConfigActivity().getName())
                .putExtra(EXTRA_PASS_THROUGH_DATA, passThroughData));
    }
}
