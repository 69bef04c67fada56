/*
 * Robolectric tests that drive the SDK's older screens, started by a host app, against the stub
 * server that TestSdk starts: the campaign animation activity, the settings screen, the Bluetooth
 * prompt and the web view. Each test starts from setUp, which resets the SDK's singletons through
 * TestSdk.init and names plain Activity as the host's main activity, so a return to the host shows
 * up as a started Activity. Campaigns are read from the stub data file, given a POI and handed to
 * the animation screen as a parcelable list under "anims". Assertions read widgets, the fragment
 * in main_content, started activity and service intents, and the "action campaign_id" entries the
 * server logged. Tests poll with TestSdk.waitFor because network answers arrive on the main
 * looper.
 */
package com.pelrivia.sdk;

import static com.pelrivia.sdk.TestSdk.serverLogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrivia.sdk.activities.PermissionDialogActivity;
import com.pelrivia.sdk.activities.WebViewActivity;
import com.pelrivia.sdk.interfaces.OnGetCampaignsByUserActionListener;
import com.pelrivia.sdk.event.PromptResultEvent;
import com.pelrivia.sdk.fragment.MultiAnimationFragment;
import com.pelrivia.sdk.fragment.VideoAnimationFragment;
import com.pelrivia.sdk.fragment.dialog.SimpleNotificationDialog;
import com.pelrivia.sdk.fragment.template.AudioNotificationFragment;
import com.pelrivia.sdk.fragment.template.DefaultNotificationFragment;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.PelriviaPrefs;
import com.pelrivia.sdk.util.SdkPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The older screens a host app starts itself: PelriviaAnimationActivity, Settings, Bluetooth, WebView. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * Transmitter UUID put into the NFC tag URLs. With major 100, minor 1 resolves to a campaign
     * and minor 9 to none.
     */
    private static final String BEACON_UUID = "8a3c2f10-5b7e-4d21-9c64-0e1f2a3b4c5d";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSdk.init();
        // Must come after init, which copies a fresh instance's fields onto PelriviaConfig.
        // Activity.class is the host screen the tests expect to be started when the SDK returns to
        // the host.
        PelriviaConfig.getInstance().setMainActivity(Activity.class);
    }

    /** As the server hands campaigns out: with their POI (the list rows show its name). */
    private static Campaign campaign(int id) throws Exception {
        JsonObject json = TestSdk.json(id);
        // JsonObject.add replaces any poi member the stored campaign already has, so every helper
        // campaign carries POI 101.
        json.add("poi", JsonParser.parseString("{\"id\":101,\"name\":\"Bellecour\"}"));
        return new Gson().fromJson(json, Campaign.class);
    }

    /**
     * The launch intent the animation screen reads: the campaign_received_extra flag, plus the
     * campaigns in argument order under anims. The order sets the list positions, so
     * performItemClick(1) in the recreate test picks 1005.
     */
    private Intent anims(Campaign... campaigns) {
        return new Intent(app, PelriviaAnimationActivity.class).putExtra("campaign_received_extra", true)
                .putParcelableArrayListExtra("anims", new ArrayList<>(Arrays.asList(campaigns)));
    }

    private static PelriviaAnimationActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, so the fragments and the toolbar menu
        // exist when the activity is returned.
        return Robolectric.buildActivity(PelriviaAnimationActivity.class, intent).setup().get();
    }

    private static Fragment content(FragmentActivity activity) {
        // Null when the screen put no fragment in main_content, as in the unknown NFC tag case.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_anim)).getText().toString();
    }

    private static MenuItem favourite(Activity activity) {
        // The screen can keep this item but give it a transparent icon, so checks go through
        // favouriteShown rather than presence alone.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_button);
    }

    /** The toolbar's navigation (close) button. */
    private static void clickClose(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks each ImageButton child of the toolbar, which here is the navigation button.
        // Idling the looper afterwards lets the fragment swaps or activity starts land before the
        // assertions run.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's favourites, read as a host does. */
    private static List<Integer> saved() throws Exception {
        List<Integer> ids = new ArrayList<>();
        AtomicBoolean done = new AtomicBoolean();
        // Goes through the public PelriviaConfig call, so the result is what the server stores.
        // Both callbacks set done, so an error gives an empty list instead of a timeout.
        PelriviaConfig.getInstance().getCampaignsByUserAction("saved", new OnGetCampaignsByUserActionListener() {
            @Override
            public void onGetCampaignsByUserAction(List<Campaign> campaigns) {
                campaigns.forEach(c -> ids.add(c.getId()));
                done.set(true);
            }

            @Override
            public void onGetCampaignsByUserActionError() {
                done.set(true);
            }
        });
        TestSdk.waitFor(done::get);
        return ids;
    }

    /** Class names of the activities started since the last call. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        // Drains the shadow application's queue of started intents, so a later call sees only
        // newer starts. Tests call it once to throw away earlier starts.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent().getClassName());
        }
        return names;
    }

    /** The "none" and disabled cases show a transparent favourites icon. */
    private static boolean favouriteShown(Activity activity) {
        MenuItem item = favourite(activity);
        // A hidden item and a visible item with a ColorDrawable(TRANSPARENT) icon both count as
        // not shown. The prxsc_ic_favorite_* drawables count as shown.
        return item.isVisible() && !(item.getIcon() instanceof ColorDrawable
                && ((ColorDrawable) item.getIcon()).getColor() == Color.TRANSPARENT);
    }

    @Test
    public void oneCampaignShowsInItsColoursAndClosingReturnsToHostWithDismiss() throws Exception {
        // Gives the SDK a current host activity. Closing is expected to start this ListActivity
        // again rather than the configured main Activity.
        Robolectric.buildActivity(ListActivity.class).setup(); // the host's current activity
        PelriviaAnimationActivity activity = start(anims(campaign(1001)));

        // Title, text colour and toolbar colour are expected from campaign 1001's top-bar fields
        // as stored in the stub data.
        assertEquals("Cafe Riviere", title(activity));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.title_anim)).getCurrentTextColor());
        assertEquals(Color.parseColor("#2E7D32"),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertTrue(content(activity) instanceof DefaultNotificationFragment);
        assertTrue(favouriteShown(activity));
        // The reception log is written asynchronously, so the test polls the server's logs rather
        // than checking once.
        TestSdk.waitFor(() -> serverLogs().contains("anim_received 1001"));

        // Throws away the intents started during setup, so the next call sees only what the close
        // button starts.
        started();
        clickClose(activity);
        assertEquals(Arrays.asList(ListActivity.class.getName()), started());
        assertTrue(activity.isFinishing());
        TestSdk.waitFor(() -> serverLogs().contains("dismiss 1001"));
    }

    @Test
    public void favouritesButtonSavesAndRemovesThroughTheServer() throws Exception {
        PelriviaAnimationActivity activity = start(anims(campaign(1001)));

        shadowOf(activity).clickMenuItem(R.id.action_button);
        // The icon changes only after the server answers, so the test waits on the icon's resource
        // id. saved() then confirms the server holds 1001.
        TestSdk.waitFor(() -> shadowOf(favourite(activity).getIcon()).getCreatedFromResId() == R.drawable.prxsc_ic_favorite_added);
        assertEquals(Arrays.asList(1001), saved());

        shadowOf(activity).clickMenuItem(R.id.action_button);
        TestSdk.waitFor(() -> shadowOf(favourite(activity).getIcon()).getCreatedFromResId() == R.drawable.prxsc_ic_favorite_removed);
        assertTrue(saved().isEmpty());
        // Saved again, the campaign is no dismiss when the screen closes.
        shadowOf(activity).clickMenuItem(R.id.action_button);
        TestSdk.waitFor(() -> saved().contains(1001));
        clickClose(activity);
        assertTrue(activity.isFinishing());
        assertFalse(serverLogs().contains("dismiss 1001"));
    }

    @Test
    public void templateChoosesFragmentAndFavouritesShowOnlyWhereAllowed() throws Exception {
        PelriviaAnimationActivity audio = start(anims(campaign(1003)));
        assertTrue(content(audio) instanceof AudioNotificationFragment);
        assertFalse(favouriteShown(audio)); // top-bar button "none"

        // Reuses id 1003 with template_type video-notification, which shows that the fragment
        // follows the template type and not the id.
        Campaign video = new Gson().fromJson("{\"id\":1003,\"template_type\":\"video-notification\",\"title\":\"Clip\","
                + "\"media\":\"media/silence.wav\",\"topbar_title\":\"Clip\",\"topbar_font_color\":\"#FFFFFF\","
                + "\"topbar_background_color\":\"#000000\",\"topbar_button\":\"favorites\"}", Campaign.class);
        assertTrue(content(start(anims(video))) instanceof VideoAnimationFragment);
        JsonObject noButton = TestSdk.json(1001);
        // With topbar_button removed, 1001's favourites stay hidden, so a missing value acts like
        // "none".
        noButton.remove("topbar_button");
        assertFalse(favouriteShown(start(anims(new Gson().fromJson(noButton, Campaign.class)))));

        // disableFavorites hides the button even for 1001, and a click on the hidden item stores
        // nothing on the server.
        PelriviaConfig.getInstance().disableFavorites(true);
        PelriviaAnimationActivity disabled = start(anims(campaign(1001)));
        assertFalse(favouriteShown(disabled));
        shadowOf(disabled).clickMenuItem(R.id.action_button);
        assertTrue(saved().isEmpty());
    }

    @Test
    public void severalCampaignsListRowOpensItAndBackAsksBeforeLeaving() throws Exception {
        PelriviaAnimationActivity activity = start(anims(campaign(1001), campaign(1002), campaign(1003)));
        assertTrue(content(activity) instanceof MultiAnimationFragment);
        assertEquals(app.getString(R.string.multiple_anim_title), title(activity));
        // With several campaigns, the toolbar takes the default primary colour and the
        // multiple_anim_title string instead of any campaign's.
        int primary = app.getColor(R.color.design_default_color_primary);
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        // A dark toolbar colour is the status bar's too.
        assertEquals(primary, activity.getWindow().getStatusBarColor());

        ListView list = activity.findViewById(R.id.prxsc_animation_list);
        // populateItems lays out the rows so that position 0, campaign 1001, can be clicked.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cafe Riviere", title(activity));
        assertTrue(content(activity) instanceof DefaultNotificationFragment);

        // Closing the opened campaign removes it from the list and logs its dismiss.
        clickClose(activity);
        assertTrue(content(activity) instanceof MultiAnimationFragment);
        // The same ListView is shown again after the close, with 3 − 1 = 2 rows left.
        assertEquals(2, list.getAdapter().getCount());
        TestSdk.waitFor(() -> serverLogs().contains("dismiss 1001"));

        // Back does not leave at once: it shows the confirmation dialog tagged delList.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("delList"));
        // Confirming returns to the host main Activity, finishes the screen and logs a dismiss for
        // each remaining campaign, 1002 and 1003.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started().contains(Activity.class.getName()));
        assertTrue(activity.isFinishing());
        TestSdk.waitFor(() -> serverLogs().containsAll(Arrays.asList("dismiss 1002", "dismiss 1003")));
    }

    @Test
    public void loneSimpleNotificationShowsDialogOrHandsOverTheIdentifier() throws Exception {
        // Campaign 1004 alone is a simple notification. By default it shows
        // SimpleNotificationDialog and the screen stays open.
        PelriviaAnimationActivity dialog = start(anims(campaign(1004)));
        assertTrue(dialog.getSupportFragmentManager().findFragmentByTag("simplePush") instanceof SimpleNotificationDialog);
        assertFalse(dialog.isFinishing());

        List<String> identifiers = new ArrayList<>();
        PelriviaConfig.setOnCatchIdentifierListener(identifiers::add);
        // With the dialog off, the screen finishes at once, shows no dialog and passes 1004's
        // identifier to the static listener.
        PelriviaConfig.getInstance().enableDialogOnSimpleNotification(false);
        PelriviaAnimationActivity foreground = start(anims(campaign(1004)));
        assertTrue(foreground.isFinishing());
        assertNull(foreground.getSupportFragmentManager().findFragmentByTag("simplePush"));
        assertEquals(Arrays.asList("happy-hour-2030"), identifiers);

        // As a background start, it also launches the host main Activity. The identifier is handed
        // over again, so the list holds 2 entries.
        PelriviaAnimationActivity background = start(anims(campaign(1004)).putExtra("is_background", true));
        assertTrue(background.isFinishing());
        assertTrue(started().contains(Activity.class.getName()));
        assertEquals(2, identifiers.size());
    }

    @Test
    public void nfcTagLooksUpItsTransmitterOrShowsTheEmptyView() throws Exception {
        // An NDEF intent aimed at the screen itself. The transmitter lookup goes over the network,
        // so the test waits for the fragment to appear.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse("https://tag.example/t?uuid=" + BEACON_UUID + "&maj=100&min=1"), app, PelriviaAnimationActivity.class);
        PelriviaAnimationActivity activity = start(tag);
        TestSdk.waitFor(() -> content(activity) instanceof AudioNotificationFragment);
        assertEquals("Audio guide", title(activity));

        Intent unknown = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                Uri.parse("https://tag.example/t?uuid=" + BEACON_UUID + "&maj=100&min=9"), app, PelriviaAnimationActivity.class);
        // Minor 9 matches no campaign: the empty view becomes visible and main_content holds no
        // fragment.
        PelriviaAnimationActivity empty = start(unknown);
        TestSdk.waitFor(() -> empty.findViewById(R.id.empty_anim).getVisibility() == View.VISIBLE);
        assertNull(content(empty));
    }

    @Test
    public void recreatedListLogsNoReceptionAgainAndStillKnowsTheOpenCampaign() throws Exception {
        ActivityController<PelriviaAnimationActivity> controller =
                Robolectric.buildActivity(PelriviaAnimationActivity.class, anims(campaign(1001), campaign(1005))).setup();
        ListView list = controller.get().findViewById(R.id.prxsc_animation_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        TestSdk.waitFor(() -> serverLogs().contains("anim_received 1005"));
        // Rebuilds the activity from its saved state. After settle, the reception of 1005 must
        // still be logged exactly once.
        controller.recreate(); // a rotation
        TestSdk.settle();
        assertEquals(1, Collections.frequency(serverLogs(), "anim_received 1005"));
        // The host hands over the open campaign again: its reception is logged.
        controller.newIntent(anims(campaign(1005)));
        // The count reaching 2 shows that newIntent logs a reception even for the campaign already
        // open.
        TestSdk.waitFor(() -> Collections.frequency(serverLogs(), "anim_received 1005") == 2);
    }

    @Test
    public void pushedIntentAddsNewCampaignsToTheScreen() throws Exception {
        ActivityController<PelriviaAnimationActivity> controller =
                Robolectric.buildActivity(PelriviaAnimationActivity.class, anims(campaign(1001))).setup();
        // anim_by_push marks this intent as coming from a push. 1002 joins 1001, so the screen
        // switches to the list with 2 rows and logs push_engaged for 1002.
        controller.newIntent(anims(campaign(1002)).putExtra("anim_by_push", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(controller.get()) instanceof MultiAnimationFragment);
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.prxsc_animation_list)).getAdapter().getCount());
        TestSdk.waitFor(() -> serverLogs().contains("push_engaged 1002"));
    }

    @Test
    public void settingsShowsRadiosOffAndConfirmTurnsThemOnThenAsksPermission() throws Exception {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // All three radios start off, so the settings screen shows every switch, the GPS button
        // and the GPS hint.
        wifi.setWifiEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening settings sets the animation-disabled flag. It is cleared again when the screen
        // finishes after confirm.
        assertTrue(SdkPreferences.isAnimationDisabled(app));
        for (int id : new int[]{R.id.switch_wifi, R.id.switch_bluetooth, R.id.btn_enable_gps, R.id.text_gps_disabled}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // do_not_ask_again is what turns getAskBle false. Confirm then turns on Wi-Fi and
        // Bluetooth and, without location permission, starts only PermissionDialogActivity.
        activity.findViewById(R.id.do_not_ask_again).performClick();
        activity.findViewById(R.id.confirm).performClick();

        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(PelriviaPrefs.getAskBle(app));
        assertEquals(Arrays.asList(PermissionDialogActivity.class.getName()), started());
        assertTrue(activity.isFinishing());
        assertFalse(SdkPreferences.isAnimationDisabled(app));
    }

    @Test
    public void settingsWithPermissionStartsTheServiceOnlyWhenLocationIsOn() throws Exception {
        // With fine location granted and Bluetooth already on, the Bluetooth switch is gone. The
        // loop runs once with the network provider off and once with it on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = app.getSystemService(LocationManager.class);
        for (boolean on : new boolean[]{false, true}) {
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
            SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            assertEquals(View.GONE, activity.findViewById(R.id.switch_bluetooth).getVisibility());
            activity.findViewById(R.id.confirm).performClick();
            // Null when no service was started. PelriviaBeaconService must start only on the pass
            // with the provider on, and neither pass starts an activity.
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(on, service != null && service.getComponent().getClassName().equals(PelriviaBeaconService.class.getName()));
            assertTrue(started().isEmpty());
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * EventBus subscriber that counts PromptResultEvent posts. Both answers in the Bluetooth test
     * must post one, giving 2.
     */
    public static class PromptResults {
        int count;

        @Subscribe
        public void onPromptResult(PromptResultEvent event) {
            count++;
        }
    }

    @Test
    public void bluetoothPromptEnablesOnYesAndEitherAnswerPostsResultAndCloses() throws Exception {
        PromptResults results = new PromptResults();
        // Registered for the whole loop and unregistered in finally, because the default bus
        // outlives the test.
        EventBus.getDefault().register(results);
        try {
            for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                // Bluetooth is set off before each build, so both answers start from the same
                // state. Only BUTTON_POSITIVE is expected to turn it on.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
                BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
                ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(button == AlertDialog.BUTTON_POSITIVE, BluetoothAdapter.getDefaultAdapter().isEnabled());
                assertTrue(activity.isFinishing());
            }
            assertEquals(2, results.count);
        } finally {
            EventBus.getDefault().unregister(results);
        }
    }

    @Test
    public void webViewLoadsTheUrlInTheToolbarColourAndUpCloses() throws Exception {
        // The page URL points at the stub server. The shadow WebView only records the last URL
        // loaded.
        String url = TestSdk.server().url() + "media/page.html";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("extra_url", url)).setup().get();
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(ContextCompat.getColor(app, R.color.design_default_color_primary),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        // android.R.id.home is the toolbar's up button, which finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
