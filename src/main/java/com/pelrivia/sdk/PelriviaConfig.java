/*
 * Holds the SDK's process-wide setup: a lazily created singleton keeps the application context and
 * a few display flags, while static fields hold the app's callback listeners, the favorites list
 * and a managers callback that other SDK classes read through package-level getters.
 * initSweepinConnectSdk must run first, since it stores the context that the instance methods use,
 * resets stored scan and feature settings through initFeatures, creates an anonymous id once and
 * initialises SdkManager. Many settings are persisted through SdkPreferences, so a setter called
 * after init overrides that reset. Network calls go to ApiClient with coordinates read back from
 * SdkPreferences, and showing a campaign goes to CampaignNotifier.
 */
package com.pelrivia.sdk;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.pelrivia.sdk.activities.PermissionDialogActivity;
import com.pelrivia.sdk.bridge.OnAccessLocationListener;
import com.pelrivia.sdk.bridge.OnCampaignURLClickListener;
import com.pelrivia.sdk.bridge.OnCloseReceivedCampaignListener;
import com.pelrivia.sdk.bridge.OnHandleSimpleAnimationListener;
import com.pelrivia.sdk.bridge.OnManageMenuAnimationListener;
import com.pelrivia.sdk.bridge.OnCatchDestinationListener;
import com.pelrivia.sdk.bridge.OnCatchIdentifierListener;
import com.pelrivia.sdk.bridge.OnCloseCampaignListener;
import com.pelrivia.sdk.bridge.OnCustomMenuCampaignListener;
import com.pelrivia.sdk.bridge.OnDetectMockLocationsListener;
import com.pelrivia.sdk.bridge.OnLocationChangeListener;
import com.pelrivia.sdk.bridge.OnOpenCampaignListener;
import com.pelrivia.sdk.bridge.OnRegisterIdentifierListener;
import com.pelrivia.sdk.bridge.OnResponseFromQrScanListener;
import com.pelrivia.sdk.bridge.OnRetrievePartnersListener;
import com.pelrivia.sdk.bridge.OnScannedBeaconsListener;
import com.pelrivia.sdk.bridge.OnSweepinConnectServiceReady;
import com.pelrivia.sdk.interfaces.ActionListener;
import com.pelrivia.sdk.interfaces.OnGetCampaignsByUserActionListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.SCSdkNotInitializeException;
import com.pelrivia.sdk.util.SdkPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Configuration of Pelrivia SDK, settings goes here
 */
public class PelriviaConfig {

    public final static String TYPE_ALL = "";
    public final static String TYPE_INFORMATION = "information";
    public final static String TYPE_PROMOTION = "promotion";
    public final static String TYPE_EVENT = "event";
    public final static String TYPE_CULTURE = "culture";

    public final static String RICH_CAMPAIGN = "rich-notification";
    public final static String WEB_CAMPAIGN = "webview-notification";
    public final static String SIMPLE_CAMPAIGN = "simple-notification";
    public final static String AUDIO_CAMPAIGN = "audio-notification";
    public final static String LOYALTY_CAMPAIGN = "loyalty-notification";
    public final static String FULLSCREEN_IMAGE_CAMPAIGN = "fullscreen-image-notification";
    public final static String APPOINTMENT_DIALOG_TEMPLATE = "appointment-content";

    //triggered if campaign has been either received in foreground or background
    public final static String USER_ACTION_ALL_CAMPAIGN_RECEIVED = "anim_received,received_background,received_foreground";
    //triggered when campaign has been received in foreground
    public final static String USER_ACTION_CAMPAIGN_RECEIVED_IN_FOREGROUND = "received_foreground";
    //triggered when campaign has been received in background
    public final static String USER_ACTION_CAMPAIGN_RECEIVED_IN_BACKGROUND = "received_background";
    //triggered when user has saved a campaign
    public final static String USER_ACTION_CAMPAIGN_SAVED = "saved";

    /**
     * createChannel registers a single channel under this id; from Android O on, notifications
     * posted to it take its importance, lights and vibration.
     */
    protected static final String NOTIFICATION_CHANNEL_ID = "com.pelrivia.sdk_channel";

    /**
     * Created on the first getInstance call and then reused, so the instance fields below exist
     * once per process.
     */
    private static PelriviaConfig ourInstance;
    /**
     * Shared through setFavorites and getFavorites; it is null until setFavorites is first called.
     */
    private static List<Campaign> favorites;
    /**
     * Set by SDK code through setManagersCallback; startLocationManager and startBeaconManager
     * take a null value to mean the SDK has not been initialised.
     */
    private static ActionListener mEnableManagersCallback;
    /**
     * Static, so enableEntryExitLog switches logging for the whole process; read through the
     * package-level isEntryExitLogEnabled.
     */
    private static boolean isEntryExitLogEnabled = false;

    /**
     * These flags live only in memory, so each new process starts with the defaults shown until
     * the matching setter runs again.
     */
    private boolean isFavDisable = false;
    /**
     * Set together with isUsingCurrentActivity by saveCurrentActivity to a canonical class name;
     * it stays empty until then.
     */
    private String currentActivity = "";
    private boolean isUsingCurrentActivity = false;
    private boolean isDialogBeforeDeepLinkEnabled = true;
    private boolean isUsingTint = true;
    /**
     * Fixed at construction: no method changes these five resource ids.
     */
    private final int colorTitleCampaigns = R.color.white;
    private final int colorToolbarCampaigns = R.color.design_default_color_primary;
    private final int titleCampaigns = R.string.multiple_anim_title;
    private final int addFavoritesResource = R.drawable.prxsc_ic_favorite_added;
    private final int delFavoritesResource = R.drawable.prxsc_ic_favorite_removed;

    /**
     * The app's listeners are stored statically and kept until replaced; this class itself resets
     * only onSweepinConnectServiceReady to null, in stopSweepinConnectService.
     */
    private static OnSweepinConnectServiceReady onSweepinConnectServiceReady;
    private static OnLocationChangeListener onLocationChangeListener;
    private static OnCatchIdentifierListener onCatchIdentifierListener;
    private static OnAccessLocationListener onAccessLocationListener;
    private static OnCustomMenuCampaignListener onCustomMenuCampaignListener;
    private static OnCampaignURLClickListener onCampaignURLClickListener;
    private static OnScannedBeaconsListener onScannedBeaconsListener;
    private static OnResponseFromQrScanListener onResponseFromQrScanListener;
    private static OnOpenCampaignListener onOpenCampaignListener;
    private static OnDetectMockLocationsListener onDetectMockLocationsListener;
    private static OnCloseCampaignListener onCloseCampaignListener;
    private static OnCatchDestinationListener onCatchDestinationListener;
    private static OnHandleSimpleAnimationListener onHandleSimpleAnimationListener;
    private static OnManageMenuAnimationListener onManageMenuAnimationListener;
    private static OnCloseReceivedCampaignListener onCloseReceivedCampaignListener;

    /**
     * Application context stored by initSweepinConnectSdk; it is null before that call, so the
     * instance methods that use it need init first.
     */
    private Context context;

    /**
     * Lazy creation gives every caller the same instance, so the context and flags set through one
     * reference are seen through all others.
     */
    public static PelriviaConfig getInstance() {
        if (ourInstance == null) {
            ourInstance = new PelriviaConfig();
        }
        return ourInstance;
    }

    public static List<Campaign> getFavorites() {
        return favorites;
    }

    public static void setFavorites(List<Campaign> favorites) {
        PelriviaConfig.favorites = favorites;
    }

    /**
     * Reads the canonical class name that setMainActivity stored; it uses the passed context, so
     * it does not depend on init.
     */
    public static String getMainActivity(Context context) {
        return SdkPreferences.getMainActivity(context);
    }

    static boolean isEntryExitLogEnabled() {
        return isEntryExitLogEnabled;
    }

    /**
     * This runs on every init and overwrites values kept in SdkPreferences, so call setters such as
     * setForegroundScanPeriod or enableClosestBeaconMode after initSweepinConnectSdk, or their
     * values are reset.
     */
    private void initFeatures() {
        // Closest-beacon mode off and no share fragment, the same states that
        // enableClosestBeaconMode(false) and an empty share fragment name give.
        SdkPreferences.setDetectOnlyClosestBeacon(context, false);
        SdkPreferences.setShareFragment(context, "");
        // Beacon value first, then GPS, in the same order that setForegroundScanPeriod and
        // setBackgroundScanPeriod take: foreground 1100 and 0, background 5000 and 25000.
        SdkPreferences.setForegroundScanPeriods(context, 1100, 0);
        SdkPreferences.setBackgroundScanPeriods(context, 5000, 25000);
        SdkPreferences.setSqliteEnabled(context, false);
        // Runs on every init; registering a channel id that already exists does not create a
        // second channel.
        createChannel();
    }

    private void createChannel() {
        // Notification channels exist only from API 26 on, so older versions skip this step.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create the NotificationChannel
            String name = context.getString(R.string.app_name);
            // Android keeps a user-visible channel's importance, lights and vibration once it
            // exists, so changing these values here does not affect installs that already have the
            // channel.
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(context, R.color.prxsc_notification_light));
            mChannel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds: wait 500, then vibrate 500.
            mChannel.setVibrationPattern(new long[]{500, 500});
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Package-level, so only SDK classes can install the callback that the two start methods
     * depend on.
     */
    static void setManagersCallback(ActionListener callback) {
        mEnableManagersCallback = callback;
    }

    /**
     * Created by initSweepinConnectSdk when none is stored, so it reads back the same value across
     * inits while the preferences are kept.
     */
    public static String getAnonymousId(Context context) {
        return SdkPreferences.getAnonymousId(context);
    }

    public static OnAccessLocationListener getOnAccessLocationListener() {
        return onAccessLocationListener;
    }

    public static OnCatchIdentifierListener getOnCatchIdentifierListener() {
        return onCatchIdentifierListener;
    }

    public static OnCustomMenuCampaignListener getOnCustomMenuCampaignListener() {
        return onCustomMenuCampaignListener;
    }

    /**
     * These package-level getters let SDK classes fire the app's callbacks; each returns null
     * until the app sets that listener.
     */
    static OnScannedBeaconsListener getOnScannedBeaconsListener() {
        return onScannedBeaconsListener;
    }

    static OnLocationChangeListener getOnLocationChangeListener() {
        return onLocationChangeListener;
    }

    static OnResponseFromQrScanListener getOnResponseFromQrScanListener() {
        return onResponseFromQrScanListener;
    }

    public static OnCampaignURLClickListener getOnCampaignURLClickListener() {
        return onCampaignURLClickListener;
    }

    static OnOpenCampaignListener getOnOpenCampaignListener() {
        return onOpenCampaignListener;
    }

    static OnDetectMockLocationsListener getOnDetectMockLocationsListener() {
        return onDetectMockLocationsListener;
    }

    static OnSweepinConnectServiceReady getOnSweepinConnectServiceReady() {
        return onSweepinConnectServiceReady;
    }

    static OnCloseCampaignListener getOnCloseCampaignListener() {
        return onCloseCampaignListener;
    }

    public static OnCatchDestinationListener getOnCatchDestinationListener() {
        return onCatchDestinationListener;
    }

    @Deprecated
    public static OnHandleSimpleAnimationListener getOnHandleSimpleAnimationListener() {
        return onHandleSimpleAnimationListener;
    }

    @Deprecated
    static OnManageMenuAnimationListener getOnManageMenuAnimationListener() {
        return onManageMenuAnimationListener;
    }

    @Deprecated
    static OnCloseReceivedCampaignListener getOnCloseReceivedCampaignListener() {
        return onCloseReceivedCampaignListener;
    }

    public static void setOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        PelriviaConfig.onLocationChangeListener = onLocationChangeListener;
    }

    public static void setOnCatchIdentifierListener(OnCatchIdentifierListener onCatchIdentifierListener) {
        PelriviaConfig.onCatchIdentifierListener = onCatchIdentifierListener;
    }

    /**
     * Despite the name, this replaces the single stored listener rather than adding to a list.
     */
    public static void addOnCustomMenuCampaignListener(OnCustomMenuCampaignListener customMenuListener) {
        onCustomMenuCampaignListener = customMenuListener;
    }

    public static void setOnCampaignURLClickListener(OnCampaignURLClickListener onCampaignURLClickListener) {
        PelriviaConfig.onCampaignURLClickListener = onCampaignURLClickListener;
    }

    public static void setOnScannedBeaconsListener(OnScannedBeaconsListener onScannedBeaconsListener) {
        PelriviaConfig.onScannedBeaconsListener = onScannedBeaconsListener;
    }

    public static void setOnResponseFromQrScanListener(OnResponseFromQrScanListener onResponseFromQrScanListener) {
        PelriviaConfig.onResponseFromQrScanListener = onResponseFromQrScanListener;
    }

    public static void setOnOpenCampaignListener(OnOpenCampaignListener onOpenCampaignListener) {
        PelriviaConfig.onOpenCampaignListener = onOpenCampaignListener;
    }

    public static void setOnDetectMockLocationsListener(OnDetectMockLocationsListener onDetectMockLocationsListener) {
        PelriviaConfig.onDetectMockLocationsListener = onDetectMockLocationsListener;
    }

    public static void setOnCloseCampaignListener(OnCloseCampaignListener onCloseCampaignListener) {
        PelriviaConfig.onCloseCampaignListener = onCloseCampaignListener;
    }

    public static void setOnCatchDestinationListener(OnCatchDestinationListener onCatchDestinationListener) {
        PelriviaConfig.onCatchDestinationListener = onCatchDestinationListener;
    }

    @Deprecated
    public static void setOnHandleSimpleAnimationListener(OnHandleSimpleAnimationListener onHandleSimpleAnimationListener) {
        PelriviaConfig.onHandleSimpleAnimationListener = onHandleSimpleAnimationListener;
    }

    @Deprecated
    public static void setOnManageMenuAnimationListener(OnManageMenuAnimationListener onManageMenuAnimationListener) {
        PelriviaConfig.onManageMenuAnimationListener = onManageMenuAnimationListener;
    }

    @Deprecated
    public static void setOnCloseReceivedCampaignListener(OnCloseReceivedCampaignListener onCloseReceivedCampaignListener) {
        PelriviaConfig.onCloseReceivedCampaignListener = onCloseReceivedCampaignListener;
    }

    public boolean isFavDisable() {
        return isFavDisable;
    }

    public String getCurrentActivity() {
        return currentActivity;
    }

    public boolean isUsingCurrentActivity() {
        return isUsingCurrentActivity;
    }

    public boolean isUsingTint() {
        return isUsingTint;
    }

    public boolean isDialogBeforeDeepLinkEnabled() {
        return isDialogBeforeDeepLinkEnabled;
    }

    /**
     * Resource ids, not values: a colour resource for the title text and the toolbar, a string
     * resource for the list title, and drawable resources for the favorites icon (the "add"
     * resource is shown while the campaign is a favorite).
     */
    public int getColorTitleCampaigns() {
        return colorTitleCampaigns;
    }

    public int getColorToolbarCampaigns() {
        return colorToolbarCampaigns;
    }

    public int getTitleCampaigns() {
        return titleCampaigns;
    }

    public int getAddFavoritesResource() {
        return addFavoritesResource;
    }

    public int getDelFavoritesResource() {
        return delFavoritesResource;
    }

    /**
     * Order matters: the context must be stored before initFeatures and the anonymous-id check use
     * it, and the preferences are reset before SdkManager initialises, so it starts from the
     * defaults.
     */
    public void initSweepinConnectSdk(Application myApplication) {
        context = myApplication.getApplicationContext();
        initFeatures();
        // A new random UUID is written only when the stored id is empty, so an existing id
        // survives later inits and restarts.
        if (SdkPreferences.getAnonymousId(myApplication.getApplicationContext()).isEmpty()) {
            SdkPreferences.setAnonymousId(myApplication.getApplicationContext(), UUID.randomUUID().toString());
        }
        SdkManager.getInstance().init(myApplication);
    }

    /**
     * The listener is stored before startSdk runs, so SDK code can reach it through
     * getOnSweepinConnectServiceReady even if it signals readiness straight away.
     */
    public void startSweepinConnectService(OnSweepinConnectServiceReady onSweepinConnectServiceReady) {
        PelriviaConfig.onSweepinConnectServiceReady = onSweepinConnectServiceReady;
        SdkManager.getInstance().startSdk();
    }

    /**
     * Clearing the listener first means no readiness callback reaches the app once it has asked to
     * stop.
     */
    public void stopSweepinConnectService() {
        onSweepinConnectServiceReady = null;
        SdkManager.getInstance().stopLocationUpdates();
    }

    /**
     * The listener is stored statically, where getOnAccessLocationListener exposes it. Without
     * fine location permission it opens PermissionDialogActivity; with permission it calls
     * onAccessLocationGranted at once.
     */
    public void askLocationPermission(OnAccessLocationListener onAccessLocationListener) {
        PelriviaConfig.onAccessLocationListener = onAccessLocationListener;
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, PermissionDialogActivity.class);
            // The stored context is the application context, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (PelriviaConfig.onAccessLocationListener != null) {
            PelriviaConfig.onAccessLocationListener.onAccessLocationGranted();
        }
    }

    /**
     * Without the managers callback an SCSdkNotInitializeException is thrown and caught right
     * away, so the caller only sees a printed stack trace. Without fine location permission,
     * nothing happens.
     */
    public void startLocationManager() {
        try {
            if (mEnableManagersCallback != null) {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The persisted flag is what requestLocationUpdate and setLocationPriority
                    // check before they act.
                    SdkPreferences.setStartLocationManager(context, true);
                    mEnableManagersCallback.onStart();
                }
            } else {
                throw new SCSdkNotInitializeException();
            }
        } catch (SCSdkNotInitializeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as startLocationManager: a missing managers callback is only
     * printed, and without API 18 or fine location permission nothing is stored or called.
     */
    public void startBeaconManager() {
        try {
            if (mEnableManagersCallback != null) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Stores the beacon flag in preferences before the managers callback is
                        // invoked.
                        SdkPreferences.setStartBeaconManager(context, true);
                        mEnableManagersCallback.onStop();
                    }
                }
            } else {
                throw new SCSdkNotInitializeException();
            }
        } catch (SCSdkNotInitializeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the canonical class name for getMainActivity. Java returns null for anonymous or
     * local classes, so pass a top-level or member class.
     */
    public void setMainActivity(Class activity) {
        SdkPreferences.setMainActivity(this.context, activity.getCanonicalName());
    }

    /**
     * Package-level; once called, isUsingCurrentActivity stays true for the rest of the process.
     */
    void saveCurrentActivity(Class activity) {
        isUsingCurrentActivity = true;
        currentActivity = activity.getCanonicalName();
    }

    /**
     * Builds the point from the coordinates last written to preferences, without requesting a new
     * fix.
     */
    public LatLng getLastKnownLocation() {
        return new LatLng(SdkPreferences.getCurrentLatitude(context), SdkPreferences.getCurrentLongitude(context));
    }

    public void startQrCodeReader() {
        // The context is the application context, so the new-task flag is needed here as in
        // askLocationPermission.
        Intent intent = new Intent(context, ScannerQrActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only ACTION_NDEF_DISCOVERED intents are passed on; for example, an intent with a null action
     * or a tag-discovered action is ignored.
     */
    public void readNfc(Intent nfcIntent) {
        if (!(nfcIntent.getAction() == null)) {
            if (nfcIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                // The handler is created for the work its constructor does with the intent's data
                // URI; the instance is not kept.
                new NfcResponseHandler(context, nfcIntent.getData());
            }
        }
    }

    /**
     * Null or empty strings are ignored; any other string is parsed as a URI and handed to
     * QrCodeResponseHandler.
     */
    public void readQrCode(String url) {
        if (url != null && !url.isEmpty()) {
            new QrCodeResponseHandler(context, Uri.parse(url));
        }
    }

    /**
     * Persisted, so the setting outlasts the process, unlike the in-memory flags.
     */
    public void disableAllCampaigns(boolean disable) {
        SdkPreferences.setAnimationDisabled(this.context, disable);
    }

    public void enableDialogOnSimpleNotification(boolean enable) {
        isDialogBeforeDeepLinkEnabled = enable;
    }

    /**
     * The identifier is sent together with the app's extra fields under the keys identifier and
     * parameters.
     */
    public void registerIdentifier(String identifier, Map<String, String> dynamicFields,
                                   OnRegisterIdentifierListener onRegisterIdentifierListener) {
        try {
            HashMap<String, Object> paramsList = new HashMap<>();
            paramsList.put("identifier", identifier);
            paramsList.put("parameters", dynamicFields);
            // Saved as the user email before the request, so it is kept even if registration later
            // fails; any exception is printed and not passed on.
            SdkPreferences.setUserEmail(context, identifier);
            ApiClient.getInstance().registerUser(onRegisterIdentifierListener, paramsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored identifier on the device only; this method makes no API call.
     */
    public void removeIdentifier() {
        SdkPreferences.setUserEmail(context, "");
    }

    public void setShareFragment(Class shareFragmentClass) {
        SdkPreferences.setShareFragment(context, shareFragmentClass.getCanonicalName());
    }

    public void disableFavorites(boolean isDisabled) {
        this.isFavDisable = isDisabled;
    }

    /**
     * Uses the context it is given rather than the stored one, so it does not need init to have
     * run.
     */
    public void setUserEmail(Context context, String email) {
        SdkPreferences.setUserEmail(context, email);
    }

    /**
     * Acts only after startLocationManager has persisted its flag; otherwise the call is silently
     * ignored.
     */
    public void requestLocationUpdate() {
        if (SdkPreferences.isStartLocationManager(context)) {
            SdkManager.getInstance().restartLocationUpdates();
        }
    }

    public void setTintOnFavoritesIcons(boolean isTintEnabled) {
        isUsingTint = isTintEnabled;
    }

    /**
     * The priority is passed on unchecked, and only once the location manager flag is set.
     */
    public void setLocationPriority(int priority) {
        if (SdkPreferences.isStartLocationManager(context)) {
            SdkManager.getInstance().setLocationPriority(priority);
        }
    }

    public void enableEntryExitLog(boolean enable) {
        PelriviaConfig.isEntryExitLogEnabled = enable;
    }

    public void getPartners(int numOfResults, String type, OnRetrievePartnersListener onRetrievePartnersListener) {
        HashMap<String, Object> params = new HashMap<>();
        // Paging keys are added only for a positive count: numOfResults 10 sends page 1 and size
        // 10, while 0 or a negative number sends no paging.
        if (numOfResults > 0) {
            params.put("page", 1);
            params.put("size", numOfResults);
        }
        // The type key is always sent; null goes as "" (any type), since Retrofit refuses a null
        // value in a query map and the call would fail before it is sent.
        params.put("type", type != null ? type : "");
        // The coordinates come from the stored last location, not a fresh fix.
        ApiClient.getInstance().fetchFeedPartners(onRetrievePartnersListener,
                SdkPreferences.getCurrentLatitude(context), SdkPreferences.getCurrentLongitude(context),
                params);
    }

    /**
     * The filter string is passed through unchanged, so one action name or the comma-joined
     * USER_ACTION_ALL_CAMPAIGN_RECEIVED can be used.
     */
    public void getCampaignsByUserAction(final String userActionFilter,
                                         OnGetCampaignsByUserActionListener onGetCampaignsByUserActionListener) {
        ApiClient.getInstance().fetchCampaignsByUserAction(onGetCampaignsByUserActionListener, userActionFilter);
    }

    /**
     * Shows the given campaign through CampaignNotifier, whatever the flag from
     * disableAllCampaigns.
     */
    public void openCampaign(Campaign campaign) {
        CampaignNotifier.getInstance().showCampaign(campaign);
    }

    /**
     * Persisted; initFeatures sets it back to false on the next init.
     */
    public void enableClosestBeaconMode(boolean enable) {
        SdkPreferences.setDetectOnlyClosestBeacon(this.context, enable);
    }

    /**
     * Stored as given with no range check; the next init sets them back to 1100 and 0.
     */
    public void setForegroundScanPeriod(int beaconForegroundScanPeriod, int gpsForegroundScanPeriod) {
        SdkPreferences.setForegroundScanPeriods(this.context,
                beaconForegroundScanPeriod, gpsForegroundScanPeriod);
    }

    public void setBackgroundScanPeriod(int beaconBackgroundScanPeriod, int gpsBackgroundScanPeriod) {
        SdkPreferences.setBackgroundScanPeriods(this.context,
                beaconBackgroundScanPeriod, gpsBackgroundScanPeriod);
    }

    /**
     * Stores a list of beacon UUIDs for the beacon scanner; null or empty lists are ignored.
     *
     * @param uuidNames list of beacon UUIDs
     */
    public void addUuidsToBeaconScanner(List<String> uuidNames) {
        if (uuidNames != null && !uuidNames.isEmpty()) {
            SdkPreferences.setListUuids(context, uuidNames);
        }
    }

    public void enableSQLiteDatabase(boolean enable) {
        // The new value is stored before the store and logger are re-initialised, so they read it
        // rather than the false that init wrote.
        SdkPreferences.setSqliteEnabled(context, enable);
        // The logger and the store read the setting at init, which initFeatures set to false.
        CampaignStore.getInstance().setContext(context);
        CampaignLogger.getInstance().init(context);
    }
}
