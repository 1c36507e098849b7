/*
 * Supplies the long-running service that both barcode actions name: it builds actions through
 * BarcodeActionFactory and passes any exception it is told about to LiteVersionUtil.reportError.
 */
package com.fenvolia.barcode;

import app.barcode.BarcodeActionFactory;
import app.barcode.LiteVersionUtil;

import android.content.Context;

import com.fenvolia.common.tasker.ServiceLongRunningTaskerAction;

public class ServiceLongRunningTaskerActionAutoBarcode extends ServiceLongRunningTaskerAction{
	@Override
	protected BarcodeActionFactory getIntentFactory(Context context) {
		return new BarcodeActionFactory(context);
	}

	@Override
	protected void notifyException(Exception exception) {
		LiteVersionUtil.reportError(context, exception);
	}
	
}
