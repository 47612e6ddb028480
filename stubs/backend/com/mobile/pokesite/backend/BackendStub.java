/*
 * Stand-in for the app's backend (the server behind GlobalAPI.global_URL) and for the time-zone
 * service (GlobalAPI.get_timezone_from_gps), neither of which can be had here. One small HTTP
 * server on 127.0.0.1 that keeps users, friends and sightings in memory. A POST of
 * {"action": A, "data": {...}} is answered {"res":"200","msg": M}; an unknown action or a body
 * that is not JSON gets another res. A GET of location=lat,lng&... is answered with the Etc/GMT
 * zone of the longitude's 15-degree band. The tests and the start run it in-process on a free port.
 */
package com.mobile.pokesite.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mobile.pokesite.net.GlobalAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class BackendStub {
    /* The server's clock; sightings are timed by it. */
    public Clock clock = Clock.systemUTC();

    private final HttpServer server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Sighting> sightings = new ArrayList<>();
    private int lastUserId, lastLocationId;

    private static class User {
        String nickname, gcmRegid;
        boolean shareWorld = true, shareFriends = true;
        final Set<Integer> friends = new LinkedHashSet<>();
    }

    private static class Sighting {
        int id, userId;
        double latitude, longtitude;
        long time;
        String place;
    }

    public BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /* Sets GlobalAPI's two URLs to this server. */
    public void pointGlobalApiHere() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        GlobalAPI.global_URL = base + "/api";
        GlobalAPI.get_timezone_from_gps = base + "/timezone?";
    }

    /* The GCM token that the backend holds for a user. */
    public synchronized String gcmRegidOf(int userId) {
        return users.get(userId).gcmRegid;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply = exchange.getRequestMethod().equals("GET")
                ? timeZone(exchange.getRequestURI().getRawQuery())
                : api(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String timeZone(String query) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "INVALID_REQUEST");
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (!keyValue[0].equals("location") || keyValue.length < 2)
                continue;
            String[] latLng = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8).split(",");
            try {
                Double.parseDouble(latLng[0]);
                // Unlike a real lookup by position, which gives the named zone of that place with
                // its own borders and daylight saving, this stub rounds the longitude to 15-degree
                // bands: 139.7 / 15 = 9.31 rounds to 9, giving Etc/GMT-9. The latitude is only
                // checked to be a number.
                long hours = Math.round(Double.parseDouble(latLng[1]) / 15);
                // Etc/GMT names carry the inverse sign: Etc/GMT-9 is nine hours east.
                reply.addProperty("status", "OK");
                reply.addProperty("timeZoneId", hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // not two numbers: INVALID_REQUEST stands
            }
        }
        return reply.toString();
    }

    private synchronized String api(String body) {
        try {
            JsonObject request = new JsonParser().parse(body).getAsJsonObject();
            return answer(request.get("action").getAsString(), request.getAsJsonObject("data"));
        } catch (RuntimeException e) {
            // not JSON, or a field missing
            return reply("400", "Bad request");
        }
    }

    private String answer(String action, JsonObject data) {
        User user = data.has("user_id") ? users.get(data.get("user_id").getAsInt()) : null;
        switch (action) {
            case "add_user":
                if (idOf(data.get("nickname").getAsString()) != 0)
                    return ok("Failed");
                User added = new User();
                added.nickname = data.get("nickname").getAsString();
                added.gcmRegid = data.get("gcm_regid").getAsString();
                users.put(++lastUserId, added);
                return ok(String.valueOf(lastUserId));
            case "change_name": {
                if (user == null)
                    return ok("Fail");
                int owner = idOf(data.get("nickname").getAsString());
                if (owner != 0 && users.get(owner) != user)
                    return ok("Failed");
                user.nickname = data.get("nickname").getAsString();
                user.gcmRegid = data.get("gcm_regid").getAsString();
                return ok("Success");
            }
            case "add_friend": {
                if (user == null)
                    return ok("Fail");
                int friend = idOf(data.get("nickname").getAsString());
                if (friend == 0)
                    return ok("User");
                return ok(user.friends.add(friend) ? "Success" : "Friend");
            }
            case "gcm_register":
                User owner = users.get(data.get("id").getAsInt());
                if (owner == null)
                    return ok("Fail");
                owner.gcmRegid = data.get("gcm_regid").getAsString();
                return ok("Success");
            case "share_world":
            case "share_friends":
                if (user == null)
                    return ok("Fail");
                if (action.equals("share_world"))
                    user.shareWorld = data.get("world_share").getAsBoolean();
                else
                    user.shareFriends = data.get("friend_share").getAsBoolean();
                return ok("Success");
            case "drop_location":
                if (user == null)
                    return ok("Fail");
                Sighting sighting = new Sighting();
                sighting.id = ++lastLocationId;
                sighting.userId = data.get("user_id").getAsInt();
                sighting.latitude = data.get("lat").getAsDouble();
                sighting.longtitude = data.get("lng").getAsDouble();
                sighting.place = data.get("place").getAsString();
                sighting.time = clock.millis();
                sightings.add(sighting);
                return ok("Success");
            case "get_user":
                return sightingsOf(data.get("user_id").getAsInt(), false, false);
            case "get_friends":
                return user == null ? ok("Fail") : sightingsOf(data.get("user_id").getAsInt(), true, false);
            case "get_world":
                return sightingsOf(0, false, true);
            case "remove_location":
                int locationId = data.get("location_id").getAsInt();
                return ok(sightings.removeIf(s -> s.id == locationId) ? "Success" : "Fail");
            default:
                return reply("404", "Unknown action");
        }
    }

    /* The sightings of userId, of the friends userId added who share with friends, or of everyone who shares with the world. */
    private String sightingsOf(int userId, boolean friends, boolean world) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date(clock.millis()));
        JsonArray list = new JsonArray();
        for (Sighting s : sightings) {
            User owner = users.get(s.userId);
            boolean shown = world ? owner.shareWorld
                    : friends ? users.get(userId).friends.contains(s.userId) && owner.shareFriends
                    : s.userId == userId;
            if (!shown)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("id", s.id);
            item.addProperty("user_id", s.userId);
            item.addProperty("latitude", s.latitude);
            item.addProperty("longtitude", s.longtitude);
            item.addProperty("time", format.format(new Date(s.time)));
            item.addProperty("now", now);
            item.addProperty("place", s.place);
            list.add(item);
        }
        return ok(list.toString());
    }

    private int idOf(String nickname) {
        for (Map.Entry<Integer, User> entry : users.entrySet())
            if (entry.getValue().nickname.equals(nickname))
                return entry.getKey();
        return 0;
    }

    private static String ok(String msg) {
        return reply("200", msg);
    }

    private static String reply(String res, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("res", res);
        reply.addProperty("msg", msg);
        return reply.toString();
    }
}
