/*
 * Builds a QR-code image URL from the configured text and size and records it in a BarcodeData
 * object that getLastReceivedUpdate exposes. When the download flag is set, it also saves the
 * image through StorageFolders and records the saved path. Its settings are registered on top of
 * the parent's keys and summarised in the blurb, and long runs go through
 * ServiceLongRunningTaskerActionAutoBarcode.
 */
package com.fenvolia.barcode;

import app.barcode.BarcodeData;
import app.barcode.LiteVersionUtil;

import callback.Callback;

import android.content.Context;
import android.content.Intent;

import com.fenvolia.common.StorageFolders;
import com.fenvolia.common.Util;
import com.fenvolia.common.CommonHelpers;
import com.fenvolia.common.tasker.ActionFireResult;
import com.fenvolia.common.tasker.IntentTaskerActionPlugin;

public class IntentGenerateBarcode extends IntentTaskerActionPlugin {

    /**
     * A fresh object replaces this on each fire that has text, and it stays null until then.
     */
    BarcodeData lastReceivedUpdate =null;

    public IntentGenerateBarcode(Context context) {
        super(context);
    }

    @Override
    protected BarcodeData getLastReceivedUpdate() {
        return lastReceivedUpdate;
    }

    @Override
    protected void addKeysToList() {
        // Calling super first keeps the parent's keys registered alongside these three.
        super.addKeysToList();
        addStringKey(R.string.config_qrtext);
        addBooleanKey(R.string.config_download);
        addStringKey(R.string.config_qrsize);
    }
    @Override
    protected void appendToStringBlurb(StringBuilder stringBuilder) {
        appendIfNotNull(stringBuilder, "Text", getText());
        appendIfNotNull(stringBuilder, "Size", getSize());
        appendIfNotNull(stringBuilder, "Download", isDownloadEnabled());
        super.appendToStringBlurb(stringBuilder);
    }

    @Override
    public ActionFireResult fire() {
        String text = getText();
        // With no text the action reports success and leaves the previous BarcodeData untouched.
        if(text==null)return new ActionFireResult(true);

        // One number sets both sides: a setting of 250 gives 250x250, and 300 is the default
        // handed to the parser.
        int size = Util.parseIntOrDefault(getSize(), 300);
        String dimensions = size +"x" + size;
        String qrUrl = "https://api.qrserver.com/v1/create-qr-code/?size=" + dimensions + "&data=" + CommonHelpers.encodeForUrl(text);
        lastReceivedUpdate = new BarcodeData();
        lastReceivedUpdate.setBarcodeUrl(qrUrl);
        if (isDownloadEnabled()) {
            // The callback only logs a message, and the failure result below depends on the
            // returned path being null.
            String path = StorageFolders.downloadFile(context, qrUrl, "AutoBarcode", "barcode.png", new Callback<Exception>() {
                @Override
                public void run(Exception e) {
                    LiteVersionUtil.logScannedBarcode(IntentGenerateBarcode.this.context, "Couldn't download barcode. Check your internet connection");
                }
            });

            if (path == null)
                return new ActionFireResult(false, "cantdownload", "Couldn't download barcode. Check your internet connection");

            lastReceivedUpdate.setBarcodePath(path);
        }
        return new ActionFireResult(true);
    }

    @Override
    protected Class getConfigActivity() {
        return ActivityConfigGenerateBarcode.class;
    }

    @Override
    public Class getLongRunningServiceClass() {
        return ServiceLongRunningTaskerActionAutoBarcode.class;
    }

    @Override
    protected String getVarNamePrefix() {
        return "ab";
    }




    public Boolean isDownloadEnabled() {
        return getTaskerValue(R.string.config_download,false);
    }


    public String getSize() {
        return getTaskerValue(R.string.config_qrsize);
    }

    public String getText() {
        return getTaskerValue(R.string.config_qrtext);
    }



    public IntentGenerateBarcode(Context context, Intent intent) {
        super(context, intent);
    }



}
