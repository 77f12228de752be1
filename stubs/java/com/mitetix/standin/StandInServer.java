/*
 * A plain stand-in for the NStation ad/reward server. That server is an ad service and is not
 * rebuilt; this one only answers what the SDK calls, over real HTTP on 127.0.0.1, from the
 * campaign data file (stubs/campaigns.json) and from what the calls send. Per user id it remembers
 * joins and their states, rewards and points.
 *
 * One server stands for the three hosts of NStationSDK.setHostUrl(context, apiUrl(), partnerUrl(),
 * cdnUrl()): url()+"/api", url()+"/partner", url()+"/cdn/". It also serves the campaigns' images
 * (/img/{native,icon,view}/N.png, plain solid-colour PNGs) and landing pages (/lp/N.html).
 *
 * Success bodies carry "result": 200. Refusals carry another code: 401 unknown media key (mkey),
 * app key (/sdkgetinfo) or open id; 410 unknown campaign, or nothing to reward (wrong nstkey or
 * subparam, no join); 407 points not enough or not a number; 509 second join of a campaign, with
 * "pendingreward".
 *
 * Join states (/state): 1 not joined, 2 joined, 3 done and reward ready (with nstkey), 4 rewarded,
 * 5 only through setState. A row with "lurl" answers the join with the landing page (and convurl
 * for browsertype 1); a row without it is done at once and answers nstkey. /inst and /conv end a
 * join; convflag 1 rows come with a ready nstkey. Rewarded campaigns leave the user's list.
 *
 * Alone (after mvn test-compile; org.json comes from Robolectric's android-all), see README:
 *   java -cp target/test-classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
 *   com.mitetix.standin.StandInServer [port, default 18080] [data file, default stubs/campaigns.json]
 */
package com.mitetix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /** Server paths under baseUrl, as common/ApiConstants.kt names them. */
    public static final String REWARD_LIST_PATH = "/reward_list", CAMPAIGN_PATH = "/cs_camp", AGREE_PATH = "/cs_agree";
    /** The header HttpClientUtil sends to /sdkgetinfo with NStationSDK.setH's value. */
    public static final String APP_KEY_HEADER = "nstation-agent-app-key";
    private static final String[] LISTS = {"camp", "housemd", "bannerofferwall", "bannercpsda"};
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One call received: path as the SDK names it ("/req", "/agent/join", "/reward-list.html"). */
    public record Call(String method, String path, Map<String, String> params, String appKey, Map<String, byte[]> files) {}

    private static final class Join { int state; String nstKey = "NST" + UUID.randomUUID().toString().substring(0, 8), subParam = UUID.randomUUID().toString().substring(0, 8); }

    private static final class User { double points; final Map<Integer, Join> joins = new LinkedHashMap<>(); final List<JSONObject> rewards = new ArrayList<>(); }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; });
    private final String url;
    private final JSONObject data;
    private final Map<Integer, JSONObject> rows = new HashMap<>();
    private final Set<String> mkeys = new HashSet<>(), appKeys = new HashSet<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, Deque<Object[]>> queued = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();

    private StandInServer(int port, Path dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            data = new JSONObject(Files.readString(dataFile).replace("{host}", url));
            for (String list : LISTS) {
                JSONArray a = data.optJSONArray(list);
                for (int i = 0; a != null && i < a.length(); i++) rows.put(a.getJSONObject(i).getInt("campid"), a.getJSONObject(i));
            }
            JSONArray media = data.getJSONArray("media");
            for (int i = 0; i < media.length(); i++) {
                mkeys.add(String.valueOf(media.getJSONObject(i).getInt("mkey")));
                appKeys.add(media.getJSONObject(i).getString("appkey"));
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0: a free port) with stubs/campaigns.json of the working directory. */
    public static StandInServer start(int port) throws IOException { return start(port, Path.of("stubs", "campaigns.json")); }

    public static StandInServer start(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new StandInServer(port, dataFile);
    }

    public int port() { return http.getAddress().getPort(); }
    public String url() { return url; }
    public String apiUrl() { return url + "/api"; }
    public String partnerUrl() { return url + "/partner"; }
    public String cdnUrl() { return url + "/cdn/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public synchronized List<Call> calls() { return new ArrayList<>(calls); }

    public synchronized List<Call> calls(String path) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls) if (c.path().equals(path)) out.add(c);
        return out;
    }

    /** The next call of path answers {"result": code}. */
    public void failNext(String path, int code) { answerNext(path, 200, "{\"result\":" + code + "}"); }

    /** The next call of path answers this HTTP status and body as they are (empty, not JSON...). */
    public synchronized void answerNext(String path, int status, String body) {
        queued.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new Object[] {status, body});
    }

    /** Sets a user's join state of a campaign, as the ad service does when the advertiser reports. */
    public synchronized void setState(String userId, int campId, int state) {
        users.computeIfAbsent(userId, k -> new User()).joins.computeIfAbsent(campId, k -> new Join()).state = state;
    }

    public synchronized double points(String userId) { User u = users.get(userId); return u == null ? 0 : u.points; }

    /** Rewards a user's campaign (its points, a reward list row), as the ad service does when the advertiser reports. */
    public synchronized void reward(String userId, int campId) throws JSONException {
        User u = users.computeIfAbsent(userId, k -> new User());
        reward(u, rows.get(campId), u.joins.computeIfAbsent(campId, k -> new Join()));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String full = ex.getRequestURI().getPath(), path = null;
            for (String root : new String[] {"/api", "/partner", "/cdn"}) if (full.startsWith(root + "/")) path = full.substring(root.length());
            if (full.startsWith("/img/") && full.endsWith(".png")) { send(ex, 200, "image/png", image(full)); return; }
            if (full.startsWith("/lp/")) { send(ex, 200, "text/html; charset=UTF-8", landing(full).getBytes(StandardCharsets.UTF_8)); return; }
            if (path == null) { send(ex, 404, "text/plain", new byte[0]); return; }
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), Charset.forName("EUC-KR")));
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("POST".equals(ex.getRequestMethod()) && type != null && type.contains("boundary="))
                multipart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9).trim(), params, files);
            String appKey = ex.getRequestHeaders().getFirst(APP_KEY_HEADER);
            int status = 200;
            String body, contentType = "application/json; charset=UTF-8";
            synchronized (this) {
                calls.add(new Call(ex.getRequestMethod(), path, params, appKey, files));
                Deque<Object[]> q = queued.get(path);
                if (q != null && !q.isEmpty()) {
                    Object[] next = q.poll();
                    status = (Integer) next[0];
                    body = (String) next[1];
                } else if (path.endsWith(".html")) {
                    body = page(path, params);
                    contentType = "text/html; charset=UTF-8";
                } else {
                    body = answer(path, params, appKey).toString();
                }
            }
            send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the client went away (e.g. an image load cut off when a test ends)
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private JSONObject answer(String path, Map<String, String> p, String appKey) throws JSONException {
        if (path.equals("/sdkgetinfo")) return appKeys.contains(appKey) ? ok().put("appver", data.getString("appver")) : code(401);
        if (path.equals("/agent/join")) return empty(p.get("openid")) ? code(401) : ok();
        if (!mkeys.contains(p.get("mkey"))) return code(401);
        User u = users.computeIfAbsent(String.valueOf(p.get("userid")), k -> new User());
        int campId = toInt(p.get("campid"));
        JSONObject row = rows.get(campId);
        Join j = u.joins.get(campId);
        switch (path) {
            case "/req": return campaigns(u, toInt(p.get("count")));
            case "/visit": case "/cs": return ok();
            case "/imp": case "/view": return row == null ? code(410) : ok();
            case "/join": {
                if (row == null) return code(410);
                if (j != null && j.state >= 2) return code(509).put("pendingreward", price(row.optDouble("rewardprice", 0)) + row.optString("pricemark"));
                j = new Join();
                u.joins.put(campId, j);
                String lurl = row.optString("lurl", "");
                if (lurl.isEmpty()) { j.state = 3; return ok().put("nstkey", j.nstKey); }
                j.state = 2;
                JSONObject a = ok().put("lurl", lurl);
                return row.optInt("browsertype", 1) == 1 ? a.put("convurl", apiUrl() + "/conv?campid=" + campId + "&subparam=" + j.subParam) : a;
            }
            case "/state": {
                JSONObject a = ok().put("state", j == null ? 1 : j.state);
                return j != null && j.state == 3 ? a.put("nstkey", j.nstKey) : a;
            }
            case "/inst":
                if (j == null || j.state != 2) return code(410);
                j.state = 3;
                return ok();
            case "/reward":
                return j == null || j.state != 3 || !j.nstKey.equals(p.get("nstkey")) ? code(410) : reward(u, row, j);
            case "/conv":
                return j == null || (j.state != 2 && j.state != 3) || !j.subParam.equals(p.get("subparam")) ? code(410) : reward(u, row, j);
            case "/point_check": return ok().put("point", price(u.points));
            case "/point_use": {
                double use;
                try { use = Double.parseDouble(p.get("point")); } catch (RuntimeException e) { use = -1; }
                if (!(use > 0) || use > u.points) return code(407).put("point", price(u.points));
                u.points -= use;
                return ok().put("point", price(u.points));
            }
            case REWARD_LIST_PATH: {
                JSONArray list = new JSONArray();
                String kind = p.get("rewardtype"), from = p.get("sdate"), to = p.get("edate");
                for (JSONObject r : u.rewards) {
                    String day = r.getString("rewarddate").substring(0, 10).replace("-", "");
                    boolean cps = r.getInt("bm") == 4;
                    if (("1".equals(kind) && cps) || ("2".equals(kind) && !cps)) continue;
                    if ((!empty(from) && day.compareTo(from) < 0) || (!empty(to) && day.compareTo(to) > 0)) continue;
                    list.put(r);
                }
                return ok().put("reward", list);
            }
            case CAMPAIGN_PATH: {
                JSONArray list = new JSONArray();
                for (int id : u.joins.keySet()) if (rows.containsKey(id)) list.put(new JSONObject().put("campid", id).put("name", rows.get(id).getString("name")));
                return ok().put("camp", list);
            }
            case AGREE_PATH: return ok().put("cs_agree_contents", data.optString("csagree"));
            default: return code(404);
        }
    }

    /** The /req answer: the data file's lists less the user's rewarded campaigns; count caps "camp". */
    private JSONObject campaigns(User u, int count) throws JSONException {
        JSONObject a = ok();
        for (String key : new String[] {"adtype", "rewardtype", "pricedecimal", "noticecontents"}) a.put(key, data.get(key));
        for (String list : LISTS) {
            JSONArray in = data.optJSONArray(list), out = new JSONArray();
            for (int i = 0; in != null && i < in.length(); i++) {
                JSONObject row = new JSONObject(in.getJSONObject(i).toString());
                int id = row.getInt("campid");
                Join j = u.joins.get(id);
                if (j != null && j.state == 4) continue;
                if (list.equals("camp") && count > 0 && out.length() >= count) break;
                row.remove("lurl");
                if (row.optInt("convflag") == 1) {
                    if (j == null) u.joins.put(id, j = new Join());
                    j.state = 3;
                    row.put("nstkey", j.nstKey);
                }
                out.put(row);
            }
            a.put(list, out);
        }
        return a;
    }

    private JSONObject reward(User u, JSONObject row, Join j) throws JSONException {
        double price = row.optDouble("rewardprice", 0);
        u.points += price;
        j.state = 4;
        u.rewards.add(new JSONObject().put("campid", row.getInt("campid")).put("name", row.getString("name")).put("rewardprice", price(price))
                .put("rewardmark", row.optString("pricemark")).put("rewarddate", LocalDateTime.now().format(DATE)).put("bm", row.optInt("bm", -1)));
        return ok().put("point", price(u.points));
    }

    /** The CDN pages: the inquiry page and the user's reward list. */
    private String page(String path, Map<String, String> p) throws JSONException {
        String title = path.equals("/reward-inquiry.html") ? "이용 문의" : path.equals("/reward-list.html") ? "받은 혜택" : null;
        if (title == null) return html("없는 페이지", "<p>" + path + "</p>");
        if (!mkeys.contains(p.get("mkey"))) return html(title, "<p>매체 키가 올바르지 않습니다.</p>");
        User u = users.computeIfAbsent(String.valueOf(p.get("userid")), k -> new User());
        StringBuilder b = new StringBuilder("<p>회원: " + esc(p.get("userid")) + "</p>");
        if (title.equals("이용 문의")) {
            b.append("<p>참여한 캠페인</p><ul>");
            for (int id : u.joins.keySet()) if (rows.containsKey(id)) b.append("<li>").append(esc(rows.get(id).getString("name"))).append("</li>");
            return html(title, b.append("</ul>").toString());
        }
        b.append("<p>적립 합계 ").append(price(u.points)).append("</p><table>");
        for (JSONObject r : u.rewards)
            b.append("<tr><td>").append(r.getString("rewarddate")).append("</td><td>").append(esc(r.getString("name")))
                    .append("</td><td>").append(r.get("rewardprice")).append(esc(r.getString("rewardmark"))).append("</td></tr>");
        return html(title, b.append("</table>").toString());
    }

    private String landing(String path) {
        JSONObject row = rows.get(toInt(path.replaceAll("\\D", "")));
        String name = row == null ? "없는 캠페인" : esc(row.optString("name"));
        return html(name, "<p>" + (row == null ? "" : esc(row.optString("joindesc"))) + "</p><div style=\"height:3000px\"></div><p>끝</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** A plain solid-colour PNG, its size from the kind (native, icon, view), its colour from the name. */
    private synchronized byte[] image(String path) throws IOException {
        byte[] png = images.get(path);
        if (png != null) return png;
        boolean icon = path.startsWith("/img/icon/"), view = path.startsWith("/img/view/");
        BufferedImage img = new BufferedImage(icon ? 96 : 320, icon ? 96 : view ? 320 : 168, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.put(path, png = out.toByteArray());
        return png;
    }

    /** Splits a multipart body into text fields and files (parts with a filename). */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, end = indexOf(body, sep, start);
            if (end < 0 || start > body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end - 2));
                String name = attr(head, "name"), file = attr(head, "filename");
                if (file != null) files.put(file, content);
                else if (name != null) fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = end;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int k = 0; k < b.length; k++) if (a[i + k] != b[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static JSONObject ok() throws JSONException { return code(200); }
    private static JSONObject code(int c) throws JSONException { return new JSONObject().put("result", c); }
    private static boolean empty(String s) { return s == null || s.isEmpty() || s.equals("null"); }
    private static Object price(double d) { return d == Math.rint(d) ? (Object) (long) d : (Object) d; }
    private static String esc(String s) { return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (RuntimeException e) { return -1; }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, Path.of(args.length > 1 ? args[1] : "stubs/campaigns.json"));
        System.out.println("stand-in server at " + s.url());
        System.out.println("setHostUrl(context, \"" + s.apiUrl() + "\", \"" + s.partnerUrl() + "\", \"" + s.cdnUrl() + "\")");
        Thread.currentThread().join();
    }
}
