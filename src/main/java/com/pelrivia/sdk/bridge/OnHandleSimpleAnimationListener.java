/*
 * Deprecated callback that receives a single uid string through onHandleIdentifier.
 */
package com.pelrivia.sdk.bridge;

@Deprecated
public interface OnHandleSimpleAnimationListener {

    void onHandleIdentifier(String uid);
}
