/*
 * Callback handed a URL string to open; it returns nothing.
 */
package com.pelrivia.sdk.bridge;

public interface UrlOpenListener {
    void openUrl(String url);
}
