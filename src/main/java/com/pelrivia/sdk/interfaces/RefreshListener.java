/*
 * Callback reporting only whether a refresh succeeded or failed, without data.
 */
package com.pelrivia.sdk.interfaces;

public interface RefreshListener {
    void onSuccess();
    void onFailure();
}
