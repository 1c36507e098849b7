/*
 * Extends the fire result with one Serializable payload, which is set only by the success
 * constructor. The two failure constructors leave the payload null.
 */
package com.fenvolia.common.tasker;

import java.io.Serializable;

/**
 * A result that carries what the action produced.
 */
public class ActionFireResultPayload extends ActionFireResult {
    /**
     * The payload is null whenever the result is a failure.
     */
    private final Serializable payload;

    public ActionFireResultPayload(Boolean success, String errorCode, String errorMessage) {
        super(success, errorCode, errorMessage);
        payload = null;
    }

    public ActionFireResultPayload(Exception exception) {
        // An exception becomes the error code "error" with its message, which may be null.
        super(false, "error", exception.getMessage());
        payload = null;
    }

    /**
     * A success that carries the produced value.
     */
    public ActionFireResultPayload(Serializable payload) {
        super(true);
        this.payload = payload;
    }

    public Serializable getPayload() {
        return payload;
    }
}
