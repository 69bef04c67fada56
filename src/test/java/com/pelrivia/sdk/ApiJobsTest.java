/*
 * Calls the SDK's API jobs through PelriviaConfig, ApiClient, CampaignLogger and PelriviaUtils
 * under Robolectric, then checks what the listener heard and what TestSdk.server() recorded as
 * users, per-user campaign logs and transmitter logs. Answers arrive asynchronously, so the single
 * Listener appends each callback to the got queue as a string tag or its payload, and next() waits
 * for and removes the oldest entry. A test must therefore take events in the order its calls
 * produce them, and must name the payload type it expects next.
 */
package com.pelrivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelrivia.sdk.bridge.OnRegisterIdentifierListener;
import com.pelrivia.sdk.bridge.OnRetrievePartnersListener;
import com.pelrivia.sdk.interfaces.CampaignListener;
import com.pelrivia.sdk.interfaces.OnGetCampaignsByUserActionListener;
import com.pelrivia.sdk.interfaces.OnGetFavoritesListener;
import com.pelrivia.sdk.interfaces.StateListener;
import com.pelrivia.sdk.json.model.partner.Partner;
import com.pelrivia.sdk.json.model.partner.Poi;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.json.model.transmitter_logs.TransmitterLog;
import com.pelrivia.sdk.json.model.transmitter_logs.TransmittersLogs;
import com.pelrivia.sdk.util.ApiConfig;
import com.pelrivia.sdk.util.SdkPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's API jobs, called as a host app does, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * Events in arrival order; a thread-safe list, because next() polls and removes entries while
     * callbacks may still be appending.
     */
    private final List<Object> got = new CopyOnWriteArrayList<>();
    /**
     * One instance implements every callback interface used here, so any API call can report into
     * got.
     */
    private final Listener listener = new Listener();

    @Test
    public void registerIdentifierNamesTheUserUntilRemoved() throws Exception {
        Application app = TestSdk.init();
        // An empty identifier with null attributes fails before any user is stored, so the first
        // event is registerError.
        config().registerIdentifier("", null, listener);
        assertEquals("registerError", next());
        // With an email and one extra attribute the call succeeds, and the server then holds
        // exactly that one user.
        config().registerIdentifier("ana@example.com", Collections.singletonMap("city", "Lyon"), listener);
        assertEquals("registered", next());
        assertEquals(Collections.singleton("ana@example.com"), TestSdk.server().users());
        // While the email is registered, campaign logs are filed under it, so its count goes from
        // zero to one.
        log("viewed", 1001);
        assertEquals(1, TestSdk.server().logs("ana@example.com").size());
        // After removeIdentifier the same action is filed under the anonymous id instead, which
        // shows the email no longer names the user.
        config().removeIdentifier();
        log("viewed", 1001);
        assertEquals(1, TestSdk.server().logs(SdkPreferences.getAnonymousId(app)).size());
    }

    @Test
    public void getPartnersPagesAndFiltersByTypeAroundTheUser() throws Exception {
        // The stored location is the point distances are measured from; with a limit of 2 and an
        // empty type, the first POI of the first partner is 101 at 0.08 within 0.01.
        SdkPreferences.setCurrentLocation(TestSdk.init(), 45.7584f, 4.8326f);
        config().getPartners(2, "", listener);
        List<Partner> page = next();
        assertEquals(2, page.size());
        Poi nearest = page.get(0).getPois().get(0);
        assertEquals(101, nearest.getId());
        assertEquals(0.08, nearest.getDistance(), 0.01);
        // A limit of 0 with type museum still answers a non-empty list, whose first partner's
        // first POI is 103.
        config().getPartners(0, "museum", listener);
        assertEquals(103, this.<List<Partner>>next().get(0).getPois().get(0).getId());
        // A limit of -1 with a null type answers all four partners.
        config().getPartners(-1, null, listener);
        assertEquals(4, this.<List<Partner>>next().size());
    }

    @Test
    public void getCampaignsByUserActionAnswersTheUsersCampaignsForThoseActions() throws Exception {
        TestSdk.init();
        // log() returns only once the server holds each new log, so the queries below already see
        // them.
        log("viewed", 1001, 1003);
        log("dismiss", 1006);
        // The actions argument is comma separated: viewed,push_engaged matches 1001 and 1003,
        // which were viewed; 1006 was only dismissed, so it is absent.
        assertEquals(Arrays.asList(1001, 1003), ids("viewed,push_engaged"));
        assertEquals(Collections.emptyList(), ids("push_engaged"));
        // A null actions string is reported through the error callback, not as an empty list.
        config().getCampaignsByUserAction(null, listener);
        assertEquals("actionsError", next());
    }

    @Test
    public void campaignAndTransmitterLogsReachTheServer() throws Exception {
        Application app = TestSdk.init();
        // Each campaign is parsed with a nested poi, so it carries its own POI id, 101 or 103.
        List<Campaign> two = Arrays.asList(campaign("{id:1001,poi:{id:101}}"), campaign("{id:1006,poi:{id:103}}"));
        // With multiple_pois as the POI argument and no transmitter, each log takes its campaign's
        // own POI id and has no transmitter_id.
        CampaignLogger.getInstance().logCampaignsWithPoi(two, "received_foreground", "multiple_pois", null);
        // With explicit ids, the log for 1001 carries poi_id 101 and transmitter_id 201.
        CampaignLogger.getInstance().logCampaignsWithPoi(two.subList(0, 1), "push_engaged", "101", "201");
        Transmitter beacon = new Transmitter();
        beacon.setType("ibeacon");
        beacon.setUuid("8a3c2f10-5b7e-4d21-9c64-0e1f2a3b4c5d");
        TransmittersLogs transmitterLogs = new TransmittersLogs();
        // An entry log for the iBeacon, timestamped by PelriviaUtils.getCurrentTimestamp.
        transmitterLogs.addLog(new TransmitterLog(beacon, PelriviaUtils.getCurrentTimestamp(), "entry"));
        ApiClient.getInstance().sendTransmitterLogs(transmitterLogs);
        String user = SdkPreferences.getAnonymousId(app);
        // Three campaign logs (two from the first call, one from the second) and one transmitter
        // log; the calls return before the server has them, so the test waits for both counts.
        TestSdk.waitFor(() -> TestSdk.server().logs(user).size() == 3 && TestSdk.server().transmitterLogs().size() == 1);
        List<String> logs = new ArrayList<>();
        for (JsonObject log : TestSdk.server().logs(user)) {
            // Each log is flattened to "campaign action poi transmitter", with "-" for a missing
            // field, so one string comparison checks all four.
            logs.add(log.get("campaign_id") + " " + log.get("action").getAsString() + " "
                    + (log.has("poi_id") ? log.get("poi_id").getAsString() : "-") + " "
                    + (log.has("transmitter_id") ? log.get("transmitter_id").getAsString() : "-"));
        }
        // Sorting removes any dependence on the order in which the uploads reach the server.
        Collections.sort(logs);
        assertEquals(Arrays.asList("1001 push_engaged 101 201", "1001 received_foreground 101 -",
                "1006 received_foreground 103 -"), logs);
        JsonObject entry = TestSdk.server().transmitterLogs().get(0);
        assertEquals("entry", entry.get("type").getAsString());
        // With no identifier registered, the server records the anonymous id as the sending user.
        assertEquals(user, entry.get("user").getAsString());
        assertEquals(beacon.getUuid(), entry.getAsJsonObject("transmitter").get("uuid").getAsString());
    }

    @Test
    public void favoritesAreSavedAndDeletedThroughStateListener() throws Exception {
        TestSdk.init();
        // saveCampaign reports success through onOpen, and the saved list then holds 1001.
        ApiClient.getInstance().saveCampaign(listener, 1001);
        assertEquals("open", next());
        assertEquals(Collections.singletonList(1001), ids("saved"));
        // deleteCampaign reports success through onClose.
        ApiClient.getInstance().deleteCampaign(listener, 1001);
        assertEquals("close", next());
        // Deleting 1001 again, when it is no longer saved, is answered with onFail.
        ApiClient.getInstance().deleteCampaign(listener, 1001);
        assertEquals("fail", next());
        // Saving 9999 is answered with onRefresh and leaves the saved list empty.
        ApiClient.getInstance().saveCampaign(listener, 9999);
        assertEquals("refresh", next());
        assertEquals(Collections.emptyList(), ids("saved"));
    }

    @Test
    public void loyaltyRefreshHandsBackTheCampaignWithItsStampsReset() throws Exception {
        TestSdk.init();
        // For 1005 the refresh hands back the campaign through onCampaign with 5 stamps in all and
        // the user's count back at 0.
        PelriviaUtils.registerEventListener(listener, 1005);
        Campaign card = next();
        assertEquals(1005, card.getId());
        assertEquals(5, card.getNbStamps());
        assertEquals(0, card.getUserStamps());
        // For 1001 the same call reports onCampaignError instead.
        PelriviaUtils.registerEventListener(listener, 1001);
        assertEquals("campaignError", next());
    }

    @Test
    public void answersWithAnEmptyOrNoCampaignListReachTheListener() throws Exception {
        Application app = TestSdk.init();
        // Port 0 lets the system pick a free local port, read back below to build the API URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers {"data":{"campaigns":[]}} under /loyalty and {} on every other path, each with
        // status 200.
        http.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().startsWith("/loyalty") ? "{\"data\":{\"campaigns\":[]}}" : "{}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // API_URL is changed before ApiClient.init runs again, so the client sends its requests to
        // the local server.
        ApiConfig.API_URL = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        ApiClient.getInstance().init(app);
        PelriviaUtils.registerEventListener(listener, 1005);
        // An empty campaign list from the loyalty call reaches the listener as onCampaignError.
        assertEquals("campaignError", next());
        ApiClient.getInstance().fetchFavorites(listener);
        // A body with no campaigns at all gives fetchFavorites an empty list, not its error
        // callback.
        assertEquals(Collections.emptyList(), next());
        http.stop(0);
    }

    @Test
    public void requestsSignedWithTheWrongSecretAreRefused() throws Exception {
        // With a secret the server does not accept, both calls below fail.
        TestSdk.init("wrong-secret");
        config().registerIdentifier("ana@example.com", null, listener);
        assertEquals("registerError", next());
        config().getPartners(5, "shop", listener);
        assertEquals("partnersError", next());
        // The refused registration stores no user.
        assertTrue(TestSdk.server().users().isEmpty());
    }

    /** Logs the campaigns with the action as the SDK's screens do, once the server holds them. */
    private void log(String action, int... ids) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String email = SdkPreferences.getUserEmail(app);
        // Logs are filed under the email when one is stored and under the anonymous id otherwise,
        // so the count below is read for the same key.
        String user = email.isEmpty() ? SdkPreferences.getAnonymousId(app) : email;
        // Counting first lets the wait require exactly ids.length new entries, whatever this test
        // has already logged.
        int before = TestSdk.server().logs(user).size();
        List<Campaign> campaigns = new ArrayList<>();
        for (int id : ids) {
            // Only id is set; every other Campaign field keeps its Gson default.
            campaigns.add(campaign("{id:" + id + "}"));
        }
        CampaignLogger.getInstance().logCampaigns(campaigns, action);
        // Logging is asynchronous, so this returns only once every new log has reached the server.
        TestSdk.waitFor(() -> TestSdk.server().logs(user).size() == before + ids.length);
    }

    private List<Integer> ids(String actions) throws Exception {
        // Collects the ids of the user's campaigns for a comma-separated action list, in the order
        // they were answered.
        config().getCampaignsByUserAction(actions, listener);
        List<Integer> ids = new ArrayList<>();
        for (Campaign campaign : this.<List<Campaign>>next()) {
            ids.add(campaign.getId());
        }
        return ids;
    }

    /**
     * Gson.fromJson on a String reads leniently, which is why unquoted names such as {id:1001}
     * parse.
     */
    private static Campaign campaign(String json) {
        return new Gson().fromJson(json, Campaign.class);
    }

    private static PelriviaConfig config() {
        return PelriviaConfig.getInstance();
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws Exception {
        // Blocks through TestSdk.waitFor until at least one event has arrived.
        TestSdk.waitFor(() -> !got.isEmpty());
        // The cast is unchecked, so a caller expecting the wrong event fails with a
        // ClassCastException or an assertion.
        return (T) got.remove(0);
    }

    /**
     * Each callback appends either a tag string or its payload, so tests compare strings for
     * outcomes and cast payloads for data.
     */
    private class Listener implements StateListener, CampaignListener, OnRegisterIdentifierListener,
            OnRetrievePartnersListener, OnGetCampaignsByUserActionListener, OnGetFavoritesListener {
        public void onOpen() { got.add("open"); }
        public void onClose() { got.add("close"); }
        public void onRefresh() { got.add("refresh"); }
        public void onFail() { got.add("fail"); }
        public void onCampaign(Campaign campaign) { got.add(campaign); }
        public void onCampaignError() { got.add("campaignError"); }
        public void onRegisterIdentierSuccess() { got.add("registered"); }
        public void onErrorRegisteringIdentifier() { got.add("registerError"); }
        public void onRetrievePartners(List<Partner> partners) { got.add(partners); }
        public void onRetrievePartnersError(String message) { got.add("partnersError"); }
        public void onGetCampaignsByUserAction(List<Campaign> campaigns) { got.add(campaigns); }
        public void onGetCampaignsByUserActionError() { got.add("actionsError"); }
        public void onGetFavorites(List<Campaign> campaigns) { got.add(campaigns); }
        public void onGetFavoritesError() { got.add("favoritesError"); }
    }
}
