/*
 * Declares no methods, so a class implementing it has nothing to provide.
 */
package com.pelrivia.sdk.bridge;

public interface OnLocationChangeListener {
}
