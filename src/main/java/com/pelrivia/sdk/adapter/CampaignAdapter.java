/*
 * Binds campaigns to RecyclerView cards, each with an image, an optional top bar title and a
 * time-left text computed from the campaign's end date. Audio and webview templates load through
 * loadImage, which shows a fixed default drawable while loading and on failure; other templates
 * show the campaign image or plain white. Clicks go from CampaignViewHolder to the adapter, acting
 * as its ItemClickListener, and then to the OnAnimationListener with the campaign at the clicked
 * position.
 */
package com.pelrivia.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.bridge.ItemClickListener;
import com.pelrivia.sdk.bridge.OnAnimationListener;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder> implements ItemClickListener {

    private List<Campaign> campaigns;
    private Context context;
    /**
     * Receives each clicked campaign; onItemClick calls it directly, so it must be non-null.
     */
    private OnAnimationListener listener;

    public CampaignAdapter(Context context, List<Campaign> campaignList, OnAnimationListener listener) {
        this.context = context;
        this.listener = listener;
        // Null becomes an empty list so getItemCount returns 0; otherwise the caller's list itself
        // is used, not a copy.
        if (campaignList == null) {
            campaigns = new ArrayList<>();
        } else {
            campaigns = campaignList;
        }
    }

    @NonNull
    @Override
    public CampaignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prxsc_fav_item, parent, false);
        // The adapter passes itself as the holder's ItemClickListener.
        return new CampaignViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull final CampaignViewHolder holder, int position) {
        Campaign campaign = campaigns.get(position);
        // Built before the template check, so audio and webview rows request it even when
        // getImage() is empty; their default drawable then shows as the placeholder and, if the
        // load fails, as the final image.
        String image = ApiConfig.BASE_URL + campaign.getImage();
        // Any other template type, including unknown ones, falls to the last branch.
        if (campaign.getTemplateType().equals("audio-notification")) {
            loadImage(image, holder, R.drawable.default_audio);
        } else if (campaign.getTemplateType().equals("webview-notification")) {
            loadImage(image, holder, R.drawable.default_webview);
        } else {
            if (campaign.getImage() != null && !campaign.getImage().isEmpty()) {
                holder.imageView.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(image)
                        .placeholder(android.R.color.white)
                        .into(holder.imageView);
                // parseColor accepts forms like #RRGGBB; a campaign without a colour keeps the
                // row's background.
                if (campaign.getContentBackgroundColor() != null && !campaign.getContentBackgroundColor().isEmpty()) {
                    holder.imageView.setBackgroundColor(Color.parseColor(campaign.getContentBackgroundColor()));
                }
            } else {
                // Without an image path the row gets plain white instead of a picture.
                Glide.with(context)
                        .load(android.R.color.white)
                        .into(holder.imageView);
            }
        }
        // Both branches set visibility because holders are reused; a row bound after a titled
        // campaign would otherwise keep that title.
        if (campaign.getTopbarTitle() != null && !campaign.getTopbarTitle().isEmpty()) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(campaign.getTopbarTitle());
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        try {
            Calendar now = Calendar.getInstance();
            // End dates must match this pattern, and parsing uses the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar endDateTime = new GregorianCalendar();
            endDateTime.setTime(format.parse(campaign.getEndDate()));
            // Milliseconds until the end, negative once the end has passed.
            long timediff = endDateTime.getTimeInMillis() - now.getTimeInMillis();
            // whole hours left, truncated by the integer division
            int hoursLeft = Math.round(timediff / (1000L * 60 * 60));
            // Under one hour, including ended campaigns with negative hours, shows the fixed
            // one-hour text.
            if (hoursLeft < 1) {
                holder.timeLeftView.setText(String.format(context.getString(R.string.prxsc_favorites_timeleft), context.getString(R.string.prxsc_timeleft_one_hour)));
            } else if (hoursLeft / 24 < 1) {
                holder.timeLeftView.setText(String.format(context.getString(R.string.prxsc_favorites_timeleft), String.format(context.getResources().getQuantityString(R.plurals.prxsc_timeleft_only_hours, hoursLeft), hoursLeft)));
            } else {
                // At 24 hours or more, whole days are shown, truncated: 47 hours gives 1 day, and
                // 50 hours 30 minutes gives 50 hours and then 2 days.
                holder.timeLeftView.setText(String.format(context.getString(R.string.prxsc_favorites_timeleft), String.format(context.getResources().getQuantityString(R.plurals.prxsc_timeleft_notif, Math.round(TimeUnit.HOURS.toDays(hoursLeft))), Math.round(TimeUnit.HOURS.toDays(hoursLeft)))));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            holder.timeLeftView.setText("");
        } catch (NullPointerException e) {
            e.printStackTrace();
            holder.timeLeftView.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }

    @Override
    public void onItemClick(int position) {
        // The position comes from the holder's click, and the campaign at that index goes to the
        // listener.
        listener.onClickAnimation(campaigns.get(position));
    }

    /**
     * Inner class; each click reports the holder's adapter position to the adapter, unless the row
     * has none (being removed, or not laid out yet).
     */
    public class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ItemClickListener clickListener;
        ImageView imageView;
        TextView titleView;
        TextView timeLeftView;

        public CampaignViewHolder(@NonNull View itemView, ItemClickListener listener) {
            super(itemView);
            // The whole card is clickable, and the holder handles the click itself.
            itemView.setOnClickListener(this);
            clickListener = listener;
            imageView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.topbar_title);
            timeLeftView = itemView.findViewById(R.id.text_timeleft);
        }

        @Override
        public void onClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }
    }

    private void loadImage(String url, final CampaignViewHolder holder, final int defaultResource) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(defaultResource)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new BitmapImageViewTarget(holder.imageView) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        holder.imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // The superclass shows errorDrawable first; the default drawable set next
                        // overwrites it.
                        super.onLoadFailed(e, errorDrawable);
                        holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, defaultResource));
                    }
                });
    }
}
