/*
 * Wraps a Retrofit service for the SDK's server calls, with one OkHttp network interceptor that
 * signs each request and adds device, language, app and user-identity headers. init must run
 * before any other call: it keeps the context weakly, which the interceptor reads on every
 * request, and it builds apiService, which every fetch method uses. Each operation builds a Call
 * from apiService and, except in fetchPartnersInRangeSync, enqueues it. It then maps a successful
 * HTTP status, an unsuccessful one and a transport failure onto the listener's callbacks. A single
 * shared instance holds this state for every caller.
 */
package com.pelrivia.sdk;

import android.content.Context;
import android.os.StrictMode;
import android.util.Base64;

import com.pelrivia.sdk.bridge.OnRegisterIdentifierListener;
import com.pelrivia.sdk.bridge.OnRetrievePartnersListener;
import com.pelrivia.sdk.interfaces.StateListener;
import com.pelrivia.sdk.interfaces.OnGetFavoritesListener;
import com.pelrivia.sdk.interfaces.LogListener;
import com.pelrivia.sdk.interfaces.RefreshListener;
import com.pelrivia.sdk.interfaces.CampaignListener;
import com.pelrivia.sdk.interfaces.OnGetCampaignsByUserActionListener;
import com.pelrivia.sdk.interfaces.PartnerListener;
import com.pelrivia.sdk.interfaces.TransmitterDataListener;
import com.pelrivia.sdk.interfaces.TransmitterListener;
import com.pelrivia.sdk.interfaces.TransmitterStateListener;
import com.pelrivia.sdk.json.model.animation.AnimationData;
import com.pelrivia.sdk.json.model.feed.BaseFeed;
import com.pelrivia.sdk.json.model.log.BaseLogResponse;
import com.pelrivia.sdk.json.model.log.CampaignLogs;
import com.pelrivia.sdk.json.model.loyalty.BaseLoyalty;
import com.pelrivia.sdk.json.model.partner.BasePartner;
import com.pelrivia.sdk.json.model.transmitter.BaseNfc;
import com.pelrivia.sdk.json.model.transmitter.BaseQrCode;
import com.pelrivia.sdk.json.model.transmitter.BaseTransmitterResponse;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.json.model.transmitter_logs.TransmittersLogs;
import com.pelrivia.sdk.json.model.user.BaseRegisterUser;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.SdkPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ApiClient provider
 */
class ApiClient {
    /**
     * Created when the class loads; getInstance always returns this one object, so the context and
     * service set in init are shared by all callers.
     */
    private static final ApiClient instance = new ApiClient();
    /**
     * A weak reference, so this client alone does not keep the context from being collected; the
     * interceptor dereferences it for each request and for every SdkPreferences lookup.
     */
    private WeakReference<Context> contextRef;
    private PelriviaApiService apiService;
    /**
     * Set true by init and read through isInitialized, which SdkManager.init checks so the service
     * is built only once.
     */
    private boolean initialized;

    {
        // Starts false; only init sets it true, and nothing in this class resets it.
        initialized = false;
    }

    /**
     * Retrieves the singleton instance
     */
    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * Sets up Retrofit client
     */
    private Retrofit buildRetrofit() {
        // Added as a network interceptor, so it runs for each request actually sent over the
        // network. Connect and read each wait at most 5 seconds, writes at most 1 minute.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // newBuilder copies the outgoing request, so the headers below go on a copy that
                // replaces the original in chain.proceed.
                Request.Builder builder = chain.request().newBuilder();


                // If signing throws, the stack trace is printed and the request still goes out,
                // with the signature header left at this initial value.
                String signature = "";
                try {
                    // The signed text is the HTTP method, an ampersand and the full URL with its
                    // query, for example GET&<base URL><path>?lat=1.0 for a GET request.
                    signature = createSignature(contextRef.get(), chain.request().method() + "&" + chain.request().url().toString());
                } catch (IOException | NoSuchAlgorithmException | InvalidKeyException | URISyntaxException e) {
                    e.printStackTrace();
                }
                // These five headers go on every request, whatever the identity branch below adds.
                builder
                    .addHeader("signature", signature)
                    .addHeader("device", "android")
                    .addHeader("language", PelriviaUtils.getDeviceLanguage(contextRef.get()))
                    .addHeader("appid", PelriviaUtils.getAppId(contextRef.get()))
                    .addHeader("apiversion", "3.0");

                // The flag is stored before it is read back, so only a request made while the
                // stored value is empty carries appfirstlaunch; every later request finds the
                // value set and skips the header.
                if (SdkPreferences.getAppFirstLaunch(contextRef.get()).isEmpty()) {
                    SdkPreferences.setAppFirstLaunch(contextRef.get(), "1");
                    builder.addHeader("appfirstlaunch", SdkPreferences.getAppFirstLaunch(contextRef.get()));
                }

                // A stored user email takes priority and is sent as useridentifier; an anonymous
                // identifier is sent only when no email is stored.
                if (!SdkPreferences.getUserEmail(contextRef.get()).isEmpty()) {
                    builder.addHeader("useridentifier",  SdkPreferences.getUserEmail(contextRef.get()));
                } else {
                    if (!SdkPreferences.getAnonymousId(contextRef.get()).isEmpty()) {
                        builder.addHeader("anonymousidentifier",  SdkPreferences.getAnonymousId(contextRef.get()));
                    } else {
                        // With no stored anonymous id, a random UUID is saved first and then read
                        // back, so this request and all later ones carry the same value as long as
                        // the stored preference is unchanged.
                        SdkPreferences.setAnonymousId(contextRef.get(), UUID.randomUUID().toString());
                        builder.addHeader("anonymousidentifier",  SdkPreferences.getAnonymousId(contextRef.get()));
                    }
                }

                // Sends the rebuilt request, not the original, so the added headers reach the
                // server.
                return chain.proceed(builder.build());
            }
        }).connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(1, TimeUnit.MINUTES);

        // All endpoint paths of PelriviaApiService resolve against this base URL. Gson maps the
        // JSON bodies onto the model classes.
        return new Retrofit.Builder()
                .baseUrl(ApiConfig.API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClientBuilder.build())
                .build();
    }

    /**
     * Keys the HMAC with the UTF-8 bytes of the app secret; the url argument is the method-and-URL
     * string built in the interceptor.
     */
    private String createSignature(Context context, String url) throws IOException, InvalidKeyException, NoSuchAlgorithmException, URISyntaxException {
        return hmacSha1(url, PelriviaUtils.getAppSecret(context).getBytes("UTF-8"));
    }

    /**
     * Computes an HMAC-SHA1 digest of value and returns it as Base64 without line breaks; the
     * 20-byte digest always encodes to 28 characters.
     */
    private String hmacSha1(String value, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, URISyntaxException {
        String type = "HmacSHA1";
        SecretKeySpec secret = new SecretKeySpec(key, type);
        Mac mac = Mac.getInstance(type);
        mac.init(secret);
        // getBytes without a charset encodes the signed text with the platform default encoding,
        // while the key uses UTF-8.
        byte[] bytes = mac.doFinal(value.getBytes());
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Finds out whether the instance is initialized
     */
    boolean isInitialized() {
        return initialized;
    }

    /**
     * Marks the client initialized, stores the context and builds the service that every fetch
     * method calls, so it must run before any of them.
     */
    void init(final Context context) {
        initialized = true;
        contextRef = new WeakReference<>(context);
        Retrofit retrofit = buildRetrofit();
        // retrofit.create returns a proxy implementing PelriviaApiService, whose methods build the
        // Calls used below.
        apiService = retrofit.create(PelriviaApiService.class);

        // permitAll lifts every StrictMode check for the calling thread, so disk and network work
        // on that thread, such as fetchPartnersInRangeSync, raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Fetches partners campaigns
     *
     * @param listener      initial listener for response callback
     * @param lat           user latitude
     * @param lon           user longitude
     * @param radius        fetching radius around the user
     */
    void fetchPartnersInRange(final PartnerListener listener,
                              double lat,
                              double lon,
                              int radius) {
        // Enqueued calls run off the calling thread; on Android, Retrofit delivers these callbacks
        // on the main thread.
        Call<BasePartner> call = apiService.getPartnersInRange(lat, lon, radius);

        call.enqueue(new Callback<BasePartner>() {
            @Override
            public void onResponse(Call<BasePartner> call, Response<BasePartner> response) {
                if (response.isSuccessful()) {
                    // On success the body is passed as is; any unsuccessful status and any
                    // transport failure both end in onPartnerError, with no detail.
                    listener.onPartner(response.body());
                } else {
                    listener.onPartnerError();
                }
            }

            @Override
            public void onFailure(Call<BasePartner> call, Throwable t) {
                listener.onPartnerError();
            }
        });
    }

    /**
     * Blocks the calling thread until the response arrives. Returns the body on success, and null
     * when the call throws an IOException or the status is unsuccessful, since Retrofit gives no
     * body then.
     */
    BasePartner fetchPartnersInRangeSync(double lat, double lon, int radius) {
        BasePartner partners = null;

        Call<BasePartner> call = apiService.getPartnersInRange(lat, lon, radius);

        try {
            Response<BasePartner> response = call.execute();
            partners = response.body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return partners;
    }

    /**
     * Fetches feed campaigns
     *
     * @param listener      initial listener for response callback
     * @param userLat       user latitude
     * @param userLon       user longitude
     * @param options       passing options
     */
    void fetchFeedPartners(final OnRetrievePartnersListener listener,
                           double userLat, double userLon, Map<String, Object> options) {
        Call<BaseFeed> call = apiService.getFeedPartners(userLat, userLon, options);

        call.enqueue(new Callback<BaseFeed>() {
            @Override
            public void onResponse(Call<BaseFeed> call, Response<BaseFeed> response) {
                if (response.isSuccessful()) {
                    // Only the partners list inside the body's data reaches the listener.
                    listener.onRetrievePartners(response.body().getData().getPartners());
                } else {
                    // An unsuccessful status reports an empty message, while a transport failure
                    // passes the throwable's message.
                    listener.onRetrievePartnersError("");
                }
            }

            @Override
            public void onFailure(Call<BaseFeed> call, Throwable t) {
                listener.onRetrievePartnersError(t.getMessage());
            }
        });
    }

    /**
     * Fetches campaigns by user action
     *
     * @param listener          initial listener for response callback
     * @param parameters        campaign parameters
     */
    void fetchCampaignsByUserAction(final OnGetCampaignsByUserActionListener listener,
                                    String parameters) {
        Call<AnimationData> call = apiService.getCampaignsByUserAction(parameters);

        call.enqueue(new Callback<AnimationData>() {
            @Override
            public void onResponse(Call<AnimationData> call, Response<AnimationData> response) {
                if (response.isSuccessful()) {
                    // A successful answer without data becomes an empty list, so the listener
                    // receives a list on every success.
                    List<Campaign> campaigns = null;
                    if (response.body().getData() != null) {
                        campaigns = response.body().getData().getCampaigns();
                    } else {
                        campaigns = new ArrayList<>();
                    }
                    listener.onGetCampaignsByUserAction(campaigns);
                } else {
                    listener.onGetCampaignsByUserActionError();
                }
            }

            @Override
            public void onFailure(Call<AnimationData> call, Throwable t) {
                listener.onGetCampaignsByUserActionError();
            }
        });
    }

    /**
     * Loads the favorites campaigns and reports them as a list, or calls onGetFavoritesError on an
     * unsuccessful status or a failure.
     */
    void fetchFavorites(final OnGetFavoritesListener listener) {
        Call<AnimationData> call = apiService.getFavorites();
        call.enqueue(new Callback<AnimationData>() {
            @Override
            public void onResponse(Call<AnimationData> call, Response<AnimationData> response) {
                if (response.isSuccessful()) {
                    // As for campaigns by user action, an answer without data is an empty list.
                    listener.onGetFavorites(response.body().getData() != null
                            ? response.body().getData().getCampaigns() : new ArrayList<Campaign>());
                } else {
                    listener.onGetFavoritesError();
                }
            }

            @Override
            public void onFailure(Call<AnimationData> call, Throwable t) {
                listener.onGetFavoritesError();
            }
        });
    }

    /**
     * Sends logs
     *
     * @param listener          initial listener for response callback
     * @param refreshListener   refresh listener for response callback
     * @param campaignLogs      campaign logs information
     */
    void sendLogs(final LogListener listener,
                  final RefreshListener refreshListener,
                  final CampaignLogs campaignLogs) {
        // Either listener may be null and each is checked before use. On success the listener gets
        // the server's response and refreshListener.onSuccess runs; otherwise the listener gets
        // the same campaignLogs back and refreshListener.onFailure runs.
        Call<BaseLogResponse> call = apiService.postLogs(campaignLogs);

        call.enqueue(new Callback<BaseLogResponse>() {
            @Override
            public void onResponse(Call<BaseLogResponse> call, Response<BaseLogResponse> response) {
                if (response.isSuccessful()) {
                    if (listener != null) {
                        listener.onBaseLogResponse(response.body());
                    }
                    if (refreshListener != null) {
                        refreshListener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onCampaignLogs(campaignLogs);
                    }
                    if (refreshListener != null) {
                        refreshListener.onFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseLogResponse> call, Throwable t) {
                if (listener != null) {
                    listener.onCampaignLogs(campaignLogs);
                }
                if (refreshListener != null) {
                    refreshListener.onFailure();
                }
            }
        });
    }

    /**
     * Fetches transmitter information
     *
     * @param listener          initial listener for response callback
     * @param transmitter       transmitter object
     * @param isEddystoneUID    is it a Eddystone UID format
     */
    void fetchTransmitter(final TransmitterDataListener listener,
                          final Transmitter transmitter, boolean isEddystoneUID) {
        // Eddystone-UID transmitters are looked up by namespace and instance, all others by uuid,
        // major and minor; both endpoints return the same response type, so one callback serves
        // both.
        Call<BaseTransmitterResponse> call;
        if (isEddystoneUID) {
            call = apiService.getEddystone(transmitter.getNamespace(), transmitter.getInstance());
        } else {
            call = apiService.getBeacon(transmitter.getUuid(), transmitter.getMajor(), transmitter.getMinor());
        }

        call.enqueue(new Callback<BaseTransmitterResponse>() {
            @Override
            public void onResponse(Call<BaseTransmitterResponse> call, Response<BaseTransmitterResponse> response) {
                BaseTransmitterResponse responseData = response.body();
                // A successful response without a body calls neither listener method.
                if (response.isSuccessful()) {
                    if (responseData != null) {
                        listener.onTransmitterData(responseData.getData());
                    }
                } else {
                    // On an unsuccessful status or a failure, the transmitter that was queried is
                    // handed back through onTransmitterInfo.
                    listener.onTransmitterInfo(transmitter);
                }
            }

            @Override
            public void onFailure(Call<BaseTransmitterResponse> call, Throwable t) {
                listener.onTransmitterInfo(transmitter);
            }
        });
    }

    /**
     * Fetches NFC transmitter information
     *
     * @param listener          initial listener for response callback
     * @param transmitterId     transmitter id
     * @param latitude          user latitude
     * @param longitude         user longitude
     */
    void fetchNfcTransmitter(final TransmitterListener listener, String transmitterId, String latitude, String longitude) {
        // Three outcomes reach the listener: the first transmitter of a successful answer,
        // onTransmitterError when that answer lists none, and onTransmitterRefresh for an
        // unsuccessful status, a missing body or a failure.
        Call<BaseNfc> call = apiService.getNfc(transmitterId, latitude, longitude);

        call.enqueue(new Callback<BaseNfc>() {
            @Override
            public void onResponse(Call<BaseNfc> call, Response<BaseNfc> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Transmitter> transmitters = response.body().getData().getTransmitters();
                    if ((transmitters != null) && !transmitters.isEmpty()) {
                        // Only the first transmitter is passed on; any others in the list are
                        // dropped.
                        listener.onTransmitter(transmitters.get(0));
                    } else {
                        listener.onTransmitterError();
                    }
                } else {
                    listener.onTransmitterRefresh();
                }
            }

            @Override
            public void onFailure(Call<BaseNfc> call, Throwable t) {
                listener.onTransmitterRefresh();
            }
        });
    }

    /**
     * Fetches QR code transmitter information
     *
     * @param listener          initial listener for response callback
     * @param transmitterId     transmitter id
     * @param latitude          user latitude
     * @param longitude         user longitude
     */
    void fetchQrTransmitter(final TransmitterStateListener listener, String transmitterId, String latitude, String longitude) {
        // Maps outcomes as the NFC lookup does: the first transmitter goes to onTransmitterUpdate,
        // an empty or missing list to onTransmitterLost, and an unsuccessful status, missing body
        // or failure to onTransmitterDone.
        Call<BaseQrCode> call = apiService.getQrCode(transmitterId, latitude, longitude);

        call.enqueue(new Callback<BaseQrCode>() {
            @Override
            public void onResponse(Call<BaseQrCode> call, Response<BaseQrCode> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Transmitter> transmitters = response.body().getData().getTransmitters();
                    if ((transmitters != null) && !transmitters.isEmpty()) {
                        listener.onTransmitterUpdate(transmitters.get(0));
                    } else {
                        listener.onTransmitterLost();
                    }
                } else {
                    listener.onTransmitterDone();
                }
            }

            @Override
            public void onFailure(Call<BaseQrCode> call, Throwable t) {
                listener.onTransmitterDone();
            }
        });
    }

    /**
     * Registers user
     *
     * @param listener      initial listener for response callback
     * @param options       passing options
     */
    void registerUser(final OnRegisterIdentifierListener listener, Map<String, Object> options) {
        // Sends the options map as the registration request; the listener learns only whether it
        // succeeded, not the response body.
        Call<BaseRegisterUser> call = apiService.registerUser(options);

        call.enqueue(new Callback<BaseRegisterUser>() {
            @Override
            public void onResponse(Call<BaseRegisterUser> call, Response<BaseRegisterUser> response) {
                if (response.isSuccessful()) {
                    listener.onRegisterIdentierSuccess();
                } else {
                    listener.onErrorRegisteringIdentifier();
                }
            }

            @Override
            public void onFailure(Call<BaseRegisterUser> call, Throwable t) {
                listener.onErrorRegisteringIdentifier();
            }
        });
    }

    /**
     * Refreshes loyalty campaign
     *
     * @param listener      initial listener for response callback
     * @param campaignId    campaign id
     */
    void refreshLoyaltyCampaign(final CampaignListener listener, int campaignId) {
        Call<BaseLoyalty> call = apiService.refreshLoyaltyCampaign(campaignId);

        call.enqueue(new Callback<BaseLoyalty>() {
            @Override
            public void onResponse(Call<BaseLoyalty> call, Response<BaseLoyalty> response) {
                // Only the first campaign of the response reaches the listener; an empty list is an
                // error.
                if (response.isSuccessful() && response.body().getData() != null
                        && !response.body().getData().getCampaigns().isEmpty()) {
                    listener.onCampaign(response.body().getData().getCampaigns().get(0));
                } else {
                    listener.onCampaignError();
                }
            }

            @Override
            public void onFailure(Call<BaseLoyalty> call, Throwable t) {
                listener.onCampaignError();
            }
        });
    }

    /**
     * Sends transmitter logs
     *
     * @param transmittersLogs transmitter logs object
     */
    void sendTransmitterLogs(TransmittersLogs transmittersLogs) {
        // Fire-and-forget: both callbacks ignore their result, so callers get no signal whether
        // the logs arrived.
        Call<Void> call = apiService.sendTransmitterLogs(transmittersLogs);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) { }

            @Override
            public void onFailure(Call<Void> call, Throwable t) { }
        });
    }

    /**
     * Asks the server to save the campaign; success calls onOpen, while an unsuccessful status or
     * a failure calls onRefresh.
     */
    void saveCampaign(final StateListener listener, int campaignId) {
        Call<Void> call = apiService.saveCampaign(campaignId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    listener.onOpen();
                } else {
                    listener.onRefresh();
                }
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onRefresh();
            }
        });
    }

    /**
     * Asks the server to delete the campaign; success calls onClose, while an unsuccessful status
     * or a failure calls onFail.
     */
    void deleteCampaign(final StateListener listener, int campaignId) {
        Call<Void> call = apiService.deleteCampaign(campaignId);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    listener.onClose();
                } else {
                    listener.onFail();
                }
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onFail();
            }
        });
    }
}
