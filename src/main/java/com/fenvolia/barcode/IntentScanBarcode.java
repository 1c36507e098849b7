/*
 * Runs a barcode scan as a plugin action and turns the scanned text into a BarcodeMatchRule. When
 * logging is on, fire opens ActivityScanBarcodeNew directly. Otherwise it starts the scan, blocks
 * on a broadcast with the scan action and keeps the decoded rule. onActivityResult receives the
 * scanner's answer, matches it in matchScannedCode and sends that broadcast, so both sides must
 * use the same action string. With the save flag set, the rule goes into BarcodeRuleHolder, where
 * the barcode condition reads it, and lastScanResult feeds the local variables.
 */
package com.fenvolia.barcode;

import app.barcode.BarcodeMatchRule;
import app.barcode.BarcodeVariables;
import app.barcode.BarcodeRuleHolder;
import app.barcode.LiteVersionUtil;

import scanner.ScanIntentFactory;
import scanner.ScanResult;

import android.content.Context;
import android.content.Intent;

import com.fenvolia.common.Util;
import com.fenvolia.common.tasker.ActionFireResult;
import com.fenvolia.common.tasker.ActionFireResultPayload;
import com.fenvolia.common.tasker.BroadcastReceiverQuery;
import com.fenvolia.common.tasker.IntentTaskerActionPlugin;

import java.util.HashMap;

public class IntentScanBarcode extends IntentTaskerActionPlugin implements BarcodeVariables {
    public static String showInstructionsKey = "showinst2";

    /**
     * This typed payload for the scan broadcast is passed as a class to waitForBroadcastResult. It
     * carries either an error code and message, an exception, or the matched rule.
     */
    public static class ScanResultPayload extends ActionFireResultPayload{

        public ScanResultPayload(Boolean success, String errorCode, String errorMessage) {
            super(success, errorCode, errorMessage);
        }

        public ScanResultPayload(Exception exception) {
            super(exception);
        }

        public ScanResultPayload(BarcodeMatchRule barcodeMatchRule) {
            super(barcodeMatchRule);
        }
    }

    public IntentScanBarcode(Context context) {
        super(context);
    }

    /**
     * Only the non-logging path of fire writes this, and fillLocalVarsAndValues reads it; it may
     * be null, including before any such scan finishes.
     */
    private BarcodeMatchRule lastScanResult = null;

    private ScanResultPayload matchScannedCode(String scannedCode) {
        // Lite builds keep only the first three characters, so ABCDEF becomes ABC, while codes of
        // three characters or fewer pass unchanged.
        if (LiteVersionUtil.isLiteVersion(context) && scannedCode != null && scannedCode.length() > 3) {
            scannedCode = scannedCode.substring(0, 3);
            Util.showToast(context, "Lite Version: QR code truncated to " + scannedCode);
        }

        // Filtering uses the same settings as the condition: the configured filter text plus the
        // exact, case-insensitive and regex flags.
        if (Util.matchesFilter(context, scannedCode, getMessage2(), "$!41231l&%2k31", isExactMatch(), isCaseInsensitive(), isRegexEnabled())) {
            setExtraStringBlurb();
            LiteVersionUtil.notifyConditionMatched(context, getExtraStringBlurb());

            // Global variables are filled from the LiteVersionUtil status values, not from the
            // configured values that getMessage, getCommand and getParameters return.
            String hint = LiteVersionUtil.getStatusHint(context);
            String title = LiteVersionUtil.getStatusTitle(context);
            String msg = LiteVersionUtil.getStatusMessage(context);
            HashMap<String, String> vars = new HashMap<>();
            BroadcastReceiverQuery.fillLocalVarsAndValues(context, vars, hint, msg, title);
            com.fenvolia.common.tasker.Util.updateGlobalVars(context, vars);

            // The rule pairs the possibly truncated code with the result key stored under
            // config_dbid.
            if (isSaveResult())
                return new ScanResultPayload(new BarcodeMatchRule(scannedCode, getResultKey()));
            else
                return new ScanResultPayload(new BarcodeMatchRule(scannedCode, getResultKey()));

        }
        else
            return new ScanResultPayload(false, "nomatch", "Barcode not matched");

    }

    public Boolean isShowResultEnabled() {
        return getTaskerValue(R.string.config_sr, false);
    }


    public String getMessage2() {
        return getTaskerValue(R.string.config_message2);
    }

    public Boolean isBulkStop() {
        return getTaskerValue(R.string.config_bulkstop, false);
    }

    public Boolean isSaveResult() {
        return getTaskerValue(R.string.config_sr2, false);
    }

    public Boolean isContinuous() {
        return getTaskerValue(R.string.config_continuous, false);
    }


    public boolean isCaseInsensitive() {
        return getTaskerValue(R.string.config_insensitive, false);
    }

    public boolean isExactMatch() {
        return getTaskerValue(R.string.config_exactmatch, false);
    }

    public boolean isRegexEnabled() {
        return getTaskerValue(R.string.config_regex, false);
    }

    public void setSaveResult(Boolean saveResult) {
        setTaskerValue(R.string.config_sr2, saveResult);
    }

    /**
     * Every key read by the getters in this class is registered here, and the boolean keys are
     * read with a false default.
     */
    @Override
    protected void addKeysToList() {
        addBooleanKey(R.string.config_logging);
        addStringKey(R.string.config_dbid);
        addBooleanKey(R.string.config_event);
        addBooleanKey(R.string.config_regex);
        addBooleanKey(R.string.config_exactmatch);
        addBooleanKey(R.string.config_insensitive);

        addStringKey(R.string.config_hint);
        addStringKey(R.string.config_command);
        addStringKey(R.string.config_parameters);
        addStringKey(R.string.config_message2);
        addBooleanKey(R.string.config_sr2);
        addBooleanKey(R.string.config_bulkstop);
        addBooleanKey(R.string.config_sr);
        addBooleanKey(R.string.config_continuous);
        addBooleanKey(R.string.config_notify);
    }

    @Override
    public String getMessage() {
        // The value falls back from the configured setting to the status value and then to a
        // literal, so it never returns null.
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
        // Before a scan result exists this does nothing and leaves vars as passed in.
        if (lastScanResult != null) {
            String varHint = getMessage();
            String varCommand = getCommand();
            String varParams = getParameters();

            fillLocalVarsAndValues(lastScanResult.getParameters(), vars, varHint, varCommand, varParams);
        }
    }


    @Override
    public ActionFireResult fire() {
        LiteVersionUtil.warnIfLite(context);
        // Bulk stop only sends the stop broadcast and returns a default result, and no scan is
        // started.
        if(isBulkStop()){
            Util.sendBroadcast(context, "ACTION_STOP_BULK");
            return new ActionFireResult();
        }
        ScanResultPayload result;

        ScanIntentFactory qrConfig = new ScanIntentFactory(context);
        Boolean showLog = isLogEnabled();
        String resultKey = getResultKey();
        // 1000 is handed to getTaskerTimeout as its default.
        int timeout = getTaskerTimeout(1000);
        Intent i = qrConfig.createScanIntent(showLog, isShowResultEnabled(), resultKey, timeout, isContinuous(),isNotifyEnabled());

        if (showLog) {
            // The flag is needed because the context may not be an Activity. The scan then runs in
            // that activity, and fire returns without a scan result.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setClass(context, ActivityScanBarcodeNew.class);
            context.startActivity(i);
            return new ActionFireResult();
        } else {
            qrConfig.startScan(showLog, isShowResultEnabled(), resultKey, timeout, isContinuous(),isNotifyEnabled());
            // This blocks until onActivityResult broadcasts on this action. A null answer becomes
            // a noresult failure, so the payload read below always has an object to come from.
            result = Util.waitForBroadcastResult(context, "com.example.autobarcode.ACTION_SCAN_CODE", ScanResultPayload.class);
            if (result == null) result = new ScanResultPayload(false, "noresult", "No result");

            // The payload is stored even when it is null, and the save check below skips null.
            lastScanResult = (BarcodeMatchRule) result.getPayload();

            // Only a saved rule reaches BarcodeRuleHolder, which the barcode condition reads as
            // its current rule text.
            if (isSaveResult() && lastScanResult != null) BarcodeRuleHolder.setRule(context, lastScanResult);
        }

        return result;
    }

    @Override
    protected Class getConfigActivity() {
        return ActivityConfigScanBarcode.class;
    }

    @Override
    public Class getLongRunningActivityClass() {
        // With logging off, ActivityScanCode handles the long run. With logging on this returns
        // null and the service is used instead.
        if(!isLogEnabled()) return ActivityScanCode.class;
        return null;
    }

    @Override
    public Class getLongRunningServiceClass() {
        // The service covers the logging and bulk-stop paths, which are the same cases where fire
        // returns without waiting.
        if(isLogEnabled() || isBulkStop()) return ServiceLongRunningTaskerActionAutoBarcode.class;
        return null;
    }

    @Override
    public int isOrderedBroadcastRequired() {
        return 100000;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ScanResult scanResult = ScanIntentFactory.parseScanResult(requestCode, resultCode, data);

        ScanResultPayload newResult;
        // A null result or null contents becomes noscan, and any exception from matching is
        // wrapped in the payload, so matching failures are still broadcast.
        try {
            if (scanResult == null || scanResult.getContents() == null) {
                newResult = new ScanResultPayload(false, "noscan", "Barcode not scanned");
            } else {
                newResult = matchScannedCode(scanResult.getContents());
            }
        } catch (Exception e) {
            newResult = new ScanResultPayload(e);
        }

        Util.sendBroadcastResult(context, "com.example.autobarcode.ACTION_SCAN_CODE", newResult);
    }
    @Override
    public void setExtraStringBlurb() {
        String blurb = buildBlurbPrefix();
        String conjunction = " (%s)";
        if (isRegexEnabled()) blurb += String.format(conjunction, "regex");
        if (isCaseInsensitive()) blurb += String.format(conjunction, "case ins");
        if (isExactMatch()) blurb += String.format(conjunction, "exact");

        super.setExtraStringBlurb(blurb);
    }

    protected String buildBlurbPrefix() {
        // For example, filter foo starts the prefix with foo, and with no filter it starts with
        // All Messages; each labelled setting is then appended through appendIfNotNull.
        String blurb = String.format("%s", getMessage2() == null ? "All Messages" : getMessage2());
        StringBuilder stringBuilder = new StringBuilder(blurb);
        appendIfNotNull(stringBuilder, this.getString(R.string.label_show_result),isShowResultEnabled());
        appendIfNotNull(stringBuilder, this.getString(R.string.label_continuous),isContinuous());
        appendIfNotNull(stringBuilder, this.getString(R.string.label_notify),isNotifyEnabled());
        appendIfNotNull(stringBuilder, this.getString(R.string.label_result_key),getResultKey());
        appendIfNotNull(stringBuilder, "Trigger Conditions",isSaveResult());
        appendIfNotNull(stringBuilder, this.getString(R.string.label_logging),isLogEnabled());
        appendIfNotNull(stringBuilder, this.getString(R.string.label_bulk_stop),isBulkStop());
        return stringBuilder.toString();
    }

    public Boolean isNotifyEnabled() {
        return getTaskerValue(R.string.config_notify,false);
    }

    public String getResultKey() {
        return getTaskerValue(R.string.config_dbid);
    }

    public Boolean isLogEnabled() {
        return getTaskerValue(R.string.config_logging,false);
    }

    public IntentScanBarcode(Context context, Intent intent) {
        super(context, intent);
    }



}
