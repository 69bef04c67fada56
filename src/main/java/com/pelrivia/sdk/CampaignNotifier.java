/*
 * Decides how incoming campaigns reach the user. They are merged into a shared pending list, then
 * open an SDK campaign screen at once when the app is in the foreground, or become a system
 * notification when it is not. onActivityChanged tracks whether one of the SDK's own campaign
 * screens is in front; while one is, onCampaignsReceived drops new campaigns unless the loyalty
 * screen shows and the same single campaign arrives again. init must run first, as it creates the
 * pending list, the screen names and the logger.
 */
package com.pelrivia.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelrivia.sdk.activities.CampaignActivity;
import com.pelrivia.sdk.activities.EmptyCampaignActivity;
import com.pelrivia.sdk.activities.LoyaltyCampaignActivity;
import com.pelrivia.sdk.activities.MultiCampaignsActivity;
import com.pelrivia.sdk.activities.SimpleNotificationActivity;
import com.pelrivia.sdk.activities.WebViewActivity;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.SdkPreferences;

import java.util.ArrayList;
import java.util.List;

class CampaignNotifier {

  private static final CampaignNotifier instance;
  private Context context;
  /**
   * Serves both as the notification id and as the PendingIntent request code, and is incremented
   * after each post, so every notification stays separate and keeps its own intent.
   */
  private int notificationId = 0;
  private boolean initialized;
  private CampaignLogger logger;
  private List<Campaign> pendingCampaigns;
  private boolean activityAllowed;
  private boolean loyaltyActive;
  private List<String> activityNames;

  static {
    instance = new CampaignNotifier();
  }

  private CampaignNotifier() {
  }

  public static CampaignNotifier getInstance() {
    return instance;
  }

  /**
   * Chooses the screen from the merged pending list, not from the incoming campaigns alone. One
   * pending campaign picks a screen by its template type, with unknown types falling back to
   * CampaignActivity; two or more pick the multi-campaign screen. If both lists are empty, no
   * intent is built and nothing is logged or shown.
   */
  private void showNotification(List<Campaign> campaigns, String poiId, String transmitterId) {
    Intent campaignIntent = null;
    mergeCampaigns(campaigns);
    if (pendingCampaigns.size() == 1) {
      switch (pendingCampaigns.get(0).getTemplateType()) {
        case "simple-notification":
          campaignIntent = new Intent(context, SimpleNotificationActivity.class);
          break;
        case "loyalty-notification":
          campaignIntent = new Intent(context, LoyaltyCampaignActivity.class);
          break;
        default:
          campaignIntent = new Intent(context, CampaignActivity.class);
          break;
      }
    } else if (pendingCampaigns.size() > 1) {
      campaignIntent = new Intent(context, MultiCampaignsActivity.class);
      campaignIntent.putExtra("is_multi_extra", true);
    }

    if (campaignIntent != null) {
      // NEW_TASK is needed because the stored context is a plain Context, not necessarily an
      // Activity; REORDER_TO_FRONT brings an already running instance forward instead of stacking
      // another.
      campaignIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      // A copy: a notification waiting for its image must keep these campaigns while pending
      // changes or is cleared.
      campaignIntent.putExtra("list_campaigns", new ArrayList<>(pendingCampaigns));
      campaignIntent.putExtra("campaign_received_extra", true);
      if (poiId != null) {
        campaignIntent.putExtra("poi_id", poiId);
      } else if (transmitterId != null) {
        campaignIntent.putExtra("transmitter_id", transmitterId);
      }
      // In the background, the whole pending list is logged as received_background and posted; a
      // single campaign gets its own title, POI name and image, while several share one fixed
      // message.
      if (!SdkManager.getInstance().isInForeground()) {
        logger.logCampaignsWithPoi(pendingCampaigns, "received_background", poiId, transmitterId);
        campaignIntent.putExtra("anim_by_push", true);
        if (pendingCampaigns.size() == 1) {
          showSingleNotification(campaignIntent, pendingCampaigns.get(0));
        } else {
          showMultiNotification(campaignIntent);
        }
      } else {
        // In the foreground the screen opens at once, and the pending list is not cleared here, so
        // later arrivals merge with these campaigns.
        logger.logCampaignsWithPoi(pendingCampaigns, "received_foreground", poiId, transmitterId);
        context.startActivity(campaignIntent);
      }
    }
  }

  /**
   * When pending is empty, the incoming list is copied as is, duplicates included. Otherwise each
   * incoming campaign removes the first pending campaign with its id and is appended. Example:
   * pending [1, 2] and incoming [2, 3] give [1, 2 (new), 3].
   */
  private void mergeCampaigns(List<Campaign> campaigns) {
    if (pendingCampaigns.size() == 0) {
      pendingCampaigns.addAll(campaigns);
    } else {
      for (Campaign newCampaign : campaigns) {
        for (Campaign pendingCampaign : pendingCampaigns) {
          if (newCampaign.getId() == pendingCampaign.getId()) {
            // Breaking right after remove ends the inner loop before its iterator is used again,
            // so the removal does not throw ConcurrentModificationException.
            pendingCampaigns.remove(pendingCampaign);
            break;
          }
        }
        pendingCampaigns.add(newCampaign);
      }
    }
  }

  private void showMultiNotification(Intent intent) {
    postNotification(context.getString(R.string.prxsc_multi_campaigns_notification_content), intent, null, null);
  }

  /**
   * The custom layout gets the POI name and the HTML-stripped title only when they are non-empty.
   * With an image path, Glide loads the bitmap asynchronously, so the post happens after this
   * method returns; a failed load posts the plain notification without the custom view.
   */
  private void showSingleNotification(final Intent intent, final Campaign campaign) {
    final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.prxsc_notification_layout);
    if (campaign.getPoi() != null && !campaign.getPoi().getName().isEmpty()) {
      remoteViews.setTextViewText(R.id.poi_name, campaign.getPoi().getName());
    }
    if (campaign.getTitle() != null && !campaign.getTitle().isEmpty()) {
      remoteViews.setTextViewText(R.id.content, PelriviaUtils.stripHtml(campaign.getTitle()));
    }
    remoteViews.setImageViewResource(R.id.logo, R.drawable.prxsc_ic_notification);
    if (campaign.getImage() != null && !campaign.getImage().isEmpty()) {
      Glide.with(context)
          .load(ApiConfig.BASE_URL + campaign.getImage())
          .asBitmap()
          .into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
              remoteViews.setImageViewBitmap(R.id.image, resource);
              postNotification(PelriviaUtils.stripHtml(campaign.getTitle()), intent, remoteViews, resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
              postNotification(PelriviaUtils.stripHtml(campaign.getTitle()), intent, null, null);
              super.onLoadFailed(e, errorDrawable);
            }
          });
    } else {
      postNotification(PelriviaUtils.stripHtml(campaign.getTitle()), intent, null, null);
    }
  }

  /**
   * Android 8.0 and later use the compat builder with a channel id and an immutable PendingIntent;
   * older versions set vibration, lights and auto-cancel directly on the Notification fields. On
   * both paths a given bitmap becomes the large icon, otherwise the SDK's notification drawable
   * does.
   */
  private void postNotification(String message, Intent intent, RemoteViews customView, Bitmap image) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(context, "com.pelrivia.sdk_channel")
              .setSmallIcon(R.drawable.prxsc_ic_small_notification)
              .setLargeIcon(image != null ? image : BitmapFactory.decodeResource(context.getResources(), R.drawable.prxsc_ic_notification))
              .setContentTitle(context.getString(R.string.app_name))
              .setContentText(message)
              .setVibrate(new long[]{500, 500})
              .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
              .setAutoCancel(true)
              .setLights(ContextCompat.getColor(context, R.color.prxsc_notification_light), 1000, 2500);
      if (customView != null) {
        builder.setCustomContentView(customView);
      }

      builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(notificationId, builder.build());
    } else {
      Notification notification =
          new Notification.Builder(context)
              .setSmallIcon(R.drawable.prxsc_ic_small_notification)
              .setLargeIcon(image != null ? image : BitmapFactory.decodeResource(context.getResources(), R.drawable.prxsc_ic_notification))
              .setPriority(Notification.PRIORITY_HIGH)
              .setContentTitle(context.getString(R.string.app_name))
              .setContentText(message)
              .build();
      if (customView != null) {
        // On this path the custom view is only the expanded view, while the compat path sets it as
        // the collapsed content view.
        notification.bigContentView = customView;
      }

      notification.contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      notification.vibrate = new long[]{500, 500};
      notification.ledARGB = ContextCompat.getColor(context, R.color.prxsc_notification_light);
      notification.flags = Notification.FLAG_SHOW_LIGHTS;
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.ledOnMS = 1000;
      notification.ledOffMS = 2500;
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(notificationId, notification);
    }

    // The id advances only after notify, so the next post neither replaces this notification nor
    // reuses its PendingIntent; clearing pending then starts a fresh list.
    notificationId++;
    pendingCampaigns.clear();
  }

  // Activities of the SDK that display campaigns
  private void initActivityNames() {
    activityNames = new ArrayList<>();
    activityNames.add(CampaignActivity.class.getCanonicalName());
    activityNames.add(LoyaltyCampaignActivity.class.getCanonicalName());
    activityNames.add(MultiCampaignsActivity.class.getCanonicalName());
    activityNames.add(SimpleNotificationActivity.class.getCanonicalName());
    activityNames.add(EmptyCampaignActivity.class.getCanonicalName());
    activityNames.add(WebViewActivity.class.getCanonicalName());
    activityNames.add(PelriviaAnimationActivity.class.getCanonicalName());
  }

  /**
   * Short-circuit order matters: get(0) is reached only with loyaltyActive, exactly one incoming
   * campaign and a non-empty pending (a posted notification empties it).
   */
  private boolean isSameCampaign(List<Campaign> campaigns) {
    return loyaltyActive && campaigns.size() == 1 && !pendingCampaigns.isEmpty()
        && campaigns.get(0).getId() == pendingCampaigns.get(0).getId();
  }

  public boolean isInitialized() {
    return initialized;
  }

  void init(Context context) {
    initialized = true;
    this.context = context;
    pendingCampaigns = new ArrayList<>();
    if (SdkPreferences.isSqliteEnabled(context)) {
      CampaignStore.getInstance().setContext(context);
    }
    logger = CampaignLogger.getInstance();
    logger.init(context);
    activityAllowed = false;
    initActivityNames();
  }

  /**
   * Matches the activity by canonical name against the SDK's campaign screens. On a match, new
   * campaigns are held back and loyaltyActive records whether it is the loyalty screen; any other
   * screen is saved to PelriviaConfig and drops the campaigns still pending.
   */
  void onActivityChanged(Activity activity) {
    boolean found = false;
    for (String activityName : activityNames) {
      if (activity.getClass().getCanonicalName().equals(activityName)) {
        found = true;
        break;
      }
    }

    if (found) {
      activityAllowed = true;
      loyaltyActive = activity.getClass().getCanonicalName().equals(LoyaltyCampaignActivity.class.getCanonicalName());
    } else {
      PelriviaConfig.getInstance().saveCurrentActivity(activity.getClass());
      pendingCampaigns.clear();
      activityAllowed = false;
      loyaltyActive = false;
    }
  }

  void removeCampaign(Campaign campaign) {
    pendingCampaigns.remove(campaign);
  }

  void onCampaignsReceived(List<Campaign> campaigns, String poiId, String transmitterId) {
    if (!activityAllowed || isSameCampaign(campaigns)) {
      showNotification(campaigns, poiId, transmitterId);
    }
  }

  void showCampaigns(List<Campaign> campaigns, String poiId, String transmitterId) {
    showNotification(campaigns, poiId, transmitterId);
  }

  void showCampaignsNow(List<Campaign> campaigns, String poiId, String transmitterId) {
    showNotification(campaigns, poiId, transmitterId);
  }

  /**
   * Opens the screen for one campaign directly, whatever the foreground state, and without
   * logging. The template picks the screen, but the extra carries the whole merged pending list,
   * which is not cleared afterwards.
   */
  void showCampaign(Campaign campaign) {
    List<Campaign> campaigns = new ArrayList<>();
    campaigns.add(campaign);

    mergeCampaigns(campaigns);
    Intent intent;
    switch (campaign.getTemplateType()) {
      case "simple-notification":
        intent = new Intent(context, SimpleNotificationActivity.class);
        break;
      case "loyalty-notification":
        intent = new Intent(context, LoyaltyCampaignActivity.class);
        break;
      default:
        intent = new Intent(context, CampaignActivity.class);
        break;
    }
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The cast holds because init creates pendingCampaigns as an ArrayList; the list itself goes
    // into the intent, not a new list as in showNotification.
    intent.putExtra("list_campaigns", (ArrayList<Campaign>) pendingCampaigns);
    context.startActivity(intent);
  }
}
