/*
 * Callback with four argument-free signals: open, close, refresh and fail.
 */
package com.pelrivia.sdk.interfaces;

public interface StateListener {
    void onOpen();
    void onClose();
    void onRefresh();
    void onFail();
}
