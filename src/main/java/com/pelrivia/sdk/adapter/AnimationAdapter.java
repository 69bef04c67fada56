/*
 * Fills a list view with one row per Campaign: an image, the name from getPoi() and the title.
 * getView reuses rows by storing an ItemHolder in each inflated view's tag. It then shows either a
 * server image drawn as a circle or a drawable picked by template type. getItem, getCount and
 * getView all read the one list given to the constructor.
 */
package com.pelrivia.sdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pelrivia.sdk.R;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.util.ApiConfig;

import java.util.ArrayList;
import java.util.List;

public class AnimationAdapter extends BaseAdapter {
    private Context context;
    private List<Campaign> campaigns;
    private LayoutInflater inflater;

    /**
     * Caches the three child views, found once per inflated row, so reused rows skip findViewById.
     */
    private class ItemHolder {
        ImageView imageView;
        TextView poiNameView;
        TextView contentView;

        public ItemHolder(View itemView){
            imageView = itemView.findViewById(R.id.image);
            poiNameView = itemView.findViewById(R.id.poi_name);
            contentView = itemView.findViewById(R.id.content);
        }
    }

    public AnimationAdapter(Context context, List<Campaign> campaignList) {
        this.context = context;
        // A null list becomes an empty one so getCount returns 0; a non-null list is kept as
        // given, not copied.
        if(campaignList == null){
            campaigns = new ArrayList<>();
        } else {
            campaigns = campaignList;
        }
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public Campaign getItem(int position) {
        return campaigns.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemHolder holder;
        if (convertView == null) {
            // Inflated against parent for its layout params but not attached, because the list
            // view adds the returned view itself.
            convertView = inflater.inflate(R.layout.prxsc_animation_list_item, parent, false);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view carries the holder that was set when it was inflated above.
            holder = (ItemHolder) convertView.getTag();
        }

        Campaign campaign = getItem(position);
        // The campaign's image path is appended to ApiConfig.BASE_URL; thumbnail(0.1f) first shows
        // a copy at a tenth of the size.
        if(campaign.getImage() != null && !campaign.getImage().isEmpty()) {
            Glide.with(context)
                    .load(ApiConfig.BASE_URL + campaign.getImage())
                    .asBitmap()
                    .thumbnail(0.1f)
                    .into(new BitmapImageViewTarget(holder.imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.imageView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }else {
            // Stays transparent when the template type matches none of the four cases.
            int defaultResourceId = android.R.color.transparent;
            switch (campaign.getTemplateType()) {
                case "simple-notification":
                    defaultResourceId = R.drawable.prxsc_default_notif_simple;
                    break;
                case "rich-notification":
                    defaultResourceId = R.drawable.prxsc_default_notif_rich;
                    break;
                case "audio-notification":
                    defaultResourceId = R.drawable.prxsc_default_notif_audio;
                    break;
                case "webview-notification":
                    defaultResourceId = R.drawable.prxsc_default_notif_webview;
                    break;
            }
            Glide.with(context)
                    .load(defaultResourceId)
                    .asBitmap()
                    .into(holder.imageView);
        }
        holder.poiNameView.setText(campaign.getPoi().getName());
        holder.contentView.setText(campaign.getTitle());
        return convertView;
    }

    @Override
    public int getCount() {
        return campaigns.size();
    }
}
