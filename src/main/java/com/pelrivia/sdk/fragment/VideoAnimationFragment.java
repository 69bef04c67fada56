package com.pelrivia.sdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.PelriviaPrefs;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a campaign's video (its media, under ApiConfig.BASE_URL) above its title and HTML text.
 * The playback position is kept in PelriviaPrefs' video time, so a rotation or a pause resumes
 * where it stopped; the host resets it to 0 before a fresh start. In landscape only the video shows.
 */
public class VideoAnimationFragment extends Fragment {

    private UrlOpenListener listener;
    private Campaign campaign;

    private VideoView videoView;
    private ProgressBar spinner;
    private LinearLayout textPart;
    private TextView titleView;
    private WebView contentView;

    /**
     * The campaign is the one the host posted sticky on the EventBus; it is kept in the "campaign"
     * argument, which survives recreation. A host may set that argument itself instead.
     */
    public static VideoAnimationFragment newInstance(UrlOpenListener listener) {
        VideoAnimationFragment fragment = new VideoAnimationFragment();
        fragment.listener = listener;
        Bundle arguments = new Bundle();
        arguments.putParcelable("campaign", EventBus.getDefault().getStickyEvent(Campaign.class));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A recreated fragment gets its listener back from its host.
        if (listener == null && context instanceof UrlOpenListener) {
            listener = (UrlOpenListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            campaign = getArguments().getParcelable("campaign");
        }
        if (campaign == null) {
            campaign = EventBus.getDefault().getStickyEvent(Campaign.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prxsc_fragment_video_animation, container, false);
        videoView = (VideoView) rootView.findViewById(R.id.prxsc_video);
        spinner = (ProgressBar) rootView.findViewById(R.id.prxsc_video_spinner);
        textPart = (LinearLayout) rootView.findViewById(R.id.prxsc_video_text_part);
        titleView = (TextView) rootView.findViewById(R.id.prxsc_video_title);
        contentView = (WebView) rootView.findViewById(R.id.prxsc_video_content);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (campaign == null) {
            spinner.setVisibility(View.GONE);
            return;
        }
        populateText();
        prepareVideo();
    }

    private void populateText() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textPart.setVisibility(View.GONE);
            return;
        }
        int textColor = Color.BLACK;
        if (campaign.getContentFontColor() != null && !campaign.getContentFontColor().isEmpty()) {
            textColor = Color.parseColor(campaign.getContentFontColor());
        }
        if (campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
            textPart.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
        }

        if (campaign.getTitle() != null && !campaign.getTitle().isEmpty()) {
            titleView.setText(campaign.getTitle());
            titleView.setTextColor(textColor);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (campaign.getContentText() != null && !campaign.getContentText().isEmpty()) {
            contentView.setBackgroundColor(Color.TRANSPARENT);
            String html = "<html><head><style type=\"text/css\">body{color: " + campaign.getContentFontColor() + ";}</style></head><body>" + campaign.getContentText() + "</body></html>";
            contentView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            contentView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Same rule as the template fragments: the host's URL listener may take the
                    // link, otherwise the screen opens it; anything else is dialled.
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        boolean consumed = false;
                        if (PelriviaConfig.getOnCampaignURLClickListener() != null) {
                            consumed = PelriviaConfig.getOnCampaignURLClickListener().onCampaignURLCLick(url);
                        }
                        if (!consumed && listener != null) {
                            listener.openUrl(url);
                        }
                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + url));
                        startActivity(callIntent);
                    }
                    return true;
                }
            });
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    private void prepareVideo() {
        if (campaign.getMedia() == null || campaign.getMedia().isEmpty()) {
            spinner.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            return;
        }
        MediaController mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                spinner.setVisibility(View.GONE);
                videoView.seekTo((int) PelriviaPrefs.getVideoTime(getActivity()));
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished video starts over next time.
                if (getActivity() != null) {
                    PelriviaPrefs.setVideoTime(getActivity(), 0L);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                spinner.setVisibility(View.GONE);
                // False lets VideoView show its own error message.
                return false;
            }
        });
        videoView.setVideoURI(Uri.parse(ApiConfig.BASE_URL + campaign.getMedia()));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentView != null) {
            contentView.onResume();
        }
    }

    /**
     * The position is saved while the video still holds it, before the surface goes away.
     */
    @Override
    public void onPause() {
        if (videoView != null && videoView.getCurrentPosition() > 0) {
            PelriviaPrefs.setVideoTime(getActivity(), videoView.getCurrentPosition());
            videoView.pause();
        }
        if (contentView != null) {
            contentView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentView != null) {
            contentView.destroy();
        }
    }
}
