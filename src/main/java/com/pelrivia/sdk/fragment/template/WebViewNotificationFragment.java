/*
 * Displays a campaign whose body is a remote page loaded from getWebviewUrl in a WebView with
 * JavaScript enabled. The title comes from getTopbarTitle and is coloured by getContentFontColor
 * when that is set. The spinner stays until the page's onPageFinished fires, or is hidden at once
 * when there is no URL. onCreate reads the campaign from the "campaign" argument, onCreateView
 * binds the views and onViewCreated applies the content. The WebView is paused, resumed and
 * destroyed with the fragment.
 */
package com.pelrivia.sdk.fragment.template;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.R;
import com.pelrivia.sdk.json.model.transmitter.Campaign;

/**
 * The lint suppression covers the setJavaScriptEnabled call in applyContent.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewNotificationFragment extends Fragment {

    private TextView titleView;
    private WebView webView;
    private ProgressBar spinner;

    private Campaign campaign;

    private void applyContent() {
        if (campaign.getTopbarTitle() != null && !campaign.getTopbarTitle().isEmpty()) {
            titleView.setText(campaign.getTopbarTitle());
            if (campaign.getContentFontColor() != null && !campaign.getContentFontColor().isEmpty()) {
                titleView.setTextColor(Color.parseColor(campaign.getContentFontColor()));
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Only null counts as "no URL" here, unlike the empty-string check on the title, so an
        // empty string is still passed to loadUrl.
        if (campaign.getWebviewUrl() != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    spinner.setVisibility(View.GONE);
                }
            });
            webView.loadUrl(campaign.getWebviewUrl());
        } else {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must hold the Parcelable campaign under "campaign"; every later
        // step reads this field.
        campaign = getArguments().getParcelable("campaign");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prxsc_template_webview_fragment, container, false);
        titleView = (TextView) view.findViewById(R.id.title);
        webView = (WebView) view.findViewById(R.id.webview);
        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the WebView paused and resumed with the fragment, once both the campaign and the
        // view exist.
        if (campaign != null && webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (campaign != null && webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the WebView with the view hierarchy. A later onCreateView binds a fresh
        // instance.
        if (campaign != null && webView != null) {
            webView.destroy();
        }
    }
}
