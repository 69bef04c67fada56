/*
 * Builds an audio player screen for one campaign read from the fragment arguments. onCreate takes
 * the campaign, onCreateView binds the views and the arrow that slides the text panel, and
 * onViewCreated calls populateViews, which colours the views and starts three asynchronous loads:
 * the cover image through Glide, the HTML text in a WebView, and the audio through a MediaPlayer.
 * Each load's callback sets its own ready flag and calls updateSpinner, which hides the spinner
 * once all three flags are true. Playback starts from the play button or startPlayback, and a
 * Handler-posted runnable moves the seek bar every 100 ms. onPause pauses the player, onStop stops
 * the polling, and onDestroy releases the player.
 */
package com.pelrivia.sdk.fragment.template;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pelrivia.sdk.PelriviaConfig;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.activities.ScreenSupport;
import com.pelrivia.sdk.bridge.UrlOpenListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;

import java.util.concurrent.TimeUnit;

/**
 * Plays a campaign's audio under a cover image, a title and HTML text. The spinner stays visible
 * until the image, the text and the player all report ready, or the player fails.
 */
public class AudioNotificationFragment extends Fragment {

    /**
     * The attached context if it implements UrlOpenListener, else null: web links then open only
     * through the campaign URL click listener.
     */
    private UrlOpenListener listener;
    private ImageView coverImage;
    private ImageView arrowButton;

    private RelativeLayout titleLayout;
    private RelativeLayout textPart;
    private TextView titleText;
    private TextView progressTime;
    private TextView durationText;
    private SeekBar timeline;

    private WebView contentView;
    private ImageView playPauseButton;

    /**
     * A Handler built with no Looper uses the looper of the thread that creates the fragment.
     * progressUpdater is posted here and taken off in onStop.
     */
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private Campaign campaign;
    /**
     * The last known position in milliseconds. progressUpdater and the pause tap write it, and
     * startPlayback copies it back to the seek bar.
     */
    private int playbackPosition = 0;
    /**
     * Each arrow tap flips this, so the next tap applies the opposite translation.
     */
    private boolean expanded = false;
    /**
     * This flag and the two below it must all be true before updateSpinner hides the spinner.
     * mediaPrepared also gates the play, pause, completion and onPause actions.
     */
    private boolean mediaPrepared = false;
    private boolean imageReady = false;
    private boolean contentReady = false;
    private ProgressBar spinner;

    /**
     * While mediaPlayer is non-null, the runnable copies the player position to the seek bar and
     * the label and then reposts itself. It stops when onStop removes it, or on its first run
     * after onDestroy sets the player to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(mediaPlayer != null) {
                playbackPosition = mediaPlayer.getCurrentPosition();
                timeline.setProgress(playbackPosition);
                progressTime.setText(formatTime(playbackPosition));
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Tints the progress and background layers of the bar. In landscape the passed colours are not
     * used: the fill is white and the track is white at alpha 0x77 (119 of 255). Any exception,
     * such as a ClassCastException when the drawable is not a LayerDrawable, is printed and leaves
     * the bar untinted.
     */
    private void tintSeekBar(SeekBar seekBar, int progressColor, int background) {
        try {
            final Mode blendMode = Mode.SRC_ATOP;
            LayerDrawable layers = (LayerDrawable) seekBar.getProgressDrawable();
            Drawable fill = layers.findDrawableByLayerId(android.R.id.progress);
            Drawable back = layers.findDrawableByLayerId(android.R.id.background);
            if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                fill.setColorFilter(progressColor, blendMode);
                back.setColorFilter(background, blendMode);
            }
            else {
                fill.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white), blendMode);
                back.setColorFilter(ColorUtils.setAlphaComponent(ContextCompat.getColor(getActivity(), android.R.color.white), 0x77), blendMode);
            }
            layers.setDrawableByLayerId(android.R.id.progress, fill);
            layers.setDrawableByLayerId(android.R.id.background, back);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on each onViewCreated. A rebuilt view gets fresh colours, loads and listeners, but it
     * reuses the existing MediaPlayer.
     */
    private void populateViews() {
        int defaultColor = ContextCompat.getColor(getActivity(), android.R.color.black);

        int textColor = defaultColor;
        // With no font colour or an empty one, the text stays black. A string that
        // Color.parseColor cannot read throws there, outside the try block below.
        if(campaign.getContentFontColor() != null && !campaign.getContentFontColor().isEmpty()) {
            textColor = Color.parseColor(campaign.getContentFontColor());
        }

        // The track uses the same text colour at alpha 0x77, so it appears as a faded copy of the
        // fill.
        tintSeekBar(timeline, textColor, ColorUtils.setAlphaComponent(textColor, 0x77));
        arrowButton.setColorFilter(new PorterDuffColorFilter(textColor, Mode.MULTIPLY));
        playPauseButton.setColorFilter(new PorterDuffColorFilter(textColor, Mode.MULTIPLY));
        progressTime.setTextColor(textColor);
        durationText.setTextColor(textColor);

        if(campaign.getTitle() != null && !campaign.getTitle().isEmpty()) {
            titleText.setText(campaign.getTitle());
            titleText.setTextColor(textColor);

        }
        else {
            titleText.setVisibility(View.GONE);
        }

        // The image path is appended to ApiConfig.BASE_URL. Both the success and failure callbacks
        // set imageReady, so a failed load still lets the spinner go.
        if(campaign.getImage() != null && !campaign.getImage().isEmpty()) {
            coverImage.setVisibility(View.VISIBLE);
            String url = ApiConfig.BASE_URL + campaign.getImage();

            Glide.with(getActivity()).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                    coverImage.setImageBitmap(bitmap);
                    imageReady = true;
                    updateSpinner();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    // On failure the image falls back to a Base64 copy carried in the campaign,
                    // when one is present. Otherwise the view keeps whatever it was showing.
                    if(campaign.getImageOffline() != null && !campaign.getImageOffline().isEmpty()) {
                        byte[] decodedString = Base64.decode(campaign.getImageOffline(), Base64.DEFAULT);
                        coverImage.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                    }
                    imageReady = true;
                    updateSpinner();
                    super.onLoadFailed(e, errorDrawable);
                }
            });
            // This background colour is applied only when there is a cover image. With no image,
            // the default drawable keeps its own background.
            if(campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
                coverImage.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
            }
        }
        else {
            // With no image there is nothing to wait for, so the flag is set before updateSpinner
            // checks it.
            imageReady = true;
            coverImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_audio));
            updateSpinner();
        }

        if(campaign.getContentText() != null && !campaign.getContentText().isEmpty()) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            // The campaign font colour becomes the CSS body colour, and the campaign text is
            // inserted as the HTML body without changes.
            String template = "<html><head>"
                    + "<style type=\"text/css\">body{color: " + campaign.getContentFontColor() + ";}</style>"
                    + "</head><body>" + campaign.getContentText() + "</body></html>";
            contentView.loadDataWithBaseURL(null, template, "text/html", "UTF-8", null);
            contentView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                    // For web URLs, a true return from the global campaign URL click listener
                    // keeps the attached context's listener from being called. A false return, or
                    // no global listener, lets listener.openUrl run when a listener exists. Any
                    // other link is handed to ScreenSupport.linkIntent and started as an activity.
                    if(Patterns.WEB_URL .matcher(urlString).matches()) {
                        boolean callDefaultHandler = false;
                        if(PelriviaConfig.getInstance() != null && PelriviaConfig.getOnCampaignURLClickListener() != null) {
                            callDefaultHandler = PelriviaConfig.getOnCampaignURLClickListener().onCampaignURLCLick(urlString);
                        }
                        if(!callDefaultHandler && listener != null) {
                            listener.openUrl(urlString);
                        }
                    }
                    else {
                        startActivity(ScreenSupport.linkIntent(urlString));
                    }
                    // Returning true means the WebView itself never navigates to any tapped link.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    contentReady = true;
                    updateSpinner();
                    super.onPageFinished(view, url);
                }
            });
        }
        else {
            // With no text there is no page load to wait for, so the content counts as ready
            // straight away.
            contentReady = true;
            updateSpinner();
            contentView.setVisibility(View.GONE);
        }

        if(campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
            // The text panel takes the content background colour at alpha 0xaa (170 of 255), so
            // the cover stays partly visible through it.
            textPart.setBackgroundColor(ColorUtils.setAlphaComponent(Color.parseColor(campaign.getContentBackgroundColor()), 0xaa));
        }

        try {
            // The player is set up only on the first call. The seek and play listeners are set on
            // every call, so a view built anew while the player exists gets them, and its duration.
            if(mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The media path is appended to ApiConfig.BASE_URL, the same way as the image
                // path.
                mediaPlayer.setDataSource(ApiConfig.BASE_URL + campaign.getMedia());
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The duration becomes the seek bar's maximum, so progress values are in
                        // milliseconds. Calling start and then pause right away leaves the player
                        // paused instead of only prepared.
                        mediaPrepared = true;
                        durationText.setText(formatTime(mp.getDuration()));
                        timeline.setMax(mp.getDuration());
                        mediaPlayer.start();
                        mediaPlayer.pause();
                        updateSpinner();
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the label shows the full duration and the button goes back
                        // to the play icon, but only for a player that was prepared.
                        if(mediaPrepared) {
                            progressTime.setText(formatTime(mp.getDuration()));
                            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.prxsc_ic_play_media));
                        }
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Clearing mediaPrepared makes the play button and updateSpinner do
                        // nothing from then on. Returning false makes MediaPlayer also call the
                        // completion listener, which skips its work because the flag is now false.
                        mediaPrepared = false;
                        spinner.setVisibility(View.GONE);
                        return false;
                    }
                });
            }
            else if(mediaPrepared) {
                // A view rebuilt after preparation has not seen onPrepared, so the duration and
                // maximum are set again here.
                durationText.setText(formatTime(mediaPlayer.getDuration()));
                timeline.setMax(mediaPlayer.getDuration());
            }

            timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek the player. The setProgress calls from
                    // progressUpdater report fromUser as false, so they do not seek back into the
                    // player.
                    if(fromUser) {
                        mediaPlayer.seekTo(progress);
                        seekBar.setProgress(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // ignore
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // ignore
                }
            });

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps before preparation, or after an error, are ignored.
                    if(mediaPrepared) {
                        if(!mediaPlayer.isPlaying()) {
                            startPlayback();
                        }
                        else {
                            mediaPlayer.pause();
                            // The paused position is saved so startPlayback can put the bar back
                            // there.
                            playbackPosition = mediaPlayer.getCurrentPosition();
                            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.prxsc_ic_play_media));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A failure during setup, such as setDataSource throwing, hides the spinner. The seek
            // bar and play listeners are not set if the failure comes before them.
            e.printStackTrace();
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Formats milliseconds as zero-padded minutes and seconds. For example, 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, so "02:05". Minutes are not capped, so 6000000 ms gives
     * "100:00".
     */
    private String formatTime(long time) {
        String minutes = TimeUnit.MILLISECONDS.toMinutes(time) < 10 ?
                "0" + String.valueOf(TimeUnit.MILLISECONDS.toMinutes(time)) :
                String.valueOf(TimeUnit.MILLISECONDS.toMinutes(time));
        String seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)) < 10 ?
                "0" + String.valueOf(TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))) :
                String.valueOf(TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
        return minutes + ":" + seconds;
    }

    /**
     * This method only ever hides the spinner, and nothing here shows it again.
     */
    private void updateSpinner() {
        if(contentReady && imageReady && mediaPrepared) {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement UrlOpenListener leaves listener null, and web links
        // then go only to the global listener.
        if(context instanceof UrlOpenListener) {
            listener = (UrlOpenListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails with a NullPointerException when the fragment was created without an arguments
        // bundle. populateViews depends on campaign being set here first.
        campaign = getArguments().getParcelable("campaign");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prxsc_template_audio_fragment, container, false);

        coverImage = (ImageView) rootView.findViewById(R.id.image);
        arrowButton = (ImageView) rootView.findViewById(R.id.arrow);
        titleLayout = (RelativeLayout) rootView.findViewById(R.id.title_layout);
        textPart = (RelativeLayout) rootView.findViewById(R.id.text_part);
        titleText = (TextView) rootView.findViewById(R.id.title);
        progressTime = (TextView) rootView.findViewById(R.id.progress_time);
        durationText = (TextView) rootView.findViewById(R.id.duration_media);
        timeline = (SeekBar) rootView.findViewById(R.id.timeline);
        contentView = (WebView) rootView.findViewById(R.id.content);
        playPauseButton = (ImageView) rootView.findViewById(R.id.playOrPause);
        spinner = (ProgressBar) rootView.findViewById(R.id.spinner);

        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!expanded) {
                    arrowButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.prxsc_ic_arrow_up));
                    // translationYBy is relative to the current offset. For example, with a 400 px
                    // panel and an 80 px title, one tap shifts the panel 320 px down and the next
                    // shifts it 320 px up.
                    textPart.animate().translationYBy(textPart.getHeight() - titleLayout.getHeight()).start();
                    expanded = true;
                }
                else {
                    arrowButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.prxsc_ic_arrow_down));
                    textPart.animate().translationYBy(-textPart.getHeight() + titleLayout.getHeight()).start();
                    expanded = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calling populateViews here, after onCreateView, means every view field is bound before
        // it is used.
        populateViews();
    }

    /**
     * Puts the seek bar, not the player, back at playbackPosition, because the player resumes from
     * its own position. The first progress update runs 100 ms later.
     */
    public void startPlayback() {
        if(mediaPrepared) {
            timeline.setProgress(playbackPosition);
            handler.postDelayed(progressUpdater, 100);
            mediaPlayer.start();

            // The pause icon is shown only if the player reports that it is actually playing after
            // start.
            if(mediaPlayer.isPlaying()) {
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.prxsc_ic_pause_media));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The playPauseButton check covers a pause before any view was created. The polling
        // runnable is not stopped here, so it keeps updating while the player is paused.
        if(mediaPlayer != null && playPauseButton != null && mediaPrepared) {
            mediaPlayer.pause();
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.prxsc_ic_play_media));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the position polling. Only a later startPlayback posts it again.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mediaPlayer != null) {
            // Setting the field to null after release makes the next progressUpdater run stop
            // rescheduling itself.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
