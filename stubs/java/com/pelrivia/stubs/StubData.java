/*
 * STAND-IN part: the data of the stand-in backend server (StubServer), read from
 * stubs/data/stub-data.json, with the joins and great-circle distances its answers need. In the
 * file, POIs, transmitters and campaigns refer to each other by id; answers embed them the way
 * the SDK's json models read them.
 */
package com.pelrivia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class StubData {
    private static final double EARTH_RADIUS_KM = 6371.0088;
    private final StubServer server;
    private final Map<String, String> secrets = new HashMap<>();
    private final Map<Integer, JsonObject> campaigns = new HashMap<>();
    private final Map<Integer, JsonObject> pois = new HashMap<>();
    private final Map<Integer, JsonObject> poiOfCampaign = new HashMap<>();
    private final List<JsonObject> partners = new ArrayList<>();
    private final List<JsonObject> transmitters = new ArrayList<>();

    StubData(StubServer server) {
        this.server = server;
    }

    void load(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        secrets.clear();
        for (JsonObject app : objects(root.getAsJsonArray("apps"))) {
            secrets.put(app.get("id").getAsString(), app.get("secret").getAsString());
        }
        campaigns.clear();
        for (JsonObject campaign : objects(root.getAsJsonArray("campaigns"))) {
            campaigns.put(campaign.get("id").getAsInt(), campaign);
        }
        partners.clear();
        pois.clear();
        poiOfCampaign.clear();
        for (JsonObject partner : objects(root.getAsJsonArray("partners"))) {
            partners.add(partner);
            for (JsonObject poi : objects(partner.getAsJsonArray("pois"))) {
                pois.put(poi.get("id").getAsInt(), poi);
                poi.getAsJsonArray("campaigns").forEach(id -> poiOfCampaign.putIfAbsent(id.getAsInt(), poi));
            }
        }
        transmitters.clear();
        for (JsonObject transmitter : objects(root.getAsJsonArray("transmitters"))) {
            transmitters.add(transmitter);
            JsonObject poi = pois.get(transmitter.get("poi").getAsInt());
            transmitter.getAsJsonArray("campaigns").forEach(id -> poiOfCampaign.putIfAbsent(id.getAsInt(), poi));
        }
    }

    String secretOf(String appId) {
        return secrets.get(appId);
    }

    JsonObject campaign(int id) {
        return campaigns.get(id);
    }

    /** The first POI that shows the campaign, itself or through one of its transmitters. */
    JsonObject poiOfCampaign(int campaignId) {
        return poiOfCampaign.get(campaignId);
    }

    /**
     * Partners (of the type, when one is given) with their POIs within radiusKm of the point,
     * nearest first, each POI with its distance in km; a partner with no such POI is left out.
     */
    List<JsonObject> partnersNear(double lat, double lon, double radiusKm, String type, String user) {
        List<JsonObject> answer = new ArrayList<>();
        for (JsonObject partner : partners) {
            if (type != null && !type.isEmpty() && !type.equals(StubServer.str(partner, "type"))) {
                continue;
            }
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject poi : objects(partner.getAsJsonArray("pois"))) {
                JsonObject full = poiFull(poi, lat, lon, user);
                if (full.get("distance").getAsDouble() <= radiusKm) {
                    near.add(full);
                }
            }
            if (!near.isEmpty()) {
                near.sort(Comparator.comparingDouble(p -> p.get("distance").getAsDouble()));
                JsonObject copy = partner.deepCopy();
                copy.add("pois", new JsonArray());
                near.forEach(copy.getAsJsonArray("pois")::add);
                answer.add(copy);
            }
        }
        answer.sort(Comparator.comparingDouble(p -> p.getAsJsonArray("pois").get(0).getAsJsonObject().get("distance").getAsDouble()));
        return answer;
    }

    /** {"data":{"transmitters":[...]}}: the matching transmitters with their campaigns and POI. */
    JsonObject transmitters(Predicate<JsonObject> match, Double lat, Double lon, String user) {
        JsonArray found = new JsonArray();
        for (JsonObject transmitter : transmitters) {
            if (match.test(transmitter)) {
                found.add(transmitterFull(transmitter, lat, lon, user));
            }
        }
        return StubServer.wrap("transmitters", found);
    }

    /** A POI without its campaigns and transmitters, with its distance when a point is given. */
    JsonObject poiHead(JsonObject poi, Double lat, Double lon) {
        JsonObject head = poi.deepCopy();
        head.remove("campaigns");
        if (lat != null && lon != null) {
            head.addProperty("distance", distanceKm(lat, lon, poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble()));
        }
        return head;
    }

    private JsonObject poiFull(JsonObject poi, double lat, double lon, String user) {
        JsonObject full = poiHead(poi, lat, lon);
        full.add("campaigns", campaigns(poi.getAsJsonArray("campaigns"), user));
        JsonArray own = new JsonArray();
        for (JsonObject transmitter : transmitters) {
            if (transmitter.get("poi").getAsInt() == poi.get("id").getAsInt()) {
                own.add(transmitterFull(transmitter, lat, lon, user));
            }
        }
        full.add("transmitters", own);
        return full;
    }

    private JsonObject transmitterFull(JsonObject transmitter, Double lat, Double lon, String user) {
        JsonObject full = transmitter.deepCopy();
        full.remove("poi");
        full.add("campaigns", campaigns(transmitter.getAsJsonArray("campaigns"), user));
        full.add("pois", new JsonArray());
        full.getAsJsonArray("pois").add(poiHead(pois.get(transmitter.get("poi").getAsInt()), lat, lon));
        return full;
    }

    private JsonArray campaigns(JsonArray ids, String user) {
        JsonArray answer = new JsonArray();
        ids.forEach(id -> answer.add(server.campaignFor(id.getAsInt(), user)));
        return answer;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array) {
            objects.add(element.getAsJsonObject());
        }
        return objects;
    }

    /** Great-circle (haversine) distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
