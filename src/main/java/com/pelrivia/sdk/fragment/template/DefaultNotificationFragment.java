/*
 * Renders the Campaign passed under the "campaign" argument as a rich notification page. The page
 * has an optional banner and image fetched with Glide, a title, HTML content in a WebView and, for
 * the "rich-notification" template type, a share bar fragment whose class name is read from
 * SdkPreferences. onCreate reads the campaign, onCreateView binds the views, and onViewCreated
 * runs loadImages and then applyContent. Three readiness flags are shared by the Glide callbacks,
 * the WebViewClient and hideSpinnerWhenReady, and the spinner is hidden only once all three are
 * true. Links tapped in the content go to PelriviaConfig's click listener, the host activity, or
 * an intent from ScreenSupport.
 */
package com.pelrivia.sdk.fragment.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.activities.ScreenSupport;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.fragment.ShareFragment;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.SdkPreferences;
import com.pelrivia.sdk.util.SharedCampaign;

/**
 * Must be created with an arguments bundle holding a Parcelable Campaign under "campaign". The
 * host activity may implement UrlOpenListener to open web links from the content.
 */
public class DefaultNotificationFragment extends Fragment {

    private ImageView bannerView;
    private ImageView imageView;
    private LinearLayout textPart;
    private TextView titleView;
    private WebView contentView;
    private FrameLayout shareBarLayout;
    private ProgressBar spinner;
    private RelativeLayout mainLayout;

    /**
     * Set in onAttach only when the host context implements UrlOpenListener. Otherwise it stays
     * null, and a web link that no global listener consumes is simply not opened.
     */
    private UrlOpenListener campaignHost;

    /**
     * Readiness flags checked by hideSpinnerWhenReady. Each becomes true on load success, on load
     * failure, or at once when its part is absent, so a missing or broken part never keeps the
     * spinner up.
     */
    private boolean bannerLoaded = false;
    private boolean imageLoaded = false;
    private boolean contentLoaded = false;

    private Campaign campaign;

    /**
     * Starts the banner and image loads independently. A part with a non-empty path is made
     * visible and fetched asynchronously; otherwise it is hidden and its flag is set at once,
     * without a spinner check. When nothing needs loading, the check in applyContent's
     * empty-content branch, which runs after this method, is the one that hides the spinner.
     */
    private void loadImages() {
        if (campaign.getBanner() != null && !campaign.getBanner().isEmpty()) {
            bannerView.setVisibility(View.VISIBLE);
            // Plain string concatenation with no separator added, so BASE_URL followed by the
            // campaign path must already form a complete URL.
            String imagePath = ApiConfig.BASE_URL + campaign.getBanner();
            Glide.with(getActivity())
                    .load(imagePath)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            bannerView.setImageBitmap(resource);
                            bannerLoaded = true;
                            hideSpinnerWhenReady();
                        }

                        // A failed download still counts as loaded so the spinner can go. If
                        // getBannerOffline holds a Base64 string, it is decoded with
                        // Base64.DEFAULT and shown instead.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            bannerLoaded = true;
                            hideSpinnerWhenReady();

                            if (campaign.getBannerOffline() != null && !campaign.getBannerOffline().isEmpty()) {
                                byte[] byteLogo = Base64.decode(campaign.getBannerOffline(), Base64.DEFAULT);
                                // BitmapFactory.decodeByteArray returns null for bytes it cannot
                                // decode as an image, and setImageBitmap(null) leaves the view
                                // empty.
                                bannerView.setImageBitmap(BitmapFactory.decodeByteArray(byteLogo, 0, byteLogo.length));
                            }

                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
            // The background colour is applied right away, behind whatever bitmap arrives later.
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            if (campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
                bannerView.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
            }
        } else {
            bannerLoaded = true;
            bannerView.setVisibility(View.GONE);
        }

        if (campaign.getImage() != null && !campaign.getImage().isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            String imagePath = ApiConfig.BASE_URL + campaign.getImage();
            Glide.with(getActivity())
                    .load(imagePath)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            imageLoaded = true;
                            hideSpinnerWhenReady();
                            imageView.setImageBitmap(resource);
                        }

                        // Same fallback as the banner: the image is marked loaded and, when
                        // present, the decoded getImageOffline bytes are shown.
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            imageLoaded = true;
                            hideSpinnerWhenReady();

                            if (campaign.getImageOffline() != null && !campaign.getImageOffline().isEmpty()) {
                                byte[] byteLogo = Base64.decode(campaign.getImageOffline(), Base64.DEFAULT);
                                imageView.setImageBitmap(BitmapFactory.decodeByteArray(byteLogo, 0, byteLogo.length));
                            }

                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
            if (campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
                imageView.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
            }
        } else {
            imageLoaded = true;
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the title, HTML content, backgrounds and share bar. The text colour defaults to
     * black and is replaced by getContentFontColor when that is set; the HTML style below embeds
     * the raw font colour string rather than this int.
     */
    private void applyContent() {
        int color = ContextCompat.getColor(getActivity(), android.R.color.black);

        if (campaign.getContentFontColor() != null && !campaign.getContentFontColor().isEmpty()) {
            color = Color.parseColor(campaign.getContentFontColor());
        }

        if (campaign.getTopbarTitle() != null && !campaign.getTopbarTitle().isEmpty()) {
            titleView.setText(campaign.getTopbarTitle());
            titleView.setTextColor(color);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (campaign.getContentText() != null && !campaign.getContentText().isEmpty()) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            // The content text goes in unescaped as the body of a minimal page whose CSS sets the
            // text colour. For example, a font colour of "#333333" produces body{color: #333333;}.
            String html = "<html><head><style type=\"text/css\">body{color: " + campaign.getContentFontColor() + ";}</style></head><body>" + campaign.getContentText() + "</body></html>";
            contentView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            contentView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A URL matching Patterns.WEB_URL is first offered to the global campaign URL
                    // listener. Only if that listener is absent or returns false is the URL passed
                    // to the host's openUrl. Any other URL is started as an activity intent built
                    // by ScreenSupport.linkIntent.
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        boolean consumed = false;

                        if (PelriviaConfig.getInstance() != null && PelriviaConfig.getOnCampaignURLClickListener() != null) {
                            consumed = PelriviaConfig.getOnCampaignURLClickListener().onCampaignURLCLick(url);
                        }

                        if (!consumed && campaignHost != null) {
                            campaignHost.openUrl(url);
                        }
                    } else {
                        startActivity(ScreenSupport.linkIntent(url));
                    }
                    // Returning true in every branch keeps the WebView itself from navigating away
                    // from the campaign content.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Marks the content as loaded once the inline HTML page has finished
                    // rendering.
                    contentLoaded = true;
                    hideSpinnerWhenReady();
                    super.onPageFinished(view, url);
                }
            });
        } else {
            // With no content, no page will ever finish, so the flag is set and checked here. This
            // call is also what hides the spinner when the banner and image were absent too.
            contentLoaded = true;
            hideSpinnerWhenReady();
            contentView.setVisibility(View.GONE);
        }

        if (campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
            textPart.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
            mainLayout.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
        }

        // getTemplateType() is dereferenced directly, so the campaign must carry a template type.
        // Only the "rich-notification" type gets a share bar, and only when SdkPreferences names a
        // share fragment class; with no name stored, the bar keeps its layout visibility.
        if (campaign.getTemplateType().equals("rich-notification")) {
            if (SdkPreferences.getShareFragment(getActivity()) != null && !SdkPreferences.getShareFragment(getActivity()).isEmpty()) {
                shareBarLayout.setVisibility(View.VISIBLE);

                if (campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
                    shareBarLayout.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));

                }

                try {
                    // The stored name is instantiated by reflection and needs a public no-argument
                    // constructor. A missing class or an inaccessible constructor is only printed,
                    // which leaves the bar visible but empty. A class that is not a ShareFragment
                    // throws ClassCastException out of this method.
                    ShareFragment fragment = (ShareFragment) Class.forName(SdkPreferences.getShareFragment(getActivity())).newInstance();
                    // Gives the share fragment the campaign type, title, full image URL (built the
                    // same way as the displayed image) and both colours.
                    fragment.setSharedCampaign(new SharedCampaign(campaign.getType(), campaign.getTitle(), ApiConfig.BASE_URL + campaign.getImage(), campaign.getContentBackgroundColor(), campaign.getContentFontColor()));
                    // Replaces whatever is in the share_bar container and tags the fragment
                    // "share". The transaction uses getFragmentManager(), the manager this
                    // fragment is attached to.
                    getFragmentManager().beginTransaction().replace(R.id.share_bar, fragment, "share").commit();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            shareBarLayout.setVisibility(View.GONE);
        }
    }

    // Hides the spinner once banner, image and content have all finished loading.
    private void hideSpinnerWhenReady() {
        // This check runs after each part finishes, in any order, so whichever part finishes last
        // is the one that hides the spinner.
        if (contentLoaded && imageLoaded && bannerLoaded) {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UrlOpenListener) {
            campaignHost = (UrlOpenListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The campaign is read from the arguments on each creation, so a recreated fragment gets
        // it back from the same bundle.
        campaign = getArguments().getParcelable("campaign");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only bound here. They are filled in onViewCreated, which runs after this
        // method returns.
        View view = inflater.inflate(R.layout.prxsc_template_rich_fragment, container, false);
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
        bannerView = (ImageView) view.findViewById(R.id.banner);
        imageView = (ImageView) view.findViewById(R.id.image);
        textPart = (LinearLayout) view.findViewById(R.id.text_part);
        titleView = (TextView) view.findViewById(R.id.title);
        contentView = (WebView) view.findViewById(R.id.content);
        shareBarLayout = (FrameLayout) view.findViewById(R.id.share_bar);
        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        titleView.requestFocus();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadImages must run first: the empty-content branch of applyContent checks the flags
        // that loadImages has already set for absent images.
        loadImages();
        applyContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the WebView's processing paused and resumed in step with the fragment. The null
        // checks cover a missing campaign or a view that was never created.
        if (campaign != null && contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (campaign != null && contentView != null) {
            contentView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView together with the view hierarchy. The field still points at the
        // destroyed instance until onCreateView binds a new one.
        if (campaign != null && contentView != null) {
            contentView.destroy();
        }
    }
}
