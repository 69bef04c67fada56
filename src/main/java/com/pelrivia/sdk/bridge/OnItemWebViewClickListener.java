/*
 * Deprecated callback that receives a url string and returns a boolean.
 */
package com.pelrivia.sdk.bridge;

@Deprecated
public interface OnItemWebViewClickListener {

    boolean onItemWebViewClick(String url);
}
