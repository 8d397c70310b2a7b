package stub.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.HttpStub;

/**
 * Stand-in for the mark app's API server (api.weibo.cn/atmark/...), its sign-in token endpoint and token
 * revoke (api.weibo.com/oauth2/...), the pictures the posts name and the profile pages (weibo.cn/u/...).
 * It keeps users, posts, each user's marks and removed markers in memory, loaded from atmark.json beside
 * this file; each call reads or changes that state.
 */
public final class MarkApi {
    static final String HOST = "http://api.weibo.cn/atmark/";
    static final int PAGE = 5;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, JSONObject> posts = new LinkedHashMap<>();
    /** uid → weibo_id → mark {id, weibo_id, ts} */
    final Map<String, Map<String, JSONObject>> marks = new HashMap<>();
    /** uid → authors whose marker the user removed */
    final Map<String, Set<String>> removedMarkers = new HashMap<>();
    final JSONArray explore;
    final String signin;
    int nextMarkId = 1;

    public MarkApi(Path data) throws IOException, JSONException {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        JSONArray us = d.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            users.put(us.getJSONObject(i).getString("uid"), us.getJSONObject(i));
            tokens.put(us.getJSONObject(i).getString("token"), us.getJSONObject(i).getString("uid"));
        }
        JSONArray ps = d.getJSONArray("posts");
        for (int i = 0; i < ps.length(); i++) {
            posts.put(ps.getJSONObject(i).getString("id"), ps.getJSONObject(i));
        }
        JSONObject ms = d.getJSONObject("marks");
        for (String uid : users.keySet()) {
            Map<String, JSONObject> mine = new LinkedHashMap<>();
            JSONArray a = ms.optJSONArray(uid);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i).put("id", nextMarkId++);
                mine.put(m.getString("weibo_id"), m);
            }
            marks.put(uid, mine);
            removedMarkers.put(uid, new HashSet<>());
        }
        explore = d.getJSONArray("explore");
        signin = d.getString("signin");
    }

    public static MarkApi load() throws IOException, JSONException {
        return new MarkApi(Paths.get("stubs/server/stub/api/atmark.json"));
    }

    public HttpStub routes(HttpStub http) {
        http.route("/atmark/", json(this::api));
        http.route("/atmark/pic/", this::picture);
        http.route("/oauth2/", json(this::oauth));
        http.route("/u/", this::profile);
        return http;
    }

    interface Call {
        JSONObject answer(String path, Map<String, String> q) throws JSONException;
    }

    private HttpHandler json(Call call) {
        return ex -> {
            JSONObject body;
            try {
                synchronized (this) {
                    body = call.answer(ex.getRequestURI().getPath(), query(ex));
                }
            } catch (JSONException e) {
                body = new JSONObject(Map.of("error_code", 10001, "error", String.valueOf(e.getMessage())));
            }
            send(ex, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        };
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error", message);
    }

    JSONObject oauth(String path, Map<String, String> q) throws JSONException {
        // The code and client credentials in the query are never checked: every token request
        // signs in the signin user. An OAuth2 token endpoint checks them and refuses bad ones.
        if (path.endsWith("/access_token")) {
            String token = users.get(signin).getString("token");
            tokens.put(token, signin);
            return new JSONObject().put("access_token", token).put("expires_in", "86400").put("uid", signin);
        }
        if (path.endsWith("/revokeoauth2") && tokens.remove(q.get("access_token")) != null) {
            return new JSONObject().put("result", true);
        }
        return error(21327, "token expired");
    }

    JSONObject api(String path, Map<String, String> q) throws JSONException {
        String uid = tokens.get(q.get("access_token"));
        if (uid == null) {
            return error(21332, "invalid_access_token");
        }
        Map<String, JSONObject> mine = marks.get(uid);
        String op = path.substring("/atmark/".length());
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        String id = q.get("id");
        switch (op) {
            case "list":
                return data(userInfo(uid).put("cardItems", page(markCards(uid), page)));
            case "search": {
                JSONArray found = new JSONArray();
                for (JSONObject m : byNewest(mine)) {
                    JSONObject p = posts.get(m.getString("weibo_id"));
                    if (p.getString("text").contains(q.getOrDefault("kw", ""))) {
                        found.put(hotCard(uid, p));
                    }
                }
                return data(new JSONObject().put("mark", new JSONObject().put("count", found.length())
                        .put("data", new JSONObject().put("cardItems", found))));
            }
            case "add":
            case "hot_add":
                if (!posts.containsKey(id)) {
                    return error(20101, "post not found");
                }
                if (!mine.containsKey(id)) {
                    mine.put(id, new JSONObject().put("id", nextMarkId++).put("weibo_id", id)
                            .put("ts", System.currentTimeMillis() / 1000));
                    removedMarkers.get(uid).remove(posts.get(id).getString("uid"));
                }
                return new JSONObject().put("result", true).put("data", new JSONObject().put("markNum", mine.size()));
            case "delete":
            case "hot_delete":
                if (mine.remove(id) == null) {
                    return error(20102, "not marked");
                }
                return new JSONObject().put("result", true).put("data", new JSONObject().put("markNum", mine.size()));
            case "hot_list": {
                List<JSONObject> hot = new ArrayList<>(posts.values());
                hot.sort(Comparator.comparingInt((JSONObject p) -> -markCount(p.optString("id")))
                        .thenComparing(p -> -p.optLong("time")));
                JSONArray cards = new JSONArray();
                for (JSONObject p : hot) {
                    cards.put(hotCard(uid, p));
                }
                return data(new JSONObject().put("cardItems", page(cards, page)));
            }
            case "marker_list": {
                JSONArray cards = new JSONArray();
                for (String author : markers(uid)) {
                    JSONObject newest = null;
                    for (JSONObject p : posts.values()) {
                        if (p.getString("uid").equals(author) && (newest == null || p.getLong("time") > newest.getLong("time"))) {
                            newest = p;
                        }
                    }
                    cards.put(new JSONObject().put("mark_uid", author).put("screen_name", users.get(author).getString("name"))
                            .put("profile_image_url", avatar(author)).put("status_text", newest.getString("text")));
                }
                return data(new JSONObject().put("cardItems", page(cards, page)));
            }
            case "marker_delete":
            case "marker_readd":
                if (!markers(uid).contains(q.get("uid")) && !removedMarkers.get(uid).contains(q.get("uid"))) {
                    return error(20103, "not a marker");
                }
                if (op.equals("marker_delete")) {
                    removedMarkers.get(uid).add(q.get("uid"));
                } else {
                    removedMarkers.get(uid).remove(q.get("uid"));
                }
                return new JSONObject().put("result", true);
            case "explore": {
                JSONArray sections = new JSONArray();
                for (int i = 0; i < explore.length(); i++) {
                    JSONArray in = explore.getJSONArray(i);
                    JSONArray out = new JSONArray();
                    for (int j = 0; j < in.length(); j++) {
                        JSONObject e = new JSONObject(in.getJSONObject(j).toString());
                        e.put("icon", new JSONObject().put("large", HOST + "pic/" + e.getString("icon")));
                        out.put(e);
                    }
                    sections.put(out);
                }
                return data(new JSONObject().put("sections", sections));
            }
            default:
                return error(10002, "unknown call " + op);
        }
    }

    static JSONObject data(JSONObject d) throws JSONException {
        return new JSONObject().put("data", d);
    }

    static JSONArray page(JSONArray all, int page) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.length(), page * PAGE); i++) {
            out.put(all.get(i));
        }
        return out;
    }

    List<JSONObject> byNewest(Map<String, JSONObject> mine) {
        List<JSONObject> list = new ArrayList<>(mine.values());
        list.sort(Comparator.comparingLong((JSONObject m) -> -m.optLong("ts")));
        return list;
    }

    int markCount(String weiboId) {
        int n = 0;
        for (Map<String, JSONObject> m : marks.values()) {
            n += m.containsKey(weiboId) ? 1 : 0;
        }
        return n;
    }

    /** Authors of the user's marked posts, less the ones whose marker the user removed. */
    List<String> markers(String uid) {
        List<String> out = new ArrayList<>();
        for (JSONObject m : byNewest(marks.get(uid))) {
            String author = posts.get(m.optString("weibo_id")).optString("uid");
            if (!out.contains(author) && !removedMarkers.get(uid).contains(author)) {
                out.add(author);
            }
        }
        return out;
    }

    static String avatar(String uid) {
        return HOST + "pic/avatar-" + uid + ".png";
    }

    JSONObject userInfo(String uid) throws JSONException {
        return new JSONObject().put("avatarUrl", HOST + "avatar?uid=" + uid).put("avatar_large", avatar(uid))
                .put("authorNickname", users.get(uid).getString("name")).put("markNum", marks.get(uid).size())
                .put("markerNum", markers(uid).size());
    }

    JSONArray picInfo(JSONObject post) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray pics = post.getJSONArray("pics");
        for (int i = 0; i < pics.length(); i++) {
            JSONObject p = pics.getJSONObject(i);
            String file = p.getString("file");
            out.put(new JSONObject().put("picUrl", HOST + "pic/" + file)
                    .put("picFormat", file.substring(file.lastIndexOf('.') + 1))
                    .put("picGeometry", new JSONObject().put("width", p.getInt("width")).put("height", p.getInt("height"))));
        }
        return out;
    }

    JSONArray markCards(String uid) throws JSONException {
        JSONArray cards = new JSONArray();
        for (JSONObject m : byNewest(marks.get(uid))) {
            JSONObject p = posts.get(m.getString("weibo_id"));
            String author = p.getString("uid");
            String time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(p.getLong("time") * 1000L));
            cards.put(new JSONObject().put("id", m.getInt("id")).put("weibo_id", p.getString("id"))
                    .put("mark_time_ts", m.getLong("ts")).put("create_time", time)
                    .put("ori_content", p.getString("text")).put("picInfo", picInfo(p))
                    .put("author", new JSONObject().put("uid", author).put("name", users.get(author).getString("name"))
                            .put("avatar", avatar(author))));
        }
        return cards;
    }

    JSONObject hotCard(String uid, JSONObject p) throws JSONException {
        String author = p.getString("uid");
        return new JSONObject().put("weibo_id", p.getString("id")).put("ori_uid", author)
                .put("ori_nickname", users.get(author).getString("name")).put("ori_face_url", avatar(author))
                .put("is_marked", marks.get(uid).containsKey(p.getString("id")) ? 1 : 0).put("rec_type", "hot")
                .put("text", p.getString("text")).put("time", p.getLong("time")).put("picInfo", picInfo(p));
    }

    /** A picture the data names, drawn in one colour at the size the post gives it (40x40 when unnamed). */
    void picture(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/atmark/pic/".length());
        int w = 40;
        int h = 40;
        synchronized (this) {
            for (JSONObject p : posts.values()) {
                JSONArray pics = p.optJSONArray("pics");
                for (int i = 0; i < pics.length(); i++) {
                    if (pics.optJSONObject(i).optString("file").equals(file)) {
                        w = pics.optJSONObject(i).optInt("width");
                        h = pics.optJSONObject(i).optInt("height");
                    }
                }
            }
        }
        String format = file.endsWith(".gif") ? "gif" : "png";
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((file.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        send(ex, "image/" + format, out.toByteArray());
    }

    /** A user's profile page, with the user's name as its title. */
    void profile(HttpExchange ex) throws IOException {
        String uid = ex.getRequestURI().getPath().substring("/u/".length());
        JSONObject u = users.get(uid);
        String name = u == null ? "?" : u.optString("name");
        send(ex, "text/html; charset=utf-8", ("<html><head><title>" + name + "</title></head><body><h1>" + name
                + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
