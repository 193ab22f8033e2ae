/*
 * Stand-in for the netLib library's com.deng.netlibrary.netLib.response.StrResponseHandler (the library
 * cannot be had), written from the app's callers alone.
 */
package com.deng.netlibrary.netLib.response;

/**
 * Receives the reply of one ZyNetHttps request as text: onSuccess or onFailure, then onFinish.
 */
public abstract class StrResponseHandler {

    /** The reply body; code is the HTTP status. */
    public abstract void onSuccess(int code, String s);

    /** The request failed; code is the HTTP status, or -1 when no answer came. */
    public abstract void onFailure(int code, String msg);

    /** Called after onFailure, and after onSuccess when that returns. */
    public abstract void onFinish(int code);
}
