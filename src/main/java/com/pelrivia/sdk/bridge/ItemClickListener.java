/*
 * Callback that receives the position of a clicked item.
 */
package com.pelrivia.sdk.bridge;

public interface ItemClickListener {
    void onItemClick(int position);
}
