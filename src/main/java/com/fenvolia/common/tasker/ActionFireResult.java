package com.fenvolia.common.tasker;

import java.io.Serializable;

/**
 * What an action's fire() gives: success, or an error code and message. Results cross broadcasts.
 */
public class ActionFireResult implements Serializable {
    final boolean success;
    final String errorCode;
    final String errorMessage;

    public ActionFireResult() {
        this(true);
    }

    public ActionFireResult(Boolean success) {
        this(success, null, null);
    }

    public ActionFireResult(Boolean success, String errorCode, String errorMessage) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
