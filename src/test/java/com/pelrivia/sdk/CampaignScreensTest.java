/*
 * Opens the SDK's campaign screens under Robolectric with a resumed host activity, then checks the
 * chosen template fragments, links, media playback, loyalty reset, adapter rows, listener
 * callbacks and the received, viewed and dismiss logs on the server. nextStarted() and opened()
 * tie each step together: they wait for the next started activity, copy its intent through a
 * Parcel and build the screen from that copy, so extras that do not survive parcelling fail here.
 * Started intents are consumed in order, so one left unread would be taken by the next assertion.
 */
package com.pelrivia.sdk;

import static com.pelrivia.sdk.TestSdk.campaign;
import static com.pelrivia.sdk.TestSdk.json;
import static com.pelrivia.sdk.TestSdk.serverLogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.pelrivia.sdk.activities.CampaignActivity;
import com.pelrivia.sdk.activities.LoyaltyCampaignActivity;
import com.pelrivia.sdk.activities.MultiCampaignsActivity;
import com.pelrivia.sdk.activities.ScreenSupport;
import com.pelrivia.sdk.activities.SimpleNotificationActivity;
import com.pelrivia.sdk.activities.WebViewActivity;
import com.pelrivia.sdk.adapter.CampaignAdapter;
import com.pelrivia.sdk.fragment.ShareFragment;
import com.pelrivia.sdk.fragment.template.AudioNotificationFragment;
import com.pelrivia.sdk.fragment.template.DefaultNotificationFragment;
import com.pelrivia.sdk.fragment.template.FullscreenImageFragment;
import com.pelrivia.sdk.fragment.template.LoyaltyNotificationFragment;
import com.pelrivia.sdk.fragment.template.WebViewNotificationFragment;
import com.pelrivia.sdk.json.model.partner.Poi;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The campaign screens, opened as CampaignNotifier opens them for a host app in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class CampaignScreensTest {
    private Application app;
    /**
     * Tags from host listeners, in arrival order; a thread-safe list, because waits poll it while
     * callbacks may still be appending.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSdk.init();
        // The main activity set here is the one checked later as the screen opened for the host.
        PelriviaConfig.getInstance().setMainActivity(Activity.class);
        Robolectric.buildActivity(Activity.class).setup(); // the host app's screen, resumed
    }

    /** The SDK's next started intent, parcelled as the system delivers it (the screen gets copies). */
    static Intent nextStarted() throws Exception {
        // A one-slot array lets the lambda store the intent it finds.
        Intent[] next = new Intent[1];
        TestSdk.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Writing the intent out and reading it back yields a new Intent with marshalled extras,
        // as delivered across processes.
        Parcel parcel = Parcel.obtain();
        next[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel's position must be rewound to 0, or createFromParcel would read from its end.
        return Intent.CREATOR.createFromParcel(parcel);
    }

    static <T extends Activity> ActivityController<T> opened(Class<T> screen) throws Exception {
        Intent intent = nextStarted();
        // Checks the class of the started screen before building it, so an unexpected screen fails
        // by name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the parcelled copy.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static Fragment content(FragmentActivity screen) {
        // The template fragment sits in the campaign container, so its class shows which template
        // was chosen.
        return screen.getSupportFragmentManager().findFragmentById(R.id.prxsc_campaign_container);
    }

    @Test
    public void openCampaignOpensTheScreenOfItsTemplate() throws Exception {
        // Each campaign id is paired with the fragment its template must pick: 1001 default, 1002
        // web view, 1003 audio, 1006 full-screen image.
        Object[][] cases = {{1001, DefaultNotificationFragment.class}, {1002, WebViewNotificationFragment.class},
                {1003, AudioNotificationFragment.class}, {1006, FullscreenImageFragment.class}};
        for (Object[] c : cases) {
            PelriviaConfig.getInstance().openCampaign(campaign((Integer) c[0]));
            CampaignActivity screen = opened(CampaignActivity.class).get();
            assertEquals(c[1], content(screen).getClass());
            // Closing hands the campaign back to CampaignNotifier, so the next one opens alone.
            screen.onBackPressed();
        }
        // 1005 opens on the loyalty screen class, with the loyalty fragment.
        PelriviaConfig.getInstance().openCampaign(campaign(1005));
        assertTrue(content(opened(LoyaltyCampaignActivity.class).get()) instanceof LoyaltyNotificationFragment);
    }

    @Test
    public void scannedQrCodeOpensItsRichCampaignWhoseScreenShowsItAndReportsViewAndDismiss() throws Exception {
        // The share fragment class and both listeners are set before scanning, so the screen that
        // opens can use them.
        PelriviaConfig.getInstance().setShareFragment(ShareFragment.class);
        PelriviaConfig.setOnOpenCampaignListener((a, c, received) -> heard.add("open " + c.getId() + " " + received));
        PelriviaConfig.setOnCloseCampaignListener((received, list) -> heard.add("close " + list.get(0).getId()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The scanner screen needs the camera permission granted above.
        PelriviaConfig.getInstance().startQrCodeReader();
        ScannerQrActivity scanner = opened(ScannerQrActivity.class).get();
        // The camera is a device: the decoded text goes to the scanner's result callback.
        scanner.barcodeResult(new BarcodeResult(new Result(
                "https://qr.example/q/204/45.18/5.72/x", null, null, BarcodeFormat.QR_CODE), null));
        // Once it has a result, the scanner finishes.
        assertTrue(scanner.isFinishing());

        // The scanned code leads to campaign 1001 on the rich campaign screen.
        ActivityController<CampaignActivity> controller = opened(CampaignActivity.class);
        CampaignActivity screen = controller.get();
        assertEquals("Cafe Riviere", ((Toolbar) screen.findViewById(R.id.prxsc_toolbar)).getTitle());
        assertEquals("Cafe Riviere", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        // Image and banner load asynchronously, so the test waits until both have a drawable.
        TestSdk.waitFor(() -> ((ImageView) screen.findViewById(R.id.image)).getDrawable() != null
                && ((ImageView) screen.findViewById(R.id.banner)).getDrawable() != null);
        // The share fragment is added under the tag "share" and holds a SharedCampaign with the
        // campaign's title.
        ShareFragment share = (ShareFragment) screen.getSupportFragmentManager().findFragmentByTag("share");
        assertEquals("Spring breakfast", share.getSharedCampaign().getTitle());
        // Opening a campaign while the app is in front logs received_foreground, and showing it
        // logs viewed.
        TestSdk.waitFor(() -> serverLogs().containsAll(Arrays.asList("received_foreground 1001", "viewed 1001")));

        // Back then destroy fires the close listener and sends the dismiss log.
        screen.onBackPressed();
        controller.destroy();
        // The open listener received true as its third argument.
        assertEquals(Arrays.asList("open 1001 true", "close 1001"), heard);
        // The dismiss log is sent asynchronously, after the screen is gone.
        TestSdk.waitFor(() -> serverLogs().contains("dismiss 1001"));
    }

    @Test
    public void contentLinksOpenTheWebPageUnlessTheHostTakesThemAndOthersDial() throws Exception {
        PelriviaConfig.getInstance().openCampaign(campaign(1001));
        WebView content = opened(CampaignActivity.class).get().findViewById(R.id.content);
        String page = "https://www.example.com/menu";
        // The web view's client handles links: an https link starts WebViewActivity with the URL
        // under extra_url.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, page);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("extra_url"));

        // A bare number becomes an ACTION_DIAL intent with a tel: URI.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, "0478000000");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0478000000", dial.getDataString());

        // Once the host sets a URL click listener, the https link goes to it and no activity
        // starts.
        PelriviaConfig.setOnCampaignURLClickListener(url -> heard.add(url));
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, page);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList(page), heard);
    }

    @Test
    public void audioCampaignPlaysAndPausesAlongItsTimeline() throws Exception {
        // Registers 65 000 ms of media at the audio campaign's URL so the player can prepare it;
        // 65 s reads as 01:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiConfig.BASE_URL + "media/silence.wav"),
                new ShadowMediaPlayer.MediaInfo(65_000, 0));
        PelriviaConfig.getInstance().openCampaign(campaign(1003));
        CampaignActivity screen = opened(CampaignActivity.class).get();
        // Idling the main looper lets preparation finish, so the duration is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:05", ((TextView) screen.findViewById(R.id.duration_media)).getText().toString());
        View play = screen.findViewById(R.id.playOrPause);
        // Play; after 2.5 s of looper time the progress reads 00:02, so partial seconds are
        // dropped.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500));
        assertEquals("00:02", ((TextView) screen.findViewById(R.id.progress_time)).getText().toString());
        // Pause; 3 s later the time has not moved.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000));
        assertEquals("00:02", ((TextView) screen.findViewById(R.id.progress_time)).getText().toString());

        // Off to the back stack and back: the view built anew drives the same player.
        screen.getSupportFragmentManager().beginTransaction()
                .replace(R.id.prxsc_campaign_container, new Fragment()).addToBackStack(null).commit();
        // The replacement is executed at once, removing the template fragment's view.
        screen.getSupportFragmentManager().executePendingTransactions();
        // Popping the back stack builds the fragment's view anew.
        screen.getSupportFragmentManager().popBackStackImmediate();
        // The new button drives the same player, so 2 s more brings 00:02 to 00:04, and the
        // duration is kept.
        screen.findViewById(R.id.playOrPause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000));
        assertEquals("00:04", ((TextView) screen.findViewById(R.id.progress_time)).getText().toString());
        assertEquals("01:05", ((TextView) screen.findViewById(R.id.duration_media)).getText().toString());
    }

    @Test
    public void campaignsWithoutContentColoursOpenAndOneWithNothingToLoadHidesItsSpinner() throws Exception {
        // Each template opens without content colours, and its fragment still reaches the resumed
        // state.
        for (int id : new int[]{1001, 1002, 1003, 1005}) {
            JsonObject bare = json(id);
            bare.remove("content_background_color");
            bare.remove("content_font_color");
            PelriviaConfig.getInstance().openCampaign(new Gson().fromJson(bare, Campaign.class));
            // 1005 is the loyalty campaign, opened on its own screen class.
            Class<? extends BaseCampaignActivity> type = id == 1005 ? LoyaltyCampaignActivity.class : CampaignActivity.class;
            BaseCampaignActivity screen = opened(type).get();
            // Back after each campaign closes its screen before the next one opens.
            assertTrue(content(screen).isResumed());
            screen.onBackPressed();
        }
        // A rich campaign with only top-bar colours and an id has nothing to load.
        PelriviaConfig.getInstance().openCampaign(new Gson().fromJson("{id:9998,template_type:'rich-notification',"
                + "topbar_font_color:'#FFFFFF',topbar_background_color:'#2E7D32'}", Campaign.class));
        // Its spinner ends up hidden rather than spinning forever.
        assertEquals(View.GONE, opened(CampaignActivity.class).get().findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void templateLinksKeepTheirOwnSchemeAndAHostWithoutUrlListenerTakesNoCrash() throws Exception {
        // Template fragments are attached to a plain host through ScreenSupport.withCampaign,
        // outside the campaign screen and with no URL listener set.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment[] templates = {new DefaultNotificationFragment(), new AudioNotificationFragment(), new LoyaltyNotificationFragment()};
        int[] ids = {1001, 1003, 1005};
        for (int i = 0; i < templates.length; i++) {
            // commitNow attaches the fragment at once, so its web view can be found just below.
            host.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ScreenSupport.withCampaign(templates[i], campaign(ids[i]))).commitNow();
            WebView content = host.findViewById(R.id.content);
            WebViewClient links = shadowOf(content).getWebViewClient();
            // With no URL listener, an https link starts nothing and throws nothing.
            links.shouldOverrideUrlLoading(content, "https://www.example.com/menu");
            assertNull(shadowOf(app).getNextStartedActivity());
            // A tel: link starts ACTION_DIAL with the URI unchanged.
            links.shouldOverrideUrlLoading(content, "tel:0478000000");
            Intent dial = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL + " tel:0478000000", dial.getAction() + " " + dial.getDataString());
            // A mailto: link starts ACTION_VIEW with the URI unchanged.
            links.shouldOverrideUrlLoading(content, "mailto:hello@example.com");
            Intent mail = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " mailto:hello@example.com", mail.getAction() + " " + mail.getDataString());
        }
    }

    @Test
    public void fullLoyaltyCardResetsThroughTheApiAndANewIntentRefreshesTheScreen() throws Exception {
        // An NDEF intent carrying the tag URL opens the loyalty screen.
        PelriviaConfig.getInstance().readNfc(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED,
                android.net.Uri.parse("https://tag.example/n/203/45.18/5.72/x")));
        ActivityController<LoyaltyCampaignActivity> controller = opened(LoyaltyCampaignActivity.class);
        LoyaltyCampaignActivity screen = controller.get();
        View reset = screen.findViewById(R.id.loyalty_reset_layout);
        // The card is full, so the reset panel shows.
        assertEquals(View.VISIBLE, reset.getVisibility());
        // Accepting, then confirming in the dialog, sends the reset request.
        screen.findViewById(R.id.btn_reset_accept).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.choice_positive).performClick();
        // On success the panel is hidden, asynchronously.
        TestSdk.waitFor(() -> reset.getVisibility() == View.GONE);

        // The same card read again while its screen is on top comes in as a new intent.
        Fragment before = content(screen);
        // Reading the same tag again starts the screen once more.
        PelriviaConfig.getInstance().readNfc(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED,
                android.net.Uri.parse("https://tag.example/n/203/45.18/5.72/x")));
        // Delivered through newIntent, as the system does for a screen already on top.
        controller.newIntent(nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        // The screen swaps in a fresh fragment, and with the stamps now reset the panel stays
        // hidden.
        assertFalse(before == content(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.loyalty_reset_layout).getVisibility());
    }

    @Test
    public void loyaltyResetRefusedByTheServerShowsTheToast() throws Exception {
        // A loyalty campaign with 2 of 2 stamps, whose reset the server refuses.
        Campaign unknown = new Gson().fromJson("{id:9999,template_type:'loyalty-notification',nb_stamps:2,user_stamps:2,"
                + "topbar_font_color:'#FFFFFF',topbar_background_color:'#EF6C00'}", Campaign.class);
        PelriviaConfig.getInstance().openCampaign(unknown);
        LoyaltyCampaignActivity screen = opened(LoyaltyCampaignActivity.class).get();
        screen.findViewById(R.id.btn_reset_accept).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.choice_positive).performClick();
        // The refusal appears as a toast with the refresh-error string.
        TestSdk.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.prxsc_loyalty_confirm_refresh_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalCampaignsListARowOpensItsScreenAndClosingDismissesThem() throws Exception {
        // Both campaigns get the same POI before they are shown together.
        List<Campaign> two = Arrays.asList(campaign(1001), campaign(1004));
        for (Campaign c : two) {
            c.setPoi(new Gson().fromJson("{id:101,name:'Cafe Riviere Bellecour'}", Poi.class));
        }
        // Two campaigns for POI 101 with no transmitter open the list screen instead of a single
        // campaign.
        CampaignNotifier.getInstance().showCampaigns(two, "101", null);
        MultiCampaignsActivity list = opened(MultiCampaignsActivity.class).get();
        ListView rows = list.findViewById(R.id.prxsc_campaign_list);
        // populateItems makes the ListView build its rows without a layout pass.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getCount());
        // Tapping row 1 opens campaign 1004 on SimpleNotificationActivity, flagged as part of a
        // multi-campaign list, with poi 101.
        shadowOf(rows).performItemClick(1);
        Intent row = nextStarted();
        assertEquals(SimpleNotificationActivity.class.getName(), row.getComponent().getClassName());
        assertEquals("101", row.getStringExtra("poi_id"));
        assertTrue(row.getBooleanExtra("is_multi_campaign", false));
        assertEquals(1004, ((Campaign) row.getParcelableArrayListExtra("list_campaigns").get(0)).getId());
        Robolectric.buildActivity(SimpleNotificationActivity.class, row).setup();
        // The negative button closes that campaign on its own screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Leaving the list finishes it and dismisses the campaigns.
        list.onBackPressed();
        assertTrue(list.isFinishing());
        TestSdk.waitFor(() -> serverLogs().containsAll(Arrays.asList("dismiss 1001", "dismiss 1004")));
        // settle gives any late duplicate logs time to arrive before the counts below.
        TestSdk.settle();
        // One dismiss each: the campaign closed on its own screen left the list. The list itself
        // counts as no view: each campaign is viewed on its own screen.
        assertEquals(1, Collections.frequency(serverLogs(), "dismiss 1004"));
        // Campaign 1001 is dismissed once, when the list closes.
        assertEquals(1, Collections.frequency(serverLogs(), "dismiss 1001"));
        // The list alone does not log viewed for 1001.
        assertFalse(serverLogs().contains("viewed 1001"));
    }

    @Test
    public void simpleNotificationConfirmHandsTheIdentifierOverAndOpensTheHost() throws Exception {
        PelriviaConfig.setOnHandleSimpleAnimationListener(heard::add); // the deprecated one alone
        // Campaign 1004 opens as an AlertDialog titled with the campaign.
        PelriviaConfig.getInstance().openCampaign(campaign(1004));
        SimpleNotificationActivity screen = opened(SimpleNotificationActivity.class).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Happy hour", shadowOf(dialog).getTitle().toString());
        // Confirming hands the identifier to the listener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("happy-hour-2030"), heard);
        // The main activity is started next, and the screen finishes.
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A second listener is added, and the dialog is turned off for simple notifications.
        PelriviaConfig.setOnCatchIdentifierListener(heard::add);
        PelriviaConfig.getInstance().enableDialogOnSimpleNotification(false);
        PelriviaConfig.getInstance().openCampaign(campaign(1004));
        // Without the dialog the screen finishes at once; only one further entry arrives in heard,
        // although both listeners are set.
        assertTrue(opened(SimpleNotificationActivity.class).get().isFinishing());
        assertEquals(Arrays.asList("happy-hour-2030", "happy-hour-2030"), heard);
    }

    @Test
    public void favouriteRowsShowImageTitleAndTimeLeftInHoursOrDaysAndPassTheirClick() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Campaign> favourites = new ArrayList<>();
        // End dates 30 min, 5 h 30 min and 50 h 30 min ahead, in the yyyy-MM-dd HH:mm:ss form the
        // model reads.
        for (long minutes : new long[]{30, 5 * 60 + 30, 50 * 60 + 30}) {
            JsonObject row = json(1001);
            row.addProperty("end_date", format.format(new Date(System.currentTimeMillis() + minutes * 60_000)));
            if (minutes == 30) row.remove("content_background_color"); // a row of an image without colour
            favourites.add(new Gson().fromJson(row, Campaign.class));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare RecyclerView in the host with a linear manager; the adapter's click callback
        // records each campaign's end date.
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new CampaignAdapter(host, favourites, c -> heard.add(c.getEndDate())));
        host.setContentView(list);
        // Measured and laid out by hand, so the RecyclerView binds its rows without a frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Under an hour reads "less than an hour", 5 h 30 min reads "5 hours" and 50 h 30 min
        // reads "2 days", so parts of an hour or day are dropped.
        String[] timeLeft = {"Ends in less than an hour", "Ends in 5 hours", "Ends in 2 days"};
        for (int i = 0; i < 3; i++) {
            assertEquals(timeLeft[i], ((TextView) list.getChildAt(i).findViewById(R.id.text_timeleft)).getText().toString());
            assertEquals("Cafe Riviere", ((TextView) list.getChildAt(i).findViewById(R.id.topbar_title)).getText().toString());
        }
        // The first row's image view, the row without a background colour.
        ImageView image = list.getChildAt(0).findViewById(R.id.image);
        list.getViewTreeObserver().dispatchOnPreDraw(); // Glide reads the laid-out size then
        // Glide cross-fades from the white placeholder to the loaded image.
        TestSdk.waitFor(() -> image.getDrawable() instanceof TransitionDrawable);
        // A tap passes the bound campaign to the callback, here its end date.
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(favourites.get(2).getEndDate()), heard);
        // A tap on a row being removed, before the next layout, has no row to pass.
        favourites.remove(0);
        list.getAdapter().notifyItemRemoved(0);
        list.getChildAt(0).performClick();
        assertEquals(1, heard.size());
    }

    @Test
    public void rowRecycledWhileItsImageLoadsGetsNoImageOfTheCampaignItShowedBefore() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // 1003 has an image; this copy of 1001 has none, so a row bound to it keeps the default
        // drawable.
        JsonObject plain = json(1001);
        plain.remove("image");
        // A null click callback is passed, as these rows are only bound and never tapped.
        CampaignAdapter adapter = new CampaignAdapter(host, Arrays.asList(campaign(1003),
                new Gson().fromJson(plain, Campaign.class)), null);
        FrameLayout parent = new FrameLayout(host);
        CampaignAdapter.CampaignViewHolder kept = adapter.onCreateViewHolder(parent, 0);
        CampaignAdapter.CampaignViewHolder recycled = adapter.onCreateViewHolder(parent, 0);
        // Both holders start loading 1003's image.
        adapter.onBindViewHolder(kept, 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1); // scrolled on before the audio image came
        ImageView keptImage = kept.itemView.findViewById(R.id.image);
        ImageView recycledImage = recycled.itemView.findViewById(R.id.image);
        TestSdk.waitFor(() -> loaded(keptImage));
        // The recycled holder, rebound before the load ended, never receives that image.
        assertFalse(loaded(recycledImage));
    }

    /** Shows a bitmap loaded from the server, not the default drawable. */
    private static boolean loaded(ImageView image) {
        // A BitmapDrawable not created from a resource id counts as an image loaded from the
        // server.
        return image.getDrawable() instanceof BitmapDrawable && shadowOf(image.getDrawable()).getCreatedFromResId() <= 0;
    }

    @Test
    public void recreatedCampaignScreenReportsItsViewOpenAndCloseOnce() throws Exception {
        PelriviaConfig.setOnOpenCampaignListener((a, c, received) -> heard.add("open " + c.getId()));
        PelriviaConfig.setOnCloseCampaignListener((received, list) -> heard.add("close " + list.get(0).getId()));
        PelriviaConfig.getInstance().openCampaign(campaign(1001));
        ActivityController<CampaignActivity> controller = opened(CampaignActivity.class).recreate(); // a rotation
        // The viewed log arrives asynchronously after the recreated screen resumes.
        TestSdk.waitFor(() -> serverLogs().contains("viewed 1001"));
        // settle gives a duplicate log time to arrive before it is counted.
        TestSdk.settle();
        assertEquals(1, Collections.frequency(serverLogs(), "viewed 1001"));
        controller.get().onBackPressed();
        controller.destroy();
        // The open and close callbacks fired once each, despite the recreated instance.
        assertEquals(Arrays.asList("open 1001", "close 1001"), heard);
    }
}
