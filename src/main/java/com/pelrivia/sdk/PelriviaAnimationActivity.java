/*
 * Displays campaigns that arrive in the launch intent (from a push or another launch) or that are
 * fetched for a scanned NFC tag, and picks a fragment or dialog for each campaign's template type.
 * onCreate runs processIntent, which may hand a lone simple notification straight to a registered
 * listener and finish, then initViews, which either starts the NFC lookup or calls showCampaigns.
 * showCampaigns branches on the list size: an empty view, one themed campaign, or a list fragment
 * whose picks come back through onClickAnimation. The favorites button sends save or delete
 * requests and changes its icon only in onOpen and onClose. Logging and the open/close listeners
 * run only when mCampaignReceived is set, and leaving goes through finishToMain.
 */
package com.pelrivia.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.sdk.activities.ScreenSupport;
import com.pelrivia.sdk.activities.WebViewActivity;
import com.pelrivia.sdk.bridge.OnAnimationListener;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.fragment.template.AudioNotificationFragment;
import com.pelrivia.sdk.fragment.template.DefaultNotificationFragment;
import com.pelrivia.sdk.fragment.dialog.DeleteListDialog;
import com.pelrivia.sdk.fragment.dialog.SimpleNotificationDialog;
import com.pelrivia.sdk.fragment.VideoAnimationFragment;
import com.pelrivia.sdk.interfaces.StateListener;
import com.pelrivia.sdk.interfaces.TransmitterDataListener;
import com.pelrivia.sdk.json.model.transmitter.BaseTransmitterData;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.util.LogUtils;
import com.pelrivia.sdk.util.ColorUtils;
import com.pelrivia.sdk.util.PelriviaPrefs;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the callback target for the campaign list, URL opening, the delete-list dialog, the
 * favorites requests and the transmitter lookup, so all of their results land on this one
 * activity's state.
 */
public class PelriviaAnimationActivity extends AppCompatActivity implements OnAnimationListener, UrlOpenListener, DeleteListDialog.Listener, StateListener, TransmitterDataListener {

    private Toolbar mToolbar;
    private Intent mIntent;
    /**
     * Campaigns being shown. New intents or transmitter answers can replace or extend it, and
     * dismissing a campaign from the list removes it.
     */
    private List<Campaign> mCampaigns;
    /**
     * Campaign on screen. It is restored from the "currentAnimation" entry after recreation and
     * compared by id when a loyalty update arrives.
     */
    private Campaign mCurrentCampaign;
    /**
     * Taken from the "del" extra. When set it suppresses the first "anim_received" log and the
     * "dismiss" log in finishToMain; onClickAnimation clears it in list mode.
     */
    private boolean mIsDeleted;
    /**
     * Set by showCampaigns and saved as "dataLoaded". A transmitter answer replaces the list while
     * this is false and goes to the loyalty refresh once it is true.
     */
    private boolean mDataLoaded = false;
    /**
     * True once showCampaigns has seen more than one campaign. From then on, back on the list asks
     * through DeleteListDialog, and loyalty updates reopen the refreshed campaign.
     */
    private boolean mIsMultiple;
    private boolean mAnimByPush = false;
    private boolean mHasAnims = false;
    /**
     * Read from the extras only for a lone simple-notification campaign; initViews then starts the
     * host activity, notifies the listener and finishes.
     */
    private boolean mIsBackground = false;
    /**
     * Set only when a restored video campaign is in landscape, where the toolbar is hidden; back
     * then forces portrait instead of leaving.
     */
    private boolean mIsFullscreen = false;
    private Menu mMenu;
    private MenuItem mFavoriteItem;
    /**
     * Icon that onPrepareOptionsMenu puts on the action button; null hides the button.
     */
    private Drawable mFavIcon;
    /**
     * Favorite state of the current campaign: 1 means it is a favorite, so a click deletes it; 0
     * means it is not. It starts from the "action_button_value" extra, which defaults to -1, and
     * -1 also marks a fresh display for logging.
     */
    private int mActionButtonValue;
    private TextView mTitleView;
    /**
     * Set when the list is rebuilt after a later intent or a loyalty update, so showCampaigns does
     * not log the display again.
     */
    private boolean mListChanged = false;
    /**
     * Asks the next onPrepareOptionsMenu to run prepareFavoriteIcon, because the menu item exists
     * only once the menu is prepared.
     */
    private boolean mNeedsMenuRefresh = false;
    private RelativeLayout mainLayout;
    private FrameLayout mainContent;
    private ProgressBar progressBar;
    /**
     * Set when a tag is scanned while the screen is open, so showLoyaltyAnimation accepts the
     * answer even if its id differs from the current campaign's.
     */
    private boolean mPendingNfc = false;
    private TextView emptyView;
    private static final String logTag = LogUtils.formatTag(PelriviaAnimationActivity.class);
    private RelativeLayout urlView;
    private WebView webView;
    private ProgressBar spinner;
    private ImageView closeButton;
    /**
     * Null on a first launch. It is kept so initViews, showCampaigns and addAnimationFragment can
     * tell a recreation apart from a fresh start.
     */
    private Bundle mSavedState;
    /**
     * Gates every log call and the open and close campaign listeners.
     */
    private boolean mCampaignReceived = false;
    private Bundle outState;
    /**
     * True only between onStart and onStop; transmitter callbacks return early otherwise.
     */
    private boolean mStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Intent processing runs before super.onCreate because setTheme only takes effect before
        // the window is created. processIntent may also call finish(); onCreate still continues
        // through initViews, which then shows no campaign.
        mIntent = getIntent();
        processIntent();
        super.onCreate(savedInstanceState);

        // Stored before initViews because initViews and the methods it calls read it.
        mSavedState = savedInstanceState;
        setContentView(R.layout.pelrivia_animation_activity);
        initViews();

    }

    /**
     * Reads the campaigns from the "anims" extra and picks the theme before the window exists. Any
     * list other than one simple notification, and any NFC tag launch, gets the CustomToolBar
     * theme. A lone simple notification that is not a background launch, with the
     * dialog-before-deep-link option off, is passed to a listener, logged and finished without
     * being shown.
     */
    private void processIntent() {
        if (mIntent.getExtras() != null && mIntent.getExtras().get("anims") != null) {
            mAnimByPush = mIntent.getBooleanExtra("anim_by_push", false);
            mHasAnims = true;

            mCampaigns = mIntent.getParcelableArrayListExtra("anims");
            mCampaignReceived = mIntent.getBooleanExtra("campaign_received_extra", false);

            // For example, two campaigns, or one "audio-notification" campaign, take the themed
            // branch; only exactly one "simple-notification" campaign reaches the else branch.
            if (mCampaigns == null || mCampaigns.size() != 1 || !mCampaigns.get(0).getTemplateType().equals("simple-notification")) {
                setTheme(R.style.CustomToolBar);
            } else {
                mIsBackground = mIntent.getExtras().getBoolean("is_background", false);
                if (!mIsBackground && !PelriviaConfig.getInstance().isDialogBeforeDeepLinkEnabled()) {
                    // The catch-identifier listener takes precedence; the simple-animation
                    // listener is called only when it is absent, so at most one of them gets the
                    // identifier.
                    if (PelriviaConfig.getOnCatchIdentifierListener() != null)
                        PelriviaConfig.getOnCatchIdentifierListener().onCatchIdentifier(mCampaigns.get(0).getIdentifier());
                    else if (PelriviaConfig.getOnHandleSimpleAnimationListener() != null) {
                        PelriviaConfig.getOnHandleSimpleAnimationListener().onHandleIdentifier(mCampaigns.get(0).getIdentifier());
                    }
                    logAnimations(mCampaigns, "anim_received");
                    finish();
                }
            }
        } else if (mIntent.getAction() != null && mIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            setTheme(R.style.CustomToolBar);
        }
    }

    /**
     * Restores state, binds the views and the toolbar, then picks the launch path: a background
     * relaunch, an NFC lookup, or the direct display of the intent's campaigns.
     */
    private void initViews() {
        if (mSavedState != null)
            mCurrentCampaign = mSavedState.getParcelable("currentAnimation");

        // A missing "del" extra reads as false, and a missing "action_button_value" reads as -1.
        mIsDeleted = mIntent.getBooleanExtra("del", false);
        mActionButtonValue = mIntent.getIntExtra("action_button_value", -1);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mainContent = (FrameLayout) findViewById(R.id.main_content);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        emptyView = (TextView) findViewById(R.id.empty_anim);
        urlView = (RelativeLayout) findViewById(R.id.url_view);
        webView = (WebView) findViewById(R.id.webview);
        spinner = (ProgressBar)findViewById(R.id.spinner);
        closeButton = (ImageView) findViewById(R.id.close);

        // The close button is tinted black and hides the URL overlay, bringing the main content
        // back.
        closeButton.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, android.R.color.black),
                PorterDuff.Mode.SRC_ATOP));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlView.setVisibility(View.GONE);
                mainContent.setVisibility(View.VISIBLE);
            }
        });

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_clear);
        mTitleView = (TextView) findViewById(R.id.title_anim);
        NfcAdapter.getDefaultAdapter(this);

        // A background launch of a lone simple notification: bring up the host app, give the
        // identifier to a listener, log it and finish.
        if (mIsBackground) {
            try {
                Intent callIntent;
                // The configured current activity gets NEW_TASK and SINGLE_TOP, so an instance
                // already on top of its task is reused rather than stacked. Otherwise the main
                // activity class from the configuration is started.
                if (PelriviaConfig.getInstance().isUsingCurrentActivity()) {
                    callIntent = new Intent(this, Class.forName(PelriviaConfig.getInstance().getCurrentActivity()));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else{
                    callIntent = new Intent(this, Class.forName(PelriviaConfig.getMainActivity(this)));
                }
                startActivity(callIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (PelriviaConfig.getOnCatchIdentifierListener() != null)
                PelriviaConfig.getOnCatchIdentifierListener().onCatchIdentifier(mCampaigns.get(0).getIdentifier());
            else if (PelriviaConfig.getOnHandleSimpleAnimationListener() != null) {
                PelriviaConfig.getOnHandleSimpleAnimationListener().onHandleIdentifier(mCampaigns.get(0).getIdentifier());
            }
            // A background push counts as engaged; any other background launch counts as received.
            logAnimations(mCampaigns, mAnimByPush ? "push_engaged" : "anim_received");
            finish();
        }

        // An NFC launch has no campaigns yet. The tag URI's "uuid", "maj" and "min" query
        // parameters are sent to the server, and the reply arrives later in onTransmitterData.
        if (mIntent.getAction() != null && mIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            Uri uri = mIntent.getData();
            String uuid = uri.getQueryParameter("uuid");
            String major = uri.getQueryParameter("maj");
            String minor = uri.getQueryParameter("min");
            requestCampaigns(uuid, major, minor);
        } else if (mHasAnims && !mDataLoaded && !isFinishing()) {
            showCampaigns();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop clears this, so a transmitter answer arriving while the activity is stopped is
        // dropped (its fragment transactions could not be committed then).
        mStarted = true;
    }

    /**
     * Looks up an NFC tag's transmitter by uuid, major and minor; the answer arrives in
     * onTransmitterData, or in onTransmitterInfo when the request fails.
     */
    private void requestCampaigns(String uuid, String major, String minor) {
        Transmitter transmitter = new Transmitter();
        transmitter.setUuid(uuid);
        transmitter.setMajor(major);
        transmitter.setMinor(minor);
        ApiClient.getInstance().fetchTransmitter(this, transmitter, false);
    }

    /**
     * Handles a new intent while the activity is on top. Without push campaigns already shown, it
     * only logs "anim_received" for a single loyalty campaign matching the current one. A push
     * merges new campaigns into the list, and an NFC intent starts a lookup unless a simple
     * notification is current.
     */
    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        if (intent.getExtras() != null && intent.getExtras().get("anims") != null) {
            mAnimByPush = intent.getBooleanExtra("anim_by_push", false);
            mHasAnims = true;

            List<Campaign> campaigns = intent.getParcelableArrayListExtra("anims");
            if (!mAnimByPush || mCampaigns == null || mCampaigns.isEmpty()) {
                if (campaigns != null && campaigns.size() == 1 && campaigns.get(0).getTemplateType().equals("loyalty-notification") && mCurrentCampaign != null && mCurrentCampaign.getId() == campaigns.get(0).getId())
                    logAnimations(campaigns, "anim_received");
            } else {
                logAnimations(campaigns, "push_engaged");
                boolean exists = false;
                // For example, shown ids {5, 8} and incoming {9} leave exists false, so the list
                // becomes {5, 8, 9} and is redrawn as a list. Incoming {8} sets exists, and with
                // two shown nothing else happens.
                for (Campaign shownCampaign : mCampaigns)
                    for (Campaign campaign : campaigns)
                        if (shownCampaign.getId() == campaign.getId())
                            exists = true;

                if (!exists) {
                    mCampaigns.addAll(campaigns);
                    // The count is read once because popBackStack is asynchronous, so the entry
                    // count would not drop during the loop; n calls pop all n entries.
                    int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                    for (int i = 0; i < backStackCount; i++) {
                        getSupportFragmentManager().popBackStack();
                    }
                    mListChanged = true;
                    showCampaigns();
                } else if (mCampaigns.size() == 1){
                    showLoyaltyAnimation(campaigns);
                }
            }
        } else if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            // Tags are ignored while a simple notification is current. Otherwise mPendingNfc marks
            // the coming answer as expected.
            if (mCurrentCampaign == null || !mCurrentCampaign.getTemplateType().equals("simple-notification")) {
                mPendingNfc = true;
                Uri uri = intent.getData();
                String uuid = uri.getQueryParameter("uuid");
                String major = uri.getQueryParameter("maj");
                String minor = uri.getQueryParameter("min");
                requestCampaigns(uuid, major, minor);
            }
        }
    }

    /**
     * Accepts only a single loyalty campaign whose id matches the current one or that answers a
     * pending NFC lookup. In single mode it replaces the list; in list mode it logs it and swaps
     * it in for the current campaign. Then it clears the back stack and redraws.
     */
    private void showLoyaltyAnimation(List<Campaign> campaigns) {
        if (campaigns != null && campaigns.size() == 1 && campaigns.get(0).getTemplateType().equals("loyalty-notification")
                && ((mCurrentCampaign != null && mCurrentCampaign.getId() == campaigns.get(0).getId()) || mPendingNfc)) {
            mPendingNfc = false;
            if (!mIsMultiple)
                mCampaigns = campaigns;
            else {
                logAnimations(campaigns, "anim_received");
                mCampaigns.remove(mCurrentCampaign);
                mCampaigns.add(campaigns.get(0));
            }
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                getSupportFragmentManager().popBackStack();
            }
            mListChanged = true;
            showCampaigns();
            // After the list fragment is rebuilt, the refreshed campaign is opened on top of it.
            if (mIsMultiple)
                onClickAnimation(campaigns.get(0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.animation_menu, menu);
        // Kept so the custom-menu and manage-menu listeners in prepareFavoriteIcon can change the
        // whole menu.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_button) {
            // Built-in favorites are handled unless both menu listeners are registered.
            // mActionButtonValue 1 means the campaign is already a favorite, so the click removes
            // it. The icon changes only when the server confirms it, in onOpen or onClose.
            if ((PelriviaConfig.getOnManageMenuAnimationListener() == null || PelriviaConfig.getOnCustomMenuCampaignListener() == null) && !PelriviaConfig.getInstance().isFavDisable() && mCurrentCampaign.getTopbarButton().equals("favorites")) {
                if (mActionButtonValue == 1)
                    ApiClient.getInstance().deleteCampaign(this, mCurrentCampaign.getId());
                else
                    ApiClient.getInstance().saveCampaign(this, mCurrentCampaign.getId());

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after a save is confirmed. It shows the add-favorites resource, tinted with the top bar
     * font color when tinting is on, and records 1 so the next click deletes. It needs
     * mFavoriteItem from onPrepareOptionsMenu, and the font color must be a string
     * Color.parseColor accepts, such as "#RRGGBB".
     */
    private void setFavoriteIcon() {
        Drawable drawable = ContextCompat.getDrawable(this, PelriviaConfig.getInstance().getAddFavoritesResource());
        if (PelriviaConfig.getInstance().isUsingTint())
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(mCurrentCampaign.getTopbarFontColor()), PorterDuff.Mode.MULTIPLY));

        mFavoriteItem.setIcon(drawable);
        mActionButtonValue = 1;
    }

    /**
     * Runs after a delete is confirmed and records 0, so the next click saves again.
     */
    private void setUnfavoriteIcon() {
        Drawable drawable = ContextCompat.getDrawable(this, PelriviaConfig.getInstance().getDelFavoritesResource());
        if (PelriviaConfig.getInstance().isUsingTint())
            drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(mCurrentCampaign.getTopbarFontColor()), PorterDuff.Mode.MULTIPLY));

        mFavoriteItem.setIcon(drawable);
        mActionButtonValue = 0;
    }

    /**
     * Runs after each supportInvalidateOptionsMenu. It looks up the item, applies a pending icon
     * refresh, then shows the button only when mFavIcon is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mFavoriteItem = menu.findItem(R.id.action_button);
        if (mNeedsMenuRefresh) {
            prepareFavoriteIcon();
            mNeedsMenuRefresh = false;
        }
        if (mFavoriteItem != null)
            if (mFavIcon != null) {
                mFavoriteItem.setIcon(mFavIcon);
                mFavoriteItem.setVisible(true);
            } else {
                mFavoriteItem.setVisible(false);
            }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the data loaded, logs the display once, then branches on the list size. An empty list
     * shows the empty view. One campaign opens either the simple-notification dialog, with the
     * action bar hidden, or a themed toolbar plus a template fragment. More than one opens the
     * list fragment.
     */
    private void showCampaigns() {
        mDataLoaded = true;
        progressBar.setVisibility(View.GONE);
        // "anim_received" is logged only for a fresh, non-push display. The "del" extra must be
        // absent, action_button_value must be absent (-1), and the list must be unchanged. A
        // recreated screen (a rotation) that had shown its campaigns logs neither event again.
        boolean shownBefore = mSavedState != null && mSavedState.getBoolean("dataLoaded");
        // For example, a plain first launch logs "anim_received"; a launch with
        // action_button_value 0 logs nothing here.
        if (!mIsDeleted && !mAnimByPush && mActionButtonValue == -1 && !mListChanged && !shownBefore)
            logAnimations(mCampaigns, "anim_received");
        if (mAnimByPush && !mListChanged && !shownBefore)
            logAnimations(mCampaigns, "push_engaged");
        if (mCampaigns != null && mCampaigns.size() == 0) {
            mFavIcon = null;
            showEmpty();
        } else if (mCampaigns != null && mCampaigns.size() == 1) {
            mCurrentCampaign = mCampaigns.get(0);
            // Posted sticky, so an EventBus subscriber that registers after this post still gets
            // the latest campaign.
            EventBus.getDefault().postSticky(mCurrentCampaign);
            if (mCurrentCampaign.getTemplateType().equals("simple-notification")) {
                if (getSupportActionBar() != null)
                    getSupportActionBar().hide();
                showSimpleNotification();
            } else {
                mTitleView.setText(mCurrentCampaign.getTopbarTitle());
                int fontColor = Color.parseColor(mCurrentCampaign.getTopbarFontColor());
                mTitleView.setTextColor(fontColor);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mCurrentCampaign.getTopbarBackgroundColor())));
                // setStatusBarColor exists from Lollipop on and takes effect only with
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucent status cleared. It is
                // applied only when the top bar background is dark.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ColorUtils.isDark(Color.parseColor(mCurrentCampaign.getTopbarBackgroundColor()))) {
                    Window w = getWindow();
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.setStatusBarColor(Color.parseColor(mCurrentCampaign.getTopbarBackgroundColor()));
                }
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_clear);
                // MULTIPLY multiplies the icon's pixels by the font color, so the close icon takes
                // the title's color.
                drawable.setColorFilter(new PorterDuffColorFilter(fontColor, PorterDuff.Mode.MULTIPLY));
                mToolbar.setNavigationIcon(drawable);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Routed through onBackPressed, which calls finishToMain when the single
                        // campaign is the only back stack entry.
                        onBackPressed();
                    }
                });
                mNeedsMenuRefresh = true;

                // Hides the button for now; prepareFavoriteIcon runs later in onPrepareOptionsMenu
                // and can set mFavIcon again.
                if (PelriviaConfig.getInstance().isFavDisable() || (mCurrentCampaign.getTopbarButton() != null && mCurrentCampaign.getTopbarButton().equals("none")))
                    mFavIcon = null;
                supportInvalidateOptionsMenu();
                addAnimationFragment();
            }
        } else if (mCampaigns != null && mCampaigns.size() > 0) {
            mFavIcon = null;
            EventBus.getDefault().postSticky(mCampaigns);
            mIsMultiple = true;
            showMultiAnimations();
        }
        // Also refreshes the menu for the empty and list branches, which hide the button.
        supportInvalidateOptionsMenu();
    }

    /**
     * Chooses the action button's look in order: the custom-menu listener, then the manage-menu
     * listener, then the built-in favorites icon, then a transparent placeholder. A top bar button
     * value that matches none of these leaves mFavIcon as it was. The constant-first equals calls
     * tolerate a null top bar button.
     */
    private void prepareFavoriteIcon() {
        if (PelriviaConfig.getOnCustomMenuCampaignListener() != null) {
            if (mFavoriteItem != null)
                PelriviaConfig.getOnCustomMenuCampaignListener().customizeMenu(mMenu);
        } else if (PelriviaConfig.getOnManageMenuAnimationListener() != null) {
            if (mFavoriteItem != null)
                PelriviaConfig.getOnManageMenuAnimationListener().onManageMenu(mMenu);
        } else if (!PelriviaConfig.getInstance().isFavDisable() && "favorites".equals(mCurrentCampaign.getTopbarButton())) {
            Drawable drawable;
            // State 1 (a favorite) shows the add-favorites resource; 0 or -1 shows the
            // delete-favorites resource.
            if (mActionButtonValue == 1) {
                drawable = ContextCompat.getDrawable(this, PelriviaConfig.getInstance().getAddFavoritesResource());
                if (PelriviaConfig.getInstance().isUsingTint())
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(mCurrentCampaign.getTopbarFontColor()), PorterDuff.Mode.MULTIPLY));

                mFavIcon = drawable;
            } else {
                drawable = ContextCompat.getDrawable(this, PelriviaConfig.getInstance().getDelFavoritesResource());
                if (PelriviaConfig.getInstance().isUsingTint())
                    drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(mCurrentCampaign.getTopbarFontColor()), PorterDuff.Mode.MULTIPLY));

                mFavIcon = drawable;
            }
        } else if (PelriviaConfig.getInstance().isFavDisable() || "none".equals(mCurrentCampaign.getTopbarButton())) {
            // A transparent drawable keeps the button visible but blank.
            mFavIcon = new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a recreated screen restore the current campaign and skip logging a display it
        // already logged.
        outState.putParcelable("currentAnimation", mCurrentCampaign);
        outState.putBoolean("dataLoaded", mDataLoaded);
        this.outState = outState;
    }

    /**
     * Adds the fragment for the current campaign's template type into main_content on the back
     * stack, so a single campaign sits as the only entry. The open-campaign listener is told
     * first, but only for received campaigns.
     */
    public void addAnimationFragment() {
        if (mCampaignReceived && PelriviaConfig.getOnOpenCampaignListener() !=null)
            PelriviaConfig.getOnOpenCampaignListener().onOpenCampaign(this, mCurrentCampaign, mCampaignReceived);
        if (mCurrentCampaign.getTemplateType().equals("audio-notification")) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, ScreenSupport.withCampaign(new AudioNotificationFragment(), mCurrentCampaign)).addToBackStack("audio_anim").commit();
        } else if (mCurrentCampaign.getTemplateType().equals("video-notification")){
            // On a fresh start the stored video time is reset to 0 before the fragment is added.
            // After recreation the fragment manager restores the fragment, so only the fullscreen
            // state is derived from the orientation.
            if (mSavedState == null) {
            PelriviaPrefs.setVideoTime(this, 0L);
                getSupportFragmentManager().beginTransaction().add(R.id.main_content, VideoAnimationFragment.newInstance(this)).addToBackStack("video_anim").commit();
            } else {
                // In landscape the window goes fullscreen and the toolbar is hidden; onBackPressed
                // then forces portrait.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mToolbar.setVisibility(View.GONE);
                    mIsFullscreen = true;
                }
                else {
                    mToolbar.setVisibility(View.VISIBLE);
                    mIsFullscreen = false;
                }
            }

        }else {
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, ScreenSupport.withCampaign(new DefaultNotificationFragment(), mCurrentCampaign)).addToBackStack("anim_fragment").commit();
        }
    }

    /**
     * Uses replace rather than add, and puts back the default title and colors for the list.
     */
    private void showMultiAnimations() {
        resetTitle();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, com.pelrivia.sdk.fragment.MultiAnimationFragment.newInstance()).addToBackStack("multiAnim").commit();
    }

    private void showSimpleNotification() {
        // The dialog gets the multiple flag and the whole list.
        SimpleNotificationDialog.newInstance(mIsMultiple, mCampaigns).show(getSupportFragmentManager(), "simplePush");
    }

    /**
     * Logs one campaign without the simple-notification filter that logAnimations applies, and
     * only when mCampaignReceived is set.
     */
    private void logAnimationAction(Campaign campaign, String action) {
        if (mCampaignReceived) {
            List<Campaign> logged = new ArrayList<>(1);
            logged.add(campaign);
            CampaignLogger.getInstance().logCampaigns(logged, action);
        }
    }

    /**
     * Sends one animation log holding the ids of the given animations;
     * simple notifications are left out when the action is a dismiss
     *
     * @param campaigns list of animations to log
     * @param action    the user action to register
     */
    public void logAnimations(List<Campaign> campaigns, String action) {
        if (mCampaignReceived) {
            List<Campaign> logged = new ArrayList<>();
            for (Campaign campaign : campaigns) {
                // Keeps every campaign except a simple notification on "dismiss". For example,
                // [simple, audio] with "dismiss" logs only [audio]; with "push_engaged" it logs
                // both.
                if (!campaign.getTemplateType().equals("simple-notification") || (!action.equals("dismiss") && campaign.getTemplateType().equals("simple-notification"))) {
                    logged.add(campaign);
                }
            }
            // Called even when the filter leaves the list empty.
            CampaignLogger.getInstance().logCampaigns(logged, action);
        }
    }

    private void showEmpty() {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTransmitterData(final BaseTransmitterData baseTransmitter) {
        if (!mStarted)
            return;
        // Only the first transmitter's campaigns are used. The first result also switches the
        // screen to them; later results only go through the loyalty refresh.
        if (baseTransmitter == null || baseTransmitter.getTransmitters() == null || baseTransmitter.getTransmitters().isEmpty()) {
            onTransmitterInfo(null);
        } else {
            if (!mDataLoaded) {
                mCampaigns = baseTransmitter.getTransmitters().get(0).getCampaigns();
                showCampaigns();
            } else
                showLoyaltyAnimation(baseTransmitter.getTransmitters().get(0).getCampaigns());
        }
    }

    /**
     * The lookup failed (an error answer or no connection), or its answer held no transmitter.
     */
    @Override
    public void onTransmitterInfo(Transmitter transmitter) {
        if (mStarted) {
            // Before anything is shown, the screen falls back to the default theme and the empty
            // view. Afterwards a failed lookup only shows a snackbar.
            if (!mDataLoaded) {
                applyDefaultTheme();
                progressBar.setVisibility(View.GONE);
                showEmpty();
            } else
                Snackbar.make(mainLayout, getString(R.string.empty_anim), Snackbar.LENGTH_SHORT).show();
        }
    }

    /** The campaign was saved to the favorites. */
    @Override
    public void onOpen() {
        setFavoriteIcon();
        Snackbar.make(mainLayout, R.string.anim_add_to_fav, Snackbar.LENGTH_SHORT).show();
    }

    /** The campaign was removed from the favorites. */
    @Override
    public void onClose() {
        setUnfavoriteIcon();
        Snackbar.make(mainLayout, R.string.anim_del_of_fav, Snackbar.LENGTH_SHORT).show();
    }

    /** Saving failed; the icon keeps its state. */
    @Override
    public void onRefresh() {
        LogUtils.logError(logTag, "The campaign could not be saved to the favorites");
    }

    /** Removing failed; the icon keeps its state. */
    @Override
    public void onFail() {
        LogUtils.logError(logTag, "The campaign could not be removed from the favorites");
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so callbacks arriving from here on return early.
        mStarted = false;
        super.onStop();
    }

    /**
     * Applies the configured title, toolbar and status bar colors, with the same dark-background
     * rule as a campaign's top bar. It points the close icon at onBackPressed and refreshes the
     * menu.
     */
    private void applyDefaultTheme() {
        int textColor = ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorTitleCampaigns());
        mTitleView.setTextColor(textColor);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns())));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ColorUtils.isDark(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns()))) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns()));
        }
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_clear);
        drawable.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));
        mToolbar.setNavigationIcon(drawable);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        supportInvalidateOptionsMenu();
    }

    private void resetTitle() {
        mTitleView.setText(PelriviaConfig.getInstance().getTitleCampaigns());
        applyDefaultTheme();
    }

    /**
     * Opens the URL in WebViewActivity under the "extra_url" extra.
     */
    @Override
    public void openUrl(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("extra_url", url);
        startActivity(intent);
    }

    /**
     * Opens a campaign picked from the list, or reopened by showLoyaltyAnimation, with the same
     * theming as the single-campaign path. Its close button, however, dismisses the campaign from
     * the list rather than just going back.
     */
    @Override
    public void onClickAnimation(Campaign campaign) {
        mCurrentCampaign = campaign;
        EventBus.getDefault().postSticky(mCurrentCampaign);
        if (mCurrentCampaign.getTemplateType().equals("simple-notification")) {
            showSimpleNotification();
        } else {
            mTitleView.setText(mCurrentCampaign.getTopbarTitle());
            int fontColor = Color.parseColor(mCurrentCampaign.getTopbarFontColor());
            mTitleView.setTextColor(fontColor);
            if (getSupportActionBar() != null)
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mCurrentCampaign.getTopbarBackgroundColor())));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ColorUtils.isDark(Color.parseColor(mCurrentCampaign.getTopbarBackgroundColor()))) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(Color.parseColor(mCurrentCampaign.getTopbarBackgroundColor()));
            }
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_clear);
            drawable.setColorFilter(new PorterDuffColorFilter(fontColor, PorterDuff.Mode.MULTIPLY));
            mToolbar.setNavigationIcon(drawable);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the campaign from the list. A favorite (state 1) is not logged as
                    // dismissed.
                    mCampaigns.remove(mCurrentCampaign);
                    if (mActionButtonValue != 1) {
                        logAnimationAction(mCurrentCampaign, "dismiss");
                    }
                    // The state is reset unless both menu listeners are registered.
                    if (PelriviaConfig.getOnManageMenuAnimationListener() == null || PelriviaConfig.getOnCustomMenuCampaignListener() == null)
                        mActionButtonValue = -1;
                    mFavIcon = null;
                    // For example, with two campaigns, closing one leaves one, so the title is
                    // reset and back pops to the list. Closing the last one leaves none, so the
                    // activity finishes.
                    if (mCampaigns.size() == 0)
                        finishToMain();
                    else {
                        resetTitle();
                        onBackPressed();
                    }

                }
            });
            // Cleared so that finishToMain later logs the remaining campaigns as dismissed.
            if (mIsMultiple)
                mIsDeleted = false;

            // Called directly rather than through mNeedsMenuRefresh; its built-in favorites branch
            // does not need the menu item.
            prepareFavoriteIcon();
            if (PelriviaConfig.getInstance().isFavDisable() || (mCurrentCampaign.getTopbarButton() != null && mCurrentCampaign.getTopbarButton().equals("none")))
                mFavIcon = null;
            supportInvalidateOptionsMenu();
            addAnimationFragment();
        }
    }

    /**
     * Returns to the host app, logs the remaining campaigns as dismissed unless deleted or a
     * favorite, tells the close listener about received campaigns, and finishes. The configured
     * current activity is reordered to the front when set; otherwise the main activity class is
     * started. An ActivityNotFoundException from startActivity reaches the callers, which catch
     * it.
     */
    private void finishToMain() {
        Intent callIntent = null;
        try {
            callIntent = new Intent(this, Class.forName(PelriviaConfig.getMainActivity(this)));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (PelriviaConfig.getInstance().isUsingCurrentActivity()) {
            try {
                Intent currentActivityIntent = new Intent(this, Class.forName(PelriviaConfig.getInstance().getCurrentActivity()));
                currentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(currentActivityIntent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (callIntent != null)
            startActivity(callIntent);
        if (!mIsDeleted && mActionButtonValue != 1) {
            logAnimations(mCampaigns, "dismiss");
        }
        if (mCampaignReceived && PelriviaConfig.getOnCloseReceivedCampaignListener()!= null)
            PelriviaConfig.getOnCloseReceivedCampaignListener().onCloseCampaign();
        finish();

    }

    /**
     * Forces portrait while fullscreen. With one back stack entry, it asks through
     * DeleteListDialog in list mode and leaves otherwise. Deeper stacks pop normally. For example,
     * list plus opened campaign is two entries: back returns to the list and restores its title,
     * and the next back opens the dialog.
     */
    @Override
    public void onBackPressed() {
        LogUtils.logDebug(logTag, "onBackPressed");
        if (mIsFullscreen)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            if (mIsMultiple) {
                DeleteListDialog.newInstance().show(getSupportFragmentManager(), "delList");
            } else {
                try {
                    finishToMain();
                } catch (ActivityNotFoundException e) {
                    LogUtils.logError(logTag, "No intent filter declared to match to com.pelrivia.sdk.RUN");
                }
            }
        } else {
            super.onBackPressed();
            if (mIsMultiple)
                resetTitle();
        }
    }

    @Override
    public void closeFromListener() {
        try {
            finishToMain();
        } catch (ActivityNotFoundException e) {
            LogUtils.logError(logTag, "No intent filter declared to match to com.pelrivia.sdk.RUN");
        }
    }
}
