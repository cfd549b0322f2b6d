/*
 * ApiServer: a stand-in replacement for the backend of the com.fk.base valve catalogue app,
 * written for this project because the app's real servers cannot be reached.
 *
 * It serves every /act/<name> path that the app's screens call from real in-memory
 * state (tokens, accounts, sessions, password-reset codes, feedback, favourites) and from one
 * plain data file, stubs/data/catalog.json. GET /files/<name> serves stubs/files/. Every answer
 * is computed from the request and the state; nothing is canned.
 *
 * Uses only the JDK (com.sun.net.httpserver) and org.json. Written to compile against both
 * Android's org.json (checked JSONException) and org.json:json, at Java 8 source level.
 *
 * Use: ApiServer s = ApiServer.start(0); s.url(); ... s.stop();   or   java apistub.ApiServer 8080
 * The stubs folder is the system property stubs.dir, else "stubs" under the working directory
 * (or under one of its parents).
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ApiServer {

    /** Calls that need id + ukey of a logged-in account. */
    private static final Set<String> ACCOUNT_CALLS = new HashSet<String>(Arrays.asList(
            "member", "updateinfo", "changepw", "feedback", "gx",
            "checkfav", "add_favorites", "del_favorites", "list_favorites"));

    private static final class Account {
        int id;
        String username, password, nickname, company, area, phone, email;
        final List<String> feedback = new ArrayList<String>();
        final Set<Integer> favourites = new LinkedHashSet<Integer>(); // goods ids, in added order
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File filesDir;
    private final SecureRandom random = new SecureRandom();

    // catalogue (read-only after load)
    private final JSONObject catalog;
    private final Map<Integer, JSONObject> categories = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> goods = new LinkedHashMap<Integer, JSONObject>();

    // state (guarded by this)
    private final Set<String> tokens = new HashSet<String>();
    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>(); // ukey -> account id
    private final Map<String, String> resetCodes = new HashMap<String, String>(); // email -> code
    private int nextAccountId = 1;

    private ApiServer(int port) throws Exception {
        File stubs = stubsDir();
        File data = new File(stubs, "data/catalog.json");
        if (!data.isFile()) throw new IOException("catalogue not found: " + data.getAbsolutePath());
        filesDir = new File(stubs, "files");
        catalog = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        indexCategories(catalog.optJSONArray("categories"));
        JSONArray g = catalog.optJSONArray("goods");
        for (int i = 0; g != null && i < g.length(); i++) goods.put(g.getJSONObject(i).optInt("id"), g.getJSONObject(i));
        JSONArray seed = catalog.optJSONArray("accounts");
        for (int i = 0; seed != null && i < seed.length(); i++) {
            JSONObject a = seed.getJSONObject(i);
            addAccount(str(a, "username"), str(a, "password"), str(a, "nickname"), str(a, "company"),
                    str(a, "area"), str(a, "phone"), str(a, "email"));
        }
        // Binds only to the loopback address and serves plain HTTP, unlike the https hosts that
        // the app's own requests name.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ApiServer");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { route(ex); }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("ApiServer could not start: " + e, e);
        }
    }

    /** e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final ApiServer s = start(port);
        System.out.println("ApiServer listening on " + s.url());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() { s.stop(); }
        });
    }

    private static File stubsDir() {
        String p = System.getProperty("stubs.dir");
        if (p != null && p.length() > 0) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/data/catalog.json").isFile()) return new File(d, "stubs");
        }
        return new File("stubs");
    }

    // ---------------------------------------------------------------- HTTP

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/act/")) handleAct(ex, path.substring(5));
            else if (path.startsWith("/files/")) handleFile(ex, path.substring(7));
            else {
                System.out.println("[ApiServer] " + ex.getRequestMethod() + " " + path + " -> 404");
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void handleAct(HttpExchange ex, String name) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            System.out.println("[ApiServer] " + ex.getRequestMethod() + " /act/" + name + " -> 405");
            sendJson(ex, 405, fail("use POST with a JSON body"));
            return;
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        JSONObject req;
        JSONObject res;
        int code = 200;
        try {
            req = new JSONObject(body.length() == 0 ? "{}" : body);
        } catch (Exception e) {
            req = null;
        }
        if (req == null) {
            res = fail("request body is not a JSON object");
        } else {
            synchronized (this) {
                res = dispatch(name, req);
            }
            if (res == null) {
                code = 404;
                res = fail("unknown path /act/" + name);
            }
        }
        String line = res.toString();
        if (line.length() > 300) line = line.substring(0, 300) + "...";
        System.out.println("[ApiServer] POST /act/" + name + " " + (req == null ? body : req.toString()) + " -> " + line);
        sendJson(ex, code, res);
    }

    private void handleFile(HttpExchange ex, String name) throws IOException {
        String m = ex.getRequestMethod();
        File f = new File(filesDir, name);
        boolean ok = name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") && f.isFile();
        System.out.println("[ApiServer] " + m + " /files/" + name + " -> " + (ok ? 200 : 404));
        if (!ok) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".pdf") ? "application/pdf" : "image/png";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- API

    /** Returns the answer, or null for an unknown path. */
    private JSONObject dispatch(String name, JSONObject req) throws Exception {
        if (name.equals("token")) {
            String t = randomHex();
            tokens.add(t);
            return ok().put("token", t);
        }
        if (!isKnown(name)) return null;
        if (!tokens.contains(str(req, "token"))) return fail("invalid token, please restart the app");
        Account me = null;
        if (ACCOUNT_CALLS.contains(name)) {
            Integer owner = sessions.get(str(req, "ukey"));
            int id = intOf(req.opt("id"));
            if (owner == null || owner.intValue() != id || !accounts.containsKey(id)) {
                return fail("please log in first");
            }
            me = accounts.get(id);
        }
        if (name.equals("login")) return login(req);
        if (name.equals("reg")) return reg(req);
        if (name.equals("getcodes")) return ok().put("list", copy(catalog.optJSONArray("codes")));
        if (name.equals("member")) return member(me);
        if (name.equals("updateinfo")) return updateinfo(me, req);
        if (name.equals("changepw")) return changepw(me, req);
        if (name.equals("findpw")) return findpw(req);
        if (name.equals("findsetpw")) return findsetpw(req);
        if (name.equals("feedback")) return feedback(me, req);
        if (name.equals("about")) return about();
        if (name.equals("contact")) return ok().put("list", copy(catalog.optJSONArray("contact")));
        if (name.equals("gx")) return gx();
        if (name.equals("goods_type")) return ok().put("list", categoryTree(catalog.optJSONArray("categories")));
        if (name.equals("goods_list")) return goodsList(req);
        if (name.equals("likemodel")) return likemodel(req);
        if (name.equals("model")) return model(req);
        if (name.equals("checkfav")) return checkfav(me, req);
        if (name.equals("add_favorites")) return addFavorite(me, req);
        if (name.equals("del_favorites")) return delFavorites(me, req);
        return listFavorites(me); // list_favorites
    }

    private static boolean isKnown(String name) {
        return ACCOUNT_CALLS.contains(name) || Arrays.asList("login", "reg", "getcodes", "findpw",
                "findsetpw", "about", "contact", "goods_type", "goods_list", "likemodel", "model").contains(name);
    }

    // accounts

    private Account addAccount(String username, String password, String nickname, String company,
                               String area, String phone, String email) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.username = username;
        a.password = password;
        a.nickname = nickname;
        a.company = company;
        a.area = area;
        a.phone = phone;
        a.email = email;
        accounts.put(a.id, a);
        return a;
    }

    private Account byUsername(String username) {
        for (Account a : accounts.values()) if (a.username.equals(username)) return a;
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private JSONObject login(JSONObject req) throws Exception {
        String username = str(req, "username").trim(), password = str(req, "password");
        if (username.length() == 0 || password.length() == 0) return fail("username or password is empty");
        Account a = byUsername(username);
        if (a == null || !a.password.equals(password)) return fail("username or password is wrong");
        String ukey = randomHex();
        sessions.put(ukey, a.id);
        return ok().put("id", a.id).put("ukey", ukey);
    }

    private JSONObject reg(JSONObject req) throws Exception {
        String username = str(req, "username").trim(), email = str(req, "email").trim();
        String password = str(req, "password"), qrpassword = str(req, "qrpassword");
        if (username.length() == 0) return fail("username is empty");
        if (email.length() == 0) return fail("email is empty");
        if (password.length() == 0) return fail("password is empty");
        if (!password.equals(qrpassword)) return fail("the two passwords are different");
        if (byUsername(username) != null) return fail("username is already registered");
        if (byEmail(email) != null) return fail("email is already registered");
        Account a = addAccount(username, password, str(req, "nickname").trim(), str(req, "company").trim(),
                str(req, "area").trim(), str(req, "phone").trim(), email);
        System.out.println("[ApiServer] registered account " + a.id + " " + a.username);
        return ok().put("enmsg", "register success");
    }

    private JSONObject member(Account a) throws Exception {
        return ok().put("username", a.username).put("nickname", a.nickname).put("company", a.company)
                .put("area", a.area).put("phone", a.phone).put("email", a.email);
    }

    private JSONObject updateinfo(Account a, JSONObject req) throws Exception {
        String nickname = str(req, "nickname").trim(), company = str(req, "company").trim();
        String area = str(req, "area").trim(), phone = str(req, "phone").trim();
        if (nickname.length() == 0) return fail("contact is empty");
        if (company.length() == 0) return fail("company is empty");
        if (phone.length() == 0) return fail("phone is empty");
        a.nickname = nickname;
        a.company = company;
        a.area = area;
        a.phone = phone;
        return ok();
    }

    private JSONObject changepw(Account a, JSONObject req) throws Exception {
        String old = str(req, "password"), np = str(req, "newpassword"), qr = str(req, "qrpassword");
        if (!a.password.equals(old)) return fail("old password is wrong");
        if (np.length() == 0) return fail("new password is empty");
        if (!np.equals(qr)) return fail("the two new passwords are different");
        a.password = np;
        return ok();
    }

    private JSONObject findpw(JSONObject req) throws Exception {
        String email = str(req, "email").trim();
        if (email.length() == 0) return fail("email is empty");
        Account a = byEmail(email);
        if (a == null) return fail("email is not registered");
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(a.email.toLowerCase(), code);
        System.out.println("mail to " + a.email + ": code " + code);
        return ok();
    }

    private JSONObject findsetpw(JSONObject req) throws Exception {
        String email = str(req, "email").trim(), vcode = str(req, "vcode").trim(), np = str(req, "newpassword");
        Account a = email.length() == 0 ? null : byEmail(email);
        if (a == null) return fail("email is not registered");
        String code = resetCodes.get(a.email.toLowerCase());
        if (code == null || !code.equals(vcode)) return fail("verification code is wrong");
        if (np.length() == 0) return fail("new password is empty");
        a.password = np;
        resetCodes.remove(a.email.toLowerCase());
        return ok();
    }

    private JSONObject feedback(Account a, JSONObject req) throws Exception {
        String content = str(req, "content").trim();
        if (content.length() == 0) return fail("content is empty");
        a.feedback.add(content);
        System.out.println("[ApiServer] feedback #" + a.feedback.size() + " from " + a.username + ": " + content);
        return ok();
    }

    // catalogue

    private String fileUrl(String name) {
        if (name == null || name.length() == 0) return "";
        if (name.startsWith("http://") || name.startsWith("https://")) return name;
        return url() + "/files/" + name;
    }

    private JSONObject about() throws Exception {
        JSONObject a = catalog.optJSONObject("about");
        if (a == null) return fail("no about page");
        return ok().put("title", str(a, "title")).put("content", str(a, "content")).put("image", fileUrl(str(a, "image")));
    }

    private JSONObject gx() throws Exception {
        JSONArray news = catalog.optJSONArray("news"), list = new JSONArray();
        for (int i = 0; news != null && i < news.length(); i++) {
            JSONObject n = news.getJSONObject(i);
            list.put(new JSONObject().put("id", n.optInt("id")).put("title", str(n, "title"))
                    .put("content", str(n, "content")).put("image", fileUrl(str(n, "image")))
                    .put("addtime", n.optLong("addtime")));
        }
        return ok().put("list", list);
    }

    private void indexCategories(JSONArray cats) throws Exception {
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            categories.put(c.optInt("id"), c);
            indexCategories(c.optJSONArray("son"));
        }
    }

    private JSONArray categoryTree(JSONArray cats) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            JSONObject o = new JSONObject().put("id", c.optInt("id")).put("class_name_cn", str(c, "class_name_cn"))
                    .put("image", fileUrl(str(c, "image")));
            JSONArray son = c.optJSONArray("son");
            if (son != null && son.length() > 0) o.put("son", categoryTree(son));
            out.put(o);
        }
        return out;
    }

    /** The category's id and the ids of all categories below it. */
    private void collectCategoryIds(JSONObject c, Set<Integer> into) throws Exception {
        into.add(c.optInt("id"));
        JSONArray son = c.optJSONArray("son");
        for (int i = 0; son != null && i < son.length(); i++) collectCategoryIds(son.getJSONObject(i), into);
    }

    private JSONObject goodsItem(JSONObject g) throws Exception {
        return new JSONObject().put("id", g.optInt("id")).put("title", str(g, "title"))
                .put("image", fileUrl(str(g, "image"))).put("file_path", fileUrl(str(g, "file")));
    }

    private JSONObject goodsList(JSONObject req) throws Exception {
        JSONObject cat = categories.get(intOf(req.opt("type_id")));
        if (cat == null) return fail("unknown category");
        Set<Integer> ids = new HashSet<Integer>();
        collectCategoryIds(cat, ids);
        JSONArray list = new JSONArray();
        for (JSONObject g : goods.values()) if (ids.contains(g.optInt("type_id"))) list.put(goodsItem(g));
        return ok().put("list", list);
    }

    private static boolean contains(String text, String keyword) {
        return text.toLowerCase().contains(keyword.toLowerCase());
    }

    private JSONObject likemodel(JSONObject req) throws Exception {
        int type = intOf(req.opt("type"));
        String kw = str(req, "keyword").trim();
        if (type < 1 || type > 3) return fail("unknown search type");
        if (kw.length() == 0) return fail("keyword is empty");
        JSONArray list = new JSONArray();
        if (type == 1) {
            for (JSONObject g : goods.values()) if (contains(str(g, "title"), kw)) list.put(goodsItem(g));
        } else {
            Set<String> found = new LinkedHashSet<String>();
            for (JSONObject g : goods.values()) {
                JSONArray parts = g.optJSONArray("parts");
                for (int i = 0; parts != null && i < parts.length(); i++) {
                    String pn = str(parts.getJSONObject(i), type == 2 ? "part" : "other");
                    if (pn.length() > 0 && contains(pn, kw)) found.add(pn);
                }
            }
            for (String pn : found) list.put(new JSONObject().put("title", pn));
        }
        return ok().put("list", list);
    }

    /**
     * type 1: the goods whose title equals the keyword (ignoring case), else the first whose title
     * contains it; types 2/3: likewise the part whose own/other P/N equals, else first contains.
     */
    private JSONObject model(JSONObject req) throws Exception {
        int type = intOf(req.opt("type"));
        String kw = str(req, "keyword").trim();
        if (type < 1 || type > 3) return fail("unknown search type");
        if (kw.length() == 0) return fail("keyword is empty");
        JSONObject bestGoods = null, bestPart = null;
        boolean exact = false;
        for (JSONObject g : goods.values()) {
            if (type == 1) {
                String t = str(g, "title");
                if (t.equalsIgnoreCase(kw)) { bestGoods = g; exact = true; break; }
                if (bestGoods == null && contains(t, kw)) bestGoods = g;
                continue;
            }
            JSONArray parts = g.optJSONArray("parts");
            for (int i = 0; !exact && parts != null && i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                String pn = str(p, type == 2 ? "part" : "other");
                if (pn.equalsIgnoreCase(kw)) { bestGoods = g; bestPart = p; exact = true; }
                else if (bestPart == null && pn.length() > 0 && contains(pn, kw)) { bestGoods = g; bestPart = p; }
            }
            if (exact) break;
        }
        if (bestGoods == null) return fail("no product matches " + kw);
        JSONObject res = ok().put("id", bestGoods.optInt("id")).put("title", str(bestGoods, "title"))
                .put("file_path", fileUrl(str(bestGoods, "file"))).put("image", fileUrl(str(bestGoods, "image")));
        if (type == 1) {
            JSONArray parts = bestGoods.optJSONArray("parts"), list = new JSONArray();
            for (int i = 0; parts != null && i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                list.put(new JSONObject().put("part", str(p, "part")).put("content", str(p, "content")));
            }
            return res.put("list", list);
        }
        return res.put("part", str(bestPart, "part")).put("other", str(bestPart, "other"))
                .put("content", str(bestPart, "content"));
    }

    // favourites (favorites_id = goods id)

    private JSONObject checkfav(Account a, JSONObject req) throws Exception {
        int gid = intOf(req.opt("goods_id"));
        if (!goods.containsKey(gid)) return fail("goods not found");
        boolean fav = a.favourites.contains(gid);
        return new JSONObject().put("status", fav ? 4 : 1).put("favorites_id", fav ? gid : 0);
    }

    private JSONObject addFavorite(Account a, JSONObject req) throws Exception {
        int gid = intOf(req.opt("goods_id"));
        if (!goods.containsKey(gid)) return fail("goods not found");
        a.favourites.add(gid);
        return ok().put("favorites_id", gid);
    }

    private JSONObject delFavorites(Account a, JSONObject req) throws Exception {
        Object raw = req.opt("favorites_id");
        List<Integer> ids = new ArrayList<Integer>();
        if (raw instanceof Number) ids.add(((Number) raw).intValue());
        else if (raw != null && raw != JSONObject.NULL) {
            for (String s : raw.toString().split(",")) {
                int id = intOf(s);
                if (id > 0) ids.add(id);
            }
        }
        if (ids.isEmpty()) return fail("favorites_id is empty");
        int removed = 0;
        for (Integer id : ids) if (a.favourites.remove(id)) removed++;
        if (removed == 0) return fail("not in favourites");
        return ok();
    }

    private JSONObject listFavorites(Account a) throws Exception {
        JSONArray list = new JSONArray();
        for (Integer gid : a.favourites) if (goods.containsKey(gid)) list.put(goodsItem(goods.get(gid)));
        return ok().put("list", list);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject fail(String enmsg) throws Exception {
        return new JSONObject().put("status", 0).put("enmsg", enmsg);
    }

    private static JSONArray copy(JSONArray a) throws Exception {
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    /** The value as a string; "" when missing or JSON null. */
    private static String str(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString();
    }

    /** A number or a numeric string as int; 0 otherwise. */
    private static int intOf(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return (int) Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
