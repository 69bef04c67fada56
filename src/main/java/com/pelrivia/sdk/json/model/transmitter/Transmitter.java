package com.pelrivia.sdk.json.model.transmitter;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.pelrivia.sdk.json.model.partner.Poi;

import java.util.List;

/**
 * A beacon, NFC tag or QR code. type is "ibeacon" (uuid, major, minor) or "eddystone" (namespace,
 * instance, bare hex); the server also answers with id, campaigns and pois. A plain object:
 * SdkPreferences stores the last one detected with Gson.
 */
@Keep
public class Transmitter {

    @SerializedName("id")
    private int id;
    @SerializedName("type")
    private String type;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("major")
    private String major;
    @SerializedName("minor")
    private String minor;
    @SerializedName("namespace")
    private String namespace;
    @SerializedName("instance")
    private String instance;
    @SerializedName("campaigns")
    private List<Campaign> campaigns;
    @SerializedName("pois")
    private List<Poi> poi;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public List<Poi> getPoi() {
        return poi;
    }
}
