/*
 * Callback pair for the start and the stop of an action.
 */
package com.pelrivia.sdk.interfaces;

public interface ActionListener {
    void onStart();
    void onStop();
}
