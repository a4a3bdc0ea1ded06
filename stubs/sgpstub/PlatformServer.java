// Stand-in for the platform's servers (device user, game server, payment server) and for Google's
// OAuth2 tokeninfo endpoint, for tests and local runs on this machine only. It is not the real
// service: it keeps what it is sent in memory and answers from it. Plain JDK (com.sun.net.httpserver).
//   http://127.0.0.1:18080/deviceuser/  get, set, delete        (JSON body)
//   http://127.0.0.1:18080/gs/          account link (form); api/ create/, get/, link/,
//                                       device_token_regist/ (form); top/, mypage/ pages; img/[dir/]*.png
//   http://127.0.0.1:18080/payment/     put, get (history), products, balance   (JSON body)
//   https://127.0.0.1:443/oauth2/v1/tokeninfo   (www.googleapis.com mapped here by the test JVM)
//   http://127.0.0.1:18080/sgpstub/     controls for tests (the static methods below use it)
package sgpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    public static final int PORT = 18080;
    public static final int HTTPS_PORT = 443;
    private static final String PASSWORD = "changeit";
    private static final int HISTORY_PAGE = 10;

    private static boolean started = false;

    private PlatformServer() {
    }

    public static void main(String[] args) {
        start();
    }

    // ---------------------------------------------------------------- start

    /**
     * Starts both servers once per JVM; later calls return at once. Before the HTTPS server starts,
     * it makes target/stub-keystore.jks and target/stub-truststore.jks (the test JVM trusts the
     * latter) when they are missing. When another copy of this class (another class loader) already
     * serves the ports, this copy leaves them to it: the controls below go over HTTP anyway.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            http.createContext("/", PlatformServer::serveHttp);
            http.setExecutor(Executors.newCachedThreadPool(PlatformServer::daemon));
            http.start();
        } catch (BindException e) {
            System.err.println("sgpstub: port " + PORT + " already served: " + e.getMessage());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            File trustStore = trustStoreFile();
            File keyStore = new File(trustStore.getParentFile(), "stub-keystore.jks");
            createKeyStores(keyStore, trustStore);
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, PASSWORD.toCharArray());
            // the default provider: under Robolectric that is Conscrypt, which the JDK's own TLS
            // cannot start beside
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", PlatformServer::serveHttps);
            https.setExecutor(Executors.newCachedThreadPool(PlatformServer::daemon));
            https.start();
        } catch (BindException e) {
            System.err.println("sgpstub: port " + HTTPS_PORT + " not served here: " + e.getMessage());
        } catch (Exception e) {
            throw new IllegalStateException("sgpstub: HTTPS server failed", e);
        }
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "sgpstub");
        t.setDaemon(true);
        return t;
    }

    /** The test JVM names it with javax.net.ssl.trustStore; otherwise target/ of the project. */
    private static File trustStoreFile() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path != null) {
            return new File(path).getAbsoluteFile();
        }
        return new File(new File(System.getProperty("basedir", "."), "target"), "stub-truststore.jks").getAbsoluteFile();
    }

    private static void createKeyStores(File keyStore, File trustStore) throws IOException, InterruptedException {
        if (keyStore.exists() && trustStore.exists()) {
            return;
        }
        keyStore.getParentFile().mkdirs();
        keyStore.delete();
        trustStore.delete();
        File cert = new File(keyStore.getParentFile(), "stub-cert.cer");
        keytool("-genkeypair", "-alias", "sgpstub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=www.googleapis.com", "-ext", "SAN=dns:www.googleapis.com,ip:127.0.0.1",
                "-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "sgpstub", "-storetype", "JKS", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "sgpstub", "-file", cert.getPath(),
                "-storetype", "JKS", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath());
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    // ---------------------------------------------------------------- controls for tests

    /** Forgets every account, device user, token, receipt and setting; the catalogue is the default again. */
    public static void reset() {
        control("reset");
    }

    /** While on, the device user and game server APIs answer 555 (maintenance). */
    public static void setMaintenance(boolean on) {
        control("maintenance", "on", String.valueOf(on));
    }

    /** Requests to the game server whose X-SOL-UA names an older "Build:n" answer 499 (update needed). */
    public static void setMinimumBuild(int build) {
        control("minimumBuild", "build", String.valueOf(build));
    }

    /** Marks an account restricted: its entries carry status "1". */
    public static void setRestricted(String authCode, boolean restricted) {
        control("restrict", "authCode", authCode, "restricted", String.valueOf(restricted));
    }

    /** Issues an OAuth2 access token for a Google account name; tokeninfo accepts only issued tokens. */
    public static String issueToken(String accountName) {
        return control("issueToken", "account", accountName);
    }

    /** The next request to this path (e.g. "/gs/api/create/") answers this status, once. */
    public static void failNext(String path, int status) {
        control("failNext", "path", path, "status", String.valueOf(status));
    }

    /** Adds or replaces a product of the payment server's catalogue. */
    public static void putProduct(String sku, String title, String description, String displayPrice,
            int price, int coin, int status, boolean free) {
        control("putProduct", "sku", sku, "title", title, "description", description,
                "display_price", displayPrice, "price", String.valueOf(price), "coin", String.valueOf(coin),
                "status", String.valueOf(status), "is_free", String.valueOf(free));
    }

    /** The account as JSON (ids, restricted, registrationId, balance, orders), or null. */
    public static String account(String authCode) {
        return control("account", "authCode", authCode);
    }

    /** The device user record as JSON, or null. */
    public static String deviceUser(String androidId, String appId) {
        return control("deviceUser", "androidId", androidId, "appId", appId);
    }

    /** The body of the last request to this path, or null. */
    public static String received(String path) {
        return control("received", "path", path);
    }

    private static String control(String command, String... pairs) {
        start();
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/sgpstub/" + command).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- state

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        String termId;
        String authCode;
        String invitationCode;
        String googleId = "";
        String facebookId = "";
        boolean restricted = false;
        String registrationId = "";
        long balance = 0;
        final List<Map<String, Object>> orders = new ArrayList<>();

        /** What the game server answers: ids, and "status" "1" for a restricted user. */
        Map<String, Object> entry() {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("termId", termId);
            e.put("authCode", authCode);
            e.put("googleId", googleId);
            e.put("facebook_id", facebookId);
            e.put("invitationCode", invitationCode);
            e.put("status", restricted ? "1" : "0");
            return e;
        }
    }

    private static final List<Account> accounts = new ArrayList<>();
    private static final Map<String, Map<String, Object>> deviceUsers = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> products = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Integer> faults = new HashMap<>();
    private static final Map<String, String> lastBodies = new HashMap<>();
    private static boolean maintenance = false;
    private static int minimumBuild = 0;

    static {
        clear();
    }

    private static void clear() {
        accounts.clear();
        deviceUsers.clear();
        tokens.clear();
        faults.clear();
        lastBodies.clear();
        maintenance = false;
        minimumBuild = 0;
        products.clear();
        putProduct(form("sku=coin_100&title=100+Coins&description=100+Coins&display_price=%C2%A5120"
                + "&price=120&coin=100&status=0&is_free=false"));
        putProduct(form("sku=coin_550&title=550+Coins&description=550+Coins&display_price=%C2%A5600"
                + "&price=600&coin=550&status=0&is_free=false"));
    }

    private static void putProduct(Map<String, String> p) {
        Map<String, Object> product = new LinkedHashMap<>();
        product.put("sku", p.get("sku"));
        product.put("title", p.get("title"));
        product.put("description", p.get("description"));
        product.put("display_price", p.get("display_price"));
        product.put("price", Long.valueOf(p.get("price")));
        product.put("coin", Long.valueOf(p.get("coin")));
        product.put("status", Long.valueOf(p.get("status")));
        product.put("is_free", Boolean.valueOf(p.get("is_free")));
        products.put(p.get("sku"), product);
    }

    private static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    private static Account find(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (Account a : accounts) {
            String v = field.equals("authCode") ? a.authCode : field.equals("googleId") ? a.googleId : a.facebookId;
            if (value.equals(v)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply entry(int status, Object entry) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("entry", entry);
        return json(status, m);
    }

    private static Reply status(int status) {
        return json(status, new LinkedHashMap<>());
    }

    private static Reply text(int status, String type, String text) {
        return new Reply(status, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A JSON object body, or null when the body is not one. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> jsonObject(String body) {
        try {
            Object value = Json.parse(body);
            return value instanceof Map ? (Map<String, Object>) value : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String str(Map<String, ?> map, String key) {
        Object v = map == null ? null : map.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static void serveHttp(HttpExchange ex) throws IOException {
        serve(ex, false);
    }

    private static void serveHttps(HttpExchange ex) throws IOException {
        serve(ex, true);
    }

    private static void serve(HttpExchange ex, boolean secure) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String agent = ex.getRequestHeaders().getFirst("X-SOL-UA");
            synchronized (LOCK) {
                reply = secure ? googleApis(path, ex.getRequestURI().getRawQuery(), body)
                        : platform(path, body, agent);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = status(500);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply platform(String path, String body, String agent) {
        if (path.startsWith("/sgpstub/")) {
            return controlRequest(path.substring("/sgpstub/".length()), form(body));
        }
        lastBodies.put(path, body);
        Integer fault = faults.remove(path);
        if (fault != null) {
            return status(fault);
        }
        if (path.startsWith("/deviceuser/")) {
            return deviceUserApi(path.substring("/deviceuser/".length()), body);
        }
        if (path.startsWith("/gs/")) {
            return gameServer(path.substring("/gs/".length()), body, agent);
        }
        if (path.startsWith("/payment/")) {
            return payment(path.substring("/payment/".length()), body);
        }
        return text(404, "text/plain", "not found");
    }

    private static Reply controlRequest(String command, Map<String, String> p) {
        switch (command) {
            case "reset":
                clear();
                return text(200, "text/plain", "");
            case "maintenance":
                maintenance = Boolean.parseBoolean(p.get("on"));
                return text(200, "text/plain", "");
            case "minimumBuild":
                minimumBuild = Integer.parseInt(p.get("build"));
                return text(200, "text/plain", "");
            case "restrict": {
                Account a = find("authCode", p.get("authCode"));
                if (a == null) {
                    return status(404);
                }
                a.restricted = Boolean.parseBoolean(p.get("restricted"));
                return text(200, "text/plain", "");
            }
            case "issueToken": {
                String token = "ya29." + randomHex(40);
                tokens.put(token, p.get("account"));
                return text(200, "text/plain", token);
            }
            case "failNext":
                faults.put(p.get("path"), Integer.valueOf(p.get("status")));
                return text(200, "text/plain", "");
            case "putProduct":
                putProduct(p);
                return text(200, "text/plain", "");
            case "account": {
                Account a = find("authCode", p.get("authCode"));
                if (a == null) {
                    return status(404);
                }
                Map<String, Object> m = a.entry();
                m.put("restricted", a.restricted);
                m.put("registrationId", a.registrationId);
                m.put("balance", a.balance);
                m.put("orders", a.orders);
                return json(200, m);
            }
            case "deviceUser": {
                Map<String, Object> record = deviceUsers.get(p.get("androidId") + "\t" + p.get("appId"));
                return record == null ? status(404) : json(200, record);
            }
            case "received": {
                String body = lastBodies.get(p.get("path"));
                return body == null ? status(404) : text(200, "text/plain", body);
            }
            default:
                return status(404);
        }
    }

    // ---------------------------------------------------------------- device user

    private static final String[] DEVICE_USER_FIELDS = {"androidId", "appId", "termId", "authCode", "googleId", "facebookId"};

    private static Reply deviceUserApi(String op, String body) {
        if (maintenance) {
            return status(555);
        }
        Map<String, Object> req = jsonObject(body);
        String androidId = str(req, "androidId");
        if (androidId.isEmpty()) {
            return status(400);
        }
        String key = androidId + "\t" + str(req, "appId");
        switch (op) {
            case "get": {
                Map<String, Object> record = deviceUsers.get(key);
                if (record == null) {
                    // not registered yet: the device as asked, without ids
                    record = new LinkedHashMap<>();
                    record.put("androidId", androidId);
                    record.put("appId", str(req, "appId"));
                }
                return entry(200, record);
            }
            case "set": {
                Map<String, Object> record = new LinkedHashMap<>();
                for (String field : DEVICE_USER_FIELDS) {
                    record.put(field, str(req, field));
                }
                deviceUsers.put(key, record);
                return entry(201, record);
            }
            case "delete":
                // delete names only the device: every app's record of it goes
                return deviceUsers.keySet().removeIf(k -> k.startsWith(androidId + "\t")) ? status(202) : status(404);
            default:
                return status(404);
        }
    }

    // ---------------------------------------------------------------- game server

    private static final Pattern BUILD = Pattern.compile("Build:(\\d+)");
    private static final Pattern IMAGE = Pattern.compile("img/([A-Za-z0-9_-]+/)?[A-Za-z0-9_-]+\\.png");

    private static Reply gameServer(String rest, String body, String agent) {
        if (agent != null) {
            Matcher m = BUILD.matcher(agent);
            if (m.find() && Long.parseLong(m.group(1)) < minimumBuild) {
                return status(499);
            }
        }
        if (rest.isEmpty()) {
            // GS_URL itself: the Google account link of the OAuth screen
            return link(form(body));
        }
        if (rest.startsWith("api/")) {
            if (maintenance) {
                return status(555);
            }
            Map<String, String> p = form(body);
            switch (rest.substring("api/".length())) {
                case "create/":
                    return create(p);
                case "get/":
                    return get(p);
                case "link/":
                    return link(p);
                case "device_token_regist/":
                    return deviceToken(p);
                default:
                    return status(404);
            }
        }
        if (rest.equals("top/") || rest.equals("mypage/")) {
            return text(200, "text/html", page(rest.substring(0, rest.length() - 1)));
        }
        if (IMAGE.matcher(rest).matches()) {
            return png(rest);
        }
        return text(404, "text/html", "<html><head><title>Not Found</title></head><body>Not Found</body></html>");
    }

    private static String page(String page) {
        String other = page.equals("top") ? "mypage" : "top";
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + page + "</title></head><body>"
                + "<h1>" + page + "</h1><p><img src=\"../img/" + page + ".png\" alt=\"" + page + "\"></p>"
                + "<p><a href=\"../" + other + "/\">" + other + "</a></p></body></html>";
    }

    private static Reply png(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xffffff;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? rgb : Color.WHITE.getRGB());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Reply(200, "image/png", bytes.toByteArray());
    }

    /** Issues an account (and a terminal id when the device has none), with the ids sent. */
    private static Reply create(Map<String, String> p) {
        String googleId = str(p, "googleId");
        String facebookId = str(p, "facebookId");
        if (find("googleId", googleId) != null || find("facebookId", facebookId) != null) {
            return status(409);
        }
        Account a = new Account();
        a.termId = str(p, "termId").isEmpty() ? randomHex(32) : p.get("termId");
        a.authCode = randomHex(40);
        a.invitationCode = randomHex(8).toUpperCase();
        a.googleId = googleId;
        a.facebookId = facebookId;
        accounts.add(a);
        return entry(201, a.entry());
    }

    /** Finds the account by the Facebook id, else the Google id, else the auth code. */
    private static Reply get(Map<String, String> p) {
        Account a = !str(p, "facebookId").isEmpty() ? find("facebookId", p.get("facebookId"))
                : !str(p, "googleId").isEmpty() ? find("googleId", p.get("googleId"))
                : find("authCode", p.get("authCode"));
        if (a == null) {
            return status(404);
        }
        if (!str(p, "termId").isEmpty()) {
            a.termId = p.get("termId");
        }
        return entry(200, a.entry());
    }

    /** Joins the Google / Facebook id sent to the account of the auth code. */
    private static Reply link(Map<String, String> p) {
        Account a = find("authCode", p.get("authCode"));
        if (a == null) {
            return status(404);
        }
        String googleId = str(p, "googleId");
        String facebookId = str(p, "facebookId");
        Account g = find("googleId", googleId);
        Account f = find("facebookId", facebookId);
        if ((g != null && g != a) || (f != null && f != a)) {
            return status(409);
        }
        if (!googleId.isEmpty()) {
            a.googleId = googleId;
        }
        if (!facebookId.isEmpty()) {
            a.facebookId = facebookId;
        }
        return entry(200, a.entry());
    }

    private static Reply deviceToken(Map<String, String> p) {
        if (str(p, "registrationId").isEmpty()) {
            return status(400);
        }
        Account a = find("authCode", p.get("authCode"));
        if (a == null) {
            return status(404);
        }
        a.registrationId = p.get("registrationId");
        return status(200);
    }

    // ---------------------------------------------------------------- payment server

    @SuppressWarnings("unchecked")
    private static Reply payment(String op, String body) {
        Map<String, Object> req = jsonObject(body);
        if (req == null) {
            return status(400);
        }
        switch (op) {
            case "products": {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("list", new ArrayList<>(products.values()));
                return entry(200, m);
            }
            case "balance": {
                Account a = find("authCode", str(req, "authCode"));
                if (a == null) {
                    return status(404);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("balance", a.balance);
                return entry(200, m);
            }
            case "get":
                return history(req);
            case "put": {
                Object items = req.get("signatureItems");
                Map<String, Object> signatureItems = items instanceof Map ? (Map<String, Object>) items : null;
                String orderId = str(signatureItems, "orderId");
                Map<String, Object> product = products.get(str(signatureItems, "productId"));
                if (orderId.isEmpty() || product == null || str(req, "signature").isEmpty()) {
                    return status(400);
                }
                Account a = find("authCode", str(req, "authCode"));
                if (a == null) {
                    return status(404);
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("orderId", orderId);
                for (Account any : accounts) {
                    for (Map<String, Object> order : any.orders) {
                        if (orderId.equals(order.get("order_id"))) {
                            // already credited: the same receipt sent again
                            return entry(201, m);
                        }
                    }
                }
                a.balance += (Long) product.get("coin");
                SimpleDateFormat jst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                jst.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("invitation_code", a.invitationCode);
                order.put("order_id", orderId);
                order.put("item_name", product.get("title"));
                order.put("date", jst.format(new Date()));
                a.orders.add(0, order);
                m.put("balance", a.balance);
                return entry(201, m);
            }
            default:
                return status(404);
        }
    }

    /** The orders of the accounts on the terminal, newest first, one page; 404 when none. */
    private static Reply history(Map<String, Object> req) {
        if (!str(req, "key").equals("history")) {
            return status(400);
        }
        String termId = str(req, "termId");
        List<Map<String, Object>> orders = new ArrayList<>();
        for (Account a : accounts) {
            if (a.termId.equals(termId)) {
                orders.addAll(a.orders);
            }
        }
        if (orders.isEmpty()) {
            return status(404);
        }
        orders.sort((x, y) -> String.valueOf(y.get("date")).compareTo(String.valueOf(x.get("date"))));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("count", orders.size());
        m.put("list", orders.subList(0, Math.min(HISTORY_PAGE, orders.size())));
        return entry(200, m);
    }

    // ---------------------------------------------------------------- Google tokeninfo

    private static Reply googleApis(String path, String query, String body) {
        if (!path.equals("/oauth2/v1/tokeninfo")) {
            return text(404, "text/plain", "not found");
        }
        Map<String, String> p = form(query);
        p.putAll(form(body));
        // Only tokens made by issueToken since the last reset are known here, and they never
        // expire; Google's tokeninfo accepts any valid token Google issued and rejects one once it
        // has expired.
        String accountName = tokens.get(str(p, "access_token"));
        if (accountName == null) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", "invalid_token");
            m.put("error_description", "Invalid Value");
            return json(400, m);
        }
        // Every known token gets the same fields here: issued_to and audience are one fixed client
        // id, scope is always the single profile scope, and expires_in is always 3599. Google's
        // tokeninfo instead reports the client the token was issued to, the scopes it was granted
        // and the seconds it has left.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("issued_to", "sgpstub.apps.googleusercontent.com");
        m.put("audience", "sgpstub.apps.googleusercontent.com");
        // user_id here is the account name's String.hashCode masked to a non-negative long, so the
        // same name always gives the same id. Google's endpoint returns the account's own id, not
        // one derived from a name.
        m.put("user_id", String.valueOf(accountName.hashCode() & 0x7fffffffL));
        m.put("scope", "https://www.googleapis.com/auth/userinfo.profile");
        m.put("expires_in", 3599);
        m.put("access_type", "online");
        return json(200, m);
    }
}
