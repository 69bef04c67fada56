/*
 * Deprecated callback that receives an Android Menu to act on.
 */
package com.pelrivia.sdk.bridge;

import android.view.Menu;

@Deprecated
public interface OnManageMenuAnimationListener {

    void onManageMenu(Menu menu);
}
