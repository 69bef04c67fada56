package com.pelrivia.sdk.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.PelriviaPrefs;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a campaign's video (its media, under ApiConfig.BASE_URL). The playback position is kept in
 * PelriviaPrefs' video time, so a rotation or a pause resumes where it stopped; the host resets it
 * to 0 before a fresh start.
 */
public class VideoAnimationFragment extends Fragment {

    private Campaign campaign;
    private VideoView videoView;

    /**
     * The campaign is the one the host posted sticky on the EventBus; it is kept in the "campaign"
     * argument, which survives recreation. The listener is the host as the old call passes it; the
     * video has no links to hand it.
     */
    public static VideoAnimationFragment newInstance(UrlOpenListener listener) {
        VideoAnimationFragment fragment = new VideoAnimationFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("campaign", EventBus.getDefault().getStickyEvent(Campaign.class));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        campaign = getArguments().getParcelable("campaign");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prxsc_fragment_video_animation, container, false);
        videoView = (VideoView) rootView.findViewById(R.id.prxsc_video);
        final ProgressBar spinner = (ProgressBar) rootView.findViewById(R.id.prxsc_video_spinner);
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
                PelriviaPrefs.setVideoTime(getActivity(), 0L);
            }
        });
        videoView.setVideoURI(Uri.parse(ApiConfig.BASE_URL + campaign.getMedia()));
        return rootView;
    }

    /**
     * The position is saved while the video still holds it, before the surface goes away.
     */
    @Override
    public void onPause() {
        if (videoView.getCurrentPosition() > 0) {
            PelriviaPrefs.setVideoTime(getActivity(), videoView.getCurrentPosition());
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        videoView.stopPlayback();
        super.onDestroyView();
    }
}
