package com.pelrivia.sdk.bridge;

/**
 * Declares no methods, so a class implementing it has nothing to provide.
 */
public interface OnCatchDestinationListener {
}
