/*
 * Carries one background colour string between Android components as a Parcelable, and @Keep stops
 * code shrinking from removing or renaming the class. writeToParcel writes the string, the Parcel
 * constructor reads it back, and CREATOR uses that constructor to rebuild instances and arrays.
 */
package com.pelrivia.sdk.json.model.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpsTriggerInfoProperties implements Parcelable {
    private String background_color;

    public static final Creator<IpsTriggerInfoProperties> CREATOR = new Creator<IpsTriggerInfoProperties>() {
        @Override
        public IpsTriggerInfoProperties createFromParcel(Parcel in) {
            return new IpsTriggerInfoProperties(in);
        }

        @Override
        public IpsTriggerInfoProperties[] newArray(int size) {
            return new IpsTriggerInfoProperties[size];
        }
    };

    protected IpsTriggerInfoProperties(Parcel in) {
        // Reads must mirror writeToParcel field for field and in the same order.
        background_color = in.readString();
    }

    public String getBackgroundColor() {
        return background_color;
    }

    public void setBackgroundColor(String backgroundColor) {
        background_color = backgroundColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(background_color);
    }
}
