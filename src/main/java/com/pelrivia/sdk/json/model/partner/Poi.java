package com.pelrivia.sdk.json.model.partner;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;

import java.util.List;

/**
 * A point of interest. distance and animationRadius are in kilometres. Only the scalar fields
 * travel in a Parcel: the campaigns and transmitters lists do not (a campaign's poi may list that
 * campaign again), so they are null on the receiving side.
 */
@Keep
public class Poi implements Parcelable {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("distance")
    private double distance;
    @SerializedName("animation_radius")
    private double animationRadius;
    @SerializedName("background_fetch")
    private int backgroundFetch;
    @SerializedName("campaigns")
    private List<Campaign> campaigns;
    @SerializedName("transmitters")
    private List<Transmitter> transmitters;

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel in) {
            return new Poi(in);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    /**
     * Gson builds instances through this constructor.
     */
    public Poi() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, so a new field must go at the same
     * position in both.
     */
    protected Poi(Parcel in) {
        id = in.readInt();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        animationRadius = in.readDouble();
        backgroundFetch = in.readInt();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    public double getAnimationRadius() {
        return animationRadius;
    }

    public int getBackgroundFetch() {
        return backgroundFetch;
    }

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public List<Transmitter> getTransmitters() {
        return transmitters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(distance);
        parcel.writeDouble(animationRadius);
        parcel.writeInt(backgroundFetch);
    }
}
