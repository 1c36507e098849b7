/*
 * Implements a barcode condition plugin whose settings are registered in addKeysToList and read
 * back through getTaskerValue. Each check compares the rule text currently held by
 * BarcodeRuleHolder against the configured filter text, using the exact-match, case-insensitive
 * and regex flags. On a match it rebuilds the blurb and sends a match notice. The message, command
 * and parameter values fall back from the stored setting to a LiteVersionUtil status value and
 * then to a fixed literal, and these three values label the local variables filled from the
 * current rule text.
 */
package com.fenvolia.barcode;

import app.barcode.BarcodeRuleHolder;
import app.barcode.BarcodeVariables;
import app.barcode.LiteVersionUtil;

import android.content.Context;
import android.content.Intent;

import com.fenvolia.common.Util;
import com.fenvolia.common.tasker.IntentTaskerConditionPlugin;

import java.util.HashMap;

public class IntentBarcode extends IntentTaskerConditionPlugin implements BarcodeVariables {

    public boolean isEventEnabled() {
        return getTaskerValue(R.string.config_event, false);
    }

    public boolean isRegexEnabled() {
        return getTaskerValue(R.string.config_regex, false);
    }

    /**
     * Every getter below reads one of these keys, and the boolean ones default to false when
     * unset.
     */
    @Override
    protected void addKeysToList() {
        addBooleanKey(R.string.config_event);
        addBooleanKey(R.string.config_regex);
        addBooleanKey(R.string.config_exactmatch);
        addBooleanKey(R.string.config_insensitive);

        addStringKey(R.string.config_hint);
        addStringKey(R.string.config_command);
        addStringKey(R.string.config_parameters);
        addStringKey(R.string.config_message2);
    }

    @Override
    public String getMessage() {
        // The fallback order is the configured hint, then the status hint, then the literal, so
        // the result is never null.
        String message = getTaskerValue(R.string.config_hint);
        if (message == null) message = LiteVersionUtil.getStatusHint(context);
        if (message == null) message = "abmessage";
        return message;
    }

    @Override
    public String getCommand() {
        String command = getTaskerValue(R.string.config_command);
        if (command == null) command = LiteVersionUtil.getStatusMessage(context);
        if (command == null) command = "abcomm";
        return command;
    }

    @Override
    public String getParameters() {
        String parameters = getTaskerValue(R.string.config_parameters);
        if (parameters == null) parameters = LiteVersionUtil.getStatusTitle(context);
        if (parameters == null) parameters = "abpar";
        return parameters;
    }

    @Override
    public void fillLocalVarsAndValues(HashMap vars) {
        String varHint = getMessage();
        String varCommand = getCommand();
        String varParams = getParameters();
        // The rule text is read from BarcodeRuleHolder on every call, so the variables use
        // whatever rule text the holder returns at call time.
        fillLocalVarsAndValues(BarcodeRuleHolder.getCurrentRuleText(context), vars, varHint, varCommand, varParams);
    }

    @Override
    protected Class getConfigActivity() {
        return ActivityConfigConditionTaskerBarcode.class;
    }

    @Override
    public boolean isConditionSatisfied() {
        // A null filter from getMessage2 is passed straight through, and the blurb shows it as All
        // Messages.
        boolean result =
                Util.matchesFilter(context,
                        BarcodeRuleHolder.getCurrentRuleText(context),
                        getMessage2(),
                        "$!41231l&2k31",
                        isExactMatch(),
                        isCaseInsensitive(),
                        isRegexEnabled());
        // The blurb must be rebuilt before notifying, because the notice sends the value of
        // getExtraStringBlurb.
        if (result) {
            setExtraStringBlurb();
            LiteVersionUtil.notifyConditionMatched(context, getExtraStringBlurb());
        }

        return result;
    }

    @Override
    protected boolean isEvent() {
        return isEventEnabled();
    }

    @Override
    public void setExtraStringBlurb() {
        // For example, filter foo with regex and exact set gives foo (regex) (exact), and the tags
        // always come in the order regex, case ins, exact.
        String blurb = buildBlurbPrefix();
        String conjunction = " (%s)";
        if (isRegexEnabled()) blurb += String.format(conjunction, "regex");
        if (isCaseInsensitive()) blurb += String.format(conjunction, "case ins");
        if (isExactMatch()) blurb += String.format(conjunction, "exact");

        super.setExtraStringBlurb(blurb);
    }

    protected String buildBlurbPrefix() {
        return String.format("%s", getMessage2() == null ? "All Messages" : getMessage2());

    }

    public String getMessage2() {
        return getTaskerValue(R.string.config_message2);
    }

    public boolean isCaseInsensitive() {
        return getTaskerValue(R.string.config_insensitive, false);
    }

    public boolean isExactMatch() {
        return getTaskerValue(R.string.config_exactmatch, false);
    }

    public IntentBarcode(Context context) {
        super(context);
    }

    public IntentBarcode(Context context, Intent intent) {
        super(context, intent);
    }

}
