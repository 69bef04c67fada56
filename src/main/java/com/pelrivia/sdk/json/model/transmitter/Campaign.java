/*
 * Gson fills a campaign from the JSON keys given by SerializedName, and Parcelable lets it travel
 * in intents and fragment arguments. The Parcel constructor and writeToParcel must stay in
 * lockstep, reading and writing the same 22 values in the same order. Only bannerOffline,
 * imageOffline and poi have setters; every other field is set only by Gson or by the Parcel
 * constructor.
 */
package com.pelrivia.sdk.json.model.transmitter;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.pelrivia.sdk.json.model.partner.Poi;

/**
 * A campaign as the server sends it. Colours are strings such as "#RRGGBB"; image, banner and
 * media are paths relative to ApiConfig.BASE_URL. bannerOffline and imageOffline are never sent by
 * the server: they hold the Base64 JPEG cached by CampaignStore. poi is set by the SDK to the poi
 * or transmitter the campaign came with. Two campaigns are equal when their ids are, so a copy
 * that came back through an intent finds its original in a list.
 */
@Keep
public class Campaign implements Parcelable {

    /**
     * Zero when the JSON has no id, as Gson leaves an unset int at its default; all such campaigns
     * then compare equal.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("type")
    private String type;
    @SerializedName("template_type")
    private String templateType;
    /**
     * May be null or empty; SimpleNotificationDialog offers its open button only when it is
     * neither.
     */
    @SerializedName("identifier")
    private String identifier;
    @SerializedName("title")
    private String title;
    @SerializedName("image")
    private String image;
    @SerializedName("banner")
    private String banner;
    @SerializedName("media")
    private String media;
    @SerializedName("content_text")
    private String contentText;
    @SerializedName("content_font_color")
    private String contentFontColor;
    @SerializedName("content_background_color")
    private String contentBackgroundColor;
    @SerializedName("topbar_title")
    private String topbarTitle;
    @SerializedName("topbar_font_color")
    private String topbarFontColor;
    @SerializedName("topbar_background_color")
    private String topbarBackgroundColor;
    @SerializedName("topbar_button")
    private String topbarButton;
    @SerializedName("webview_url")
    private String webviewUrl;
    @SerializedName("end_date")
    private String endDate;
    /**
     * nbStamps and userStamps stay 0 when the JSON leaves them out, since Gson only overwrites
     * fields present in the answer.
     */
    @SerializedName("nb_stamps")
    private int nbStamps;
    @SerializedName("user_stamps")
    private int userStamps;
    @SerializedName("banner_offline")
    private String bannerOffline;
    @SerializedName("image_offline")
    private String imageOffline;
    /**
     * Written with writeParcelable, so a parcelled campaign carries its Poi's scalar fields but
     * not the Poi's campaign list. That keeps the write from recursing back into this campaign.
     */
    @SerializedName("poi")
    private Poi poi;

    /**
     * Android finds this public static field by name to rebuild campaigns from a Parcel; newArray
     * only allocates empty slots.
     */
    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    /**
     * Gson builds instances through this constructor.
     */
    public Campaign() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, so a new field must go at the same
     * position in both.
     */
    protected Campaign(Parcel in) {
        id = in.readInt();
        type = in.readString();
        templateType = in.readString();
        identifier = in.readString();
        title = in.readString();
        image = in.readString();
        banner = in.readString();
        media = in.readString();
        contentText = in.readString();
        contentFontColor = in.readString();
        contentBackgroundColor = in.readString();
        topbarTitle = in.readString();
        topbarFontColor = in.readString();
        topbarBackgroundColor = in.readString();
        topbarButton = in.readString();
        webviewUrl = in.readString();
        endDate = in.readString();
        // The two counts are ints written with writeInt, so they must be read with readInt here;
        // any other read would shift every later field.
        nbStamps = in.readInt();
        userStamps = in.readInt();
        bannerOffline = in.readString();
        imageOffline = in.readString();
        // readParcelable needs Poi's class loader to find Poi.CREATOR; a null poi written by
        // writeParcelable reads back as null.
        poi = in.readParcelable(Poi.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getBanner() {
        return banner;
    }

    public String getMedia() {
        return media;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentFontColor() {
        return contentFontColor;
    }

    public String getContentBackgroundColor() {
        return contentBackgroundColor;
    }

    public String getTopbarTitle() {
        return topbarTitle;
    }

    public String getTopbarFontColor() {
        return topbarFontColor;
    }

    public String getTopbarBackgroundColor() {
        return topbarBackgroundColor;
    }

    public String getTopbarButton() {
        return topbarButton;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getNbStamps() {
        return nbStamps;
    }

    public int getUserStamps() {
        return userStamps;
    }

    public String getBannerOffline() {
        return bannerOffline;
    }

    public void setBannerOffline(String bannerOffline) {
        this.bannerOffline = bannerOffline;
    }

    public String getImageOffline() {
        return imageOffline;
    }

    public void setImageOffline(String imageOffline) {
        this.imageOffline = imageOffline;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Same order as the Parcel constructor: id, then 16 strings from type to endDate, the two
        // stamp counts, the two offline strings, and finally poi.
        parcel.writeInt(id);
        parcel.writeString(type);
        parcel.writeString(templateType);
        parcel.writeString(identifier);
        parcel.writeString(title);
        parcel.writeString(image);
        parcel.writeString(banner);
        parcel.writeString(media);
        parcel.writeString(contentText);
        parcel.writeString(contentFontColor);
        parcel.writeString(contentBackgroundColor);
        parcel.writeString(topbarTitle);
        parcel.writeString(topbarFontColor);
        parcel.writeString(topbarBackgroundColor);
        parcel.writeString(topbarButton);
        parcel.writeString(webviewUrl);
        parcel.writeString(endDate);
        parcel.writeInt(nbStamps);
        parcel.writeInt(userStamps);
        parcel.writeString(bannerOffline);
        parcel.writeString(imageOffline);
        parcel.writeParcelable(poi, flags);
    }

    @Override
    public boolean equals(Object other) {
        // Only id is compared: two campaigns with id 7 but different titles are equal, and a
        // list's contains or indexOf finds the first campaign with that id.
        return other instanceof Campaign && ((Campaign) other).id == id;
    }

    @Override
    public int hashCode() {
        // Returns id itself, which stays consistent with equals, so a HashSet keeps one campaign
        // per id.
        return id;
    }
}
