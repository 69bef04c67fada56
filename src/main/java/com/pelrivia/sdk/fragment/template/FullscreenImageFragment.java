/*
 * Shows a campaign's HTML full screen in a WebView with a close button. onCreate reads the
 * campaign from the "campaign" argument, and onCreateView binds the spinner, WebView and button.
 * onViewCreated wires the close button to the activity's back handling and calls loadContent.
 * loadContent tints the button and loads the HTML, and the spinner hides once the page finishes or
 * at once when nothing is loaded. The resume, pause and view-destroy callbacks are passed on to
 * the WebView.
 */
package com.pelrivia.sdk.fragment.template;

import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.R;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

public class FullscreenImageFragment extends Fragment {

    private ProgressBar spinner;
    private ImageView closeButton;
    private WebView webView;

    private Campaign campaign;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaign = getArguments().getParcelable("campaign");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prxsc_template_fullscreen_image_fragment, container, false);

        spinner = (ProgressBar) rootView.findViewById(R.id.spinner_fullscreen_image);
        webView = (WebView) rootView.findViewById(R.id.webview_image);
        closeButton = (ImageView) rootView.findViewById(R.id.btn_close_campaign);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through the activity's back handling rather than removing the
                // fragment directly.
                getActivity().onBackPressed();
            }
        });

        loadContent();
    }

    private void loadContent() {
        // Only null is checked here: an empty or unreadable colour string makes Color.parseColor
        // throw.
        if(campaign.getTopbarFontColor() != null) {
            int color = Color.parseColor(campaign.getTopbarFontColor());
            closeButton.setColorFilter(new PorterDuffColorFilter(color, Mode.MULTIPLY));
        }

        // The webview URL only decides whether anything loads. The content that is loaded is the
        // campaign's content text, with a null base URL.
        if(campaign.getWebviewUrl() != null) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    spinner.setVisibility(View.GONE);
                }
            });
            webView.loadDataWithBaseURL(null, campaign.getContentText(), "text/html", "UTF-8", null);
        }
        else {
            // With nothing to load, the spinner would never get a page-finished callback, so it is
            // hidden here.
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(campaign != null && webView != null) {
            // Passes the fragment's resume on to the WebView. The null checks skip this when
            // onCreate or onCreateView left a field unset.
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(campaign != null && webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(campaign != null && webView != null) {
            // The WebView is destroyed together with the fragment's view, because it belongs to
            // that view.
            webView.destroy();
        }
    }
}
