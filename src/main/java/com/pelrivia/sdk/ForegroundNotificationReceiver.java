/*
 * Relays a notification button press as a "foreground_click_listener" broadcast carrying the
 * pressed action, which PelriviaBeaconService listens for.
 */
package com.pelrivia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ForegroundNotificationReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Intent i = new Intent("foreground_click_listener");
      i.putExtra("quit_action", intent.getAction());
      context.sendBroadcast(i);
   }
}
