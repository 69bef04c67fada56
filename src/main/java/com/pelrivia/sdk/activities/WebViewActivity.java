/*
 * Shows a single page whose address arrives in the extra_url intent extra. The page loads in a
 * JavaScript-enabled WebView under a toolbar tinted with the campaign toolbar color from
 * PelriviaConfig. A progress spinner in the same color stays visible until a page-finished
 * callback hides it. The toolbar's navigation icon, acting as the Up button, is routed to
 * onBackPressed.
 */
package com.pelrivia.sdk.activities;

import com.pelrivia.sdk.R;
import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.util.ColorUtils;

public class WebViewActivity extends AppCompatActivity {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final ProgressBar spinner = (ProgressBar) findViewById(R.id.spinner);
        WebView webview = (WebView) findViewById(R.id.webview);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        if (toolbar != null) {

            // The close icon is tinted white when ColorUtils.isDark judges the toolbar color dark,
            // and black otherwise, so it contrasts with the background; MULTIPLY applies that
            // color over the drawable's pixels.
            int color = ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns());
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_clear);
            //noinspection deprecation
            drawable.setColorFilter(new
                    PorterDuffColorFilter(ContextCompat.getColor(this, ColorUtils.isDark(color) ? android.R.color.white : android.R.color.black), PorterDuff.Mode.MULTIPLY));
            toolbar.setNavigationIcon(drawable);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns()));
        }

        // Starts empty and is then replaced by the extra, which is null when the extra is absent;
        // the load check below covers both cases.
        String url = "";

        if (getIntent() != null) {

            url = getIntent().getStringExtra("extra_url");
        }

        if (spinner != null) {

            //noinspection deprecation
            spinner.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(this, PelriviaConfig.getInstance().getColorToolbarCampaigns()), PorterDuff.Mode.MULTIPLY);
        }

        if (webview != null) {

            webview.getSettings().setJavaScriptEnabled(true);
            // Hides the spinner when any page finishes, including later navigations; nothing here
            // shows it again.
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                    super.onPageFinished(view, url);

                    if (spinner != null) {

                        spinner.setVisibility(View.GONE);
                    }
                }
            });

            // A null or empty address loads nothing, leaving a blank WebView with the spinner
            // still showing.
            if (url != null && !url.isEmpty()) {

                webview.loadUrl(url);
            }
        }
    }

    /**
     * The Up/Home item is handled as back and closes the screen; every other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
