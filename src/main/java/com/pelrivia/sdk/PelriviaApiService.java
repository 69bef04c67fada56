/*
 * Declares each backend endpoint as a Retrofit call: the annotation gives the HTTP method and
 * relative path, @Path fills a segment of that path, @Query and @QueryMap add URL parameters, and
 * @Body is serialised by the converter the Retrofit instance is built with. Each method returns an
 * unexecuted Call that the caller runs with execute or enqueue.
 */
package com.pelrivia.sdk;

import com.pelrivia.sdk.json.model.animation.AnimationData;
import com.pelrivia.sdk.json.model.feed.BaseFeed;
import com.pelrivia.sdk.json.model.log.BaseLogResponse;
import com.pelrivia.sdk.json.model.log.CampaignLogs;
import com.pelrivia.sdk.json.model.loyalty.BaseLoyalty;
import com.pelrivia.sdk.json.model.partner.BasePartner;
import com.pelrivia.sdk.json.model.transmitter.BaseNfc;
import com.pelrivia.sdk.json.model.transmitter.BaseQrCode;
import com.pelrivia.sdk.json.model.transmitter.BaseTransmitterResponse;
import com.pelrivia.sdk.json.model.transmitter_logs.TransmittersLogs;
import com.pelrivia.sdk.json.model.user.BaseRegisterUser;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit interface of the SDK's backend. Paths are relative, so they resolve against the base
 * URL ApiClient.buildRetrofit gives (which must end in "/" when it has a path of its own).
 */
interface PelriviaApiService {

    @GET("partners/in-range")
    Call<BasePartner> getPartnersInRange(@Query("latitude") double latitude,
                                         @Query("longitude") double longitude,
                                         @Query("radius") int radius);

    /**
     * Each entry of options becomes one more query parameter next to latitude and longitude;
     * Retrofit rejects a null key or null value in the map.
     */
    @GET("partners/feed")
    Call<BaseFeed> getFeedPartners(@Query("latitude") double latitude,
                                   @Query("longitude") double longitude,
                                   @QueryMap Map<String, Object> options);

    /**
     * Sent as a single parameter, so any joining of several actions is left to the caller.
     */
    @GET("campaigns/user-action")
    Call<AnimationData> getCampaignsByUserAction(@Query("actions") String actions);

    @GET("campaigns/favorites")
    Call<AnimationData> getFavorites();

    @POST("logs")
    Call<BaseLogResponse> postLogs(@Body CampaignLogs campaignLogs);

    @GET("transmitters/beacon")
    Call<BaseTransmitterResponse> getBeacon(@Query("uuid") String uuid,
                                            @Query("major") String major,
                                            @Query("minor") String minor);

    @GET("transmitters/eddystone")
    Call<BaseTransmitterResponse> getEddystone(@Query("namespace") String namespace,
                                               @Query("instance") String instance);

    /**
     * The coordinates go as strings here, unlike the double parameters of the partner calls;
     * Retrofit URL-encodes the id into the {id} segment.
     */
    @GET("transmitters/nfc/{id}")
    Call<BaseNfc> getNfc(@Path("id") String transmitterId,
                         @Query("latitude") String latitude,
                         @Query("longitude") String longitude);

    @GET("transmitters/qrcode/{id}")
    Call<BaseQrCode> getQrCode(@Path("id") String transmitterId,
                               @Query("latitude") String latitude,
                               @Query("longitude") String longitude);

    /**
     * The whole map is serialised as the request body rather than as parameters.
     */
    @POST("users/register")
    Call<BaseRegisterUser> registerUser(@Body Map<String, Object> options);

    @POST("loyalty/{campaignId}/refresh")
    Call<BaseLoyalty> refreshLoyaltyCampaign(@Path("campaignId") int campaignId);

    /**
     * Call<Void> discards the response body, so callers learn only success or failure.
     */
    @POST("transmitters/logs")
    Call<Void> sendTransmitterLogs(@Body TransmittersLogs transmittersLogs);

    @POST("campaigns/{id}/favorite")
    Call<Void> saveCampaign(@Path("id") int campaignId);

    /**
     * Same path as saveCampaign; only the HTTP method decides between saving and deleting.
     */
    @DELETE("campaigns/{id}/favorite")
    Call<Void> deleteCampaign(@Path("id") int campaignId);
}
