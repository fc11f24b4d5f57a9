/*
 * Stand-in for the SDK's backend, a game's sign-in and billing server, which is not rebuilt. It
 * serves HTTP on loopback only, at a free port, speaks the same encrypted protocol as ApiClient
 * (through the SDK's own CryptoUtil) and answers from what it is sent and from backend.json beside
 * it: the SDK config, the float menu and the update versions. Accounts, sessions, reported events,
 * feedback replies and uploads live in memory. No purchase can be verified here: unpaid.
 * Run alone with: mvn -q compile exec:java (see README); tests start it in-process.
 */
package com.dg.sdk.backend;

import com.dg.sdk.util.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final File DATA_FILE = new File("stubs/com/dg/sdk/backend/backend.json");

    /** Each report that reached /sdk/stats.api, with its action and values. */
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each upload's form fields, with the stored file's size under "fileSize". */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final JSONObject data;
    private final ServerSocket socket;
    private final String base;
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, String> lastFeedbackReply = new HashMap<>();
    private int nextUid = 20001;
    private int nextGuest = 1;

    private static class Account {
        String uid, name, password, token, fbId;
        boolean emailBound;
    }

    public BackendServer(File dataFile) throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort();
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace("{base}", base));
            JSONArray accounts = data.optJSONArray("accounts");
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                Account account = new Account();
                account.uid = a.getString("uid");
                account.name = a.getString("userName");
                account.password = a.getString("password");
                accountsByName.put(account.name, account);
            }
        } catch (Exception e) {
            socket.close();
            throw new IOException("cannot read " + dataFile, e);
        }
        Thread acceptor = new Thread(this::acceptLoop, "backend-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static BackendServer start() throws IOException {
        return new BackendServer(DATA_FILE);
    }

    public String url() {
        return base;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Records a support reply to the user's feedback now, as the support desk would. */
    public synchronized void replyToFeedback(String uid) {
        lastFeedbackReply.put(uid, String.valueOf(System.currentTimeMillis() / 1000));
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start();
        System.out.println("Backend stand-in listening at " + server.url() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client), "backend-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String[] parts = requestLine.split(" ");
            String target = parts[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            respond(c.getOutputStream(), path, query, headers, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private void respond(OutputStream out, String path, String query, Map<String, String> headers, byte[] body) throws Exception {
        if (path.equals("/sdk/service-upload.api")) {
            send(out, 200, "application/json", upload(headers.get("content-type"), body).toString().getBytes(StandardCharsets.UTF_8), null);
        } else if (path.endsWith(".api")) {
            String raw = body.length > 0 ? new String(body, StandardCharsets.UTF_8) : query;
            Map<String, String> wire = parseQuery(raw);
            String flayTms = wire.get("flayTms");
            Map<String, String> params = parseQuery(CryptoUtil.decrypt(CryptoUtil.derive(flayTms, false), CryptoUtil.derive(flayTms, true), wire.get("data")));
            JSONObject answer = handle(path, params);
            String cookie = answer.has("cookie") ? "session=" + answer.remove("cookie") + "; Path=/" : null;
            String tms = String.valueOf(System.currentTimeMillis() / 1000);
            String encrypted = CryptoUtil.encrypt(CryptoUtil.derive(tms, false), CryptoUtil.derive(tms, true), answer.toString());
            JSONObject wrapped = new JSONObject().put("data", encrypted).put("flayTms", tms);
            send(out, 200, "application/json", wrapped.toString().getBytes(StandardCharsets.UTF_8), cookie);
        } else if (path.endsWith(".html")) {
            send(out, 200, "text/html; charset=utf-8", page(path, parseQuery(query)).getBytes(StandardCharsets.UTF_8), null);
        } else if (path.startsWith("/icons/")) {
            send(out, 200, "image/png", icon(path.contains("feedback") ? new Color(0x2E7D32) : new Color(0x1877F2)), null);
        } else if (path.equals("/plugin/pay-plugin.apk")) {
            byte[] apk = new byte[64 * 1024];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) i;
            }
            send(out, 200, "application/vnd.android.package-archive", apk, null);
        } else {
            send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body, String cookie) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n");
        head.append("content-type: ").append(type).append("\r\ncontent-length: ").append(body.length).append("\r\nconnection: close\r\n");
        if (cookie != null) {
            head.append("set-cookie: ").append(cookie).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    public static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private synchronized JSONObject handle(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/sdk/service-config.api":
                return ok("config", data.getJSONObject("config"));
            case "/sdk/service-init.api":
                return ok("menu", data.getJSONObject("menu"));
            case "/sdk/stats.api":
                events.add(p);
                return ok("recorded", null);
            case "/sdk/service-customerLastTime.api":
                return ok("last reply", new JSONObject().put("lastTms", lastFeedbackReply.getOrDefault(p.get("uid"), "0")));
            case "/sdk/service-updates.api":
                return updates(p.get("gameVr"));
            case "/sftlos/socket-getName.api":
                while (accountsByName.containsKey("player" + nextGuest)) {
                    nextGuest++;
                }
                return new JSONObject().put("code", "1").put("message", "name proposed").put("data", "player" + nextGuest);
            case "/sdk/sign-registerApi.api": {
                String name = p.get("userName");
                if (name == null || name.isEmpty() || p.get("password") == null || p.get("password").isEmpty()) {
                    return fail("An account name and a password are required");
                }
                if (accountsByName.containsKey(name)) {
                    return fail("The account name " + name + " is already taken");
                }
                Account account = newAccount(name);
                account.password = p.get("password");
                return login(account, "Registered");
            }
            case "/sdk/sign-inApi.api": {
                Account account = accountsByName.get(p.get("userName"));
                if (account == null || account.password == null || !account.password.equals(p.get("password"))) {
                    return fail("Wrong account name or password");
                }
                return login(account, "Logged in");
            }
            case "/sdk/sign-token.api": {
                Account account = byUid(p.get("uid"));
                if (account == null || account.token == null || !account.token.equals(p.get("token"))) {
                    return fail("Your session has ended, please log in again");
                }
                return ok("Welcome back", null);
            }
            case "/sdk/sign-FBLoginApi.api": {
                if (p.get("userId") == null || p.get("token") == null || p.get("token").isEmpty()) {
                    return fail("Facebook sign-in failed");
                }
                Account account = byFacebookId(p.get("userId"));
                if (account == null) {
                    account = newAccount("fb_" + p.get("userId"));
                    account.fbId = p.get("userId");
                }
                return login(account, "Logged in with Facebook");
            }
            case "/sdk/sign-FBLoginBindApi.api": {
                Account account = byUid(p.get("uid"));
                Account owner = byFacebookId(p.get("userId"));
                if (account == null || p.get("userId") == null) {
                    return fail("No account to bind");
                }
                if (owner != null && owner != account) {
                    return fail("This Facebook account is bound to another account");
                }
                account.fbId = p.get("userId");
                return login(account, "Facebook account bound");
            }
            case "/sdk/sign-adminLoginApi.api": {
                Account target = byUid(p.get("userId"));
                if (!data.getJSONObject("config").getJSONArray("testUsers").toString().contains("\"" + p.get("uid") + "\"")) {
                    return fail("Only test users may log in as another user");
                }
                if (target == null) {
                    return fail("No user " + p.get("userId"));
                }
                return login(target, "Logged in as " + target.name);
            }
            case "/sdk/sign-forgetSendEmailApi.api": {
                String email = p.get("email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return fail("The email address is not valid");
                }
                return ok("A reset mail was sent to " + email, null);
            }
            case "/sftlos/enter/go.api": {
                Account account = byUid(p.get("uid"));
                if (account != null && account.token != null && account.token.equals(p.get("token"))) {
                    account.token = null;
                }
                return ok("Logged out", null);
            }
            case "/pay/receipt-googleWalletNewApi.api":
                return new JSONObject().put("status", false)
                        .put("data", new JSONObject().put("message", "The purchase could not be verified").put("topupId", p.getOrDefault("purchaseToken", "")));
            default:
                return fail("Unknown request " + path);
        }
    }

    private Account newAccount(String name) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.name = name;
        accountsByName.put(name, account);
        return account;
    }

    private Account byUid(String uid) {
        for (Account account : accountsByName.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private Account byFacebookId(String fbId) {
        for (Account account : accountsByName.values()) {
            if (fbId != null && fbId.equals(account.fbId)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject login(Account account, String message) throws Exception {
        account.token = Long.toHexString(Double.doubleToLongBits(Math.random())) + account.uid;
        JSONObject user = new JSONObject().put("uid", account.uid).put("username", account.name).put("token", account.token)
                .put("cookie", account.uid + "|" + account.name + "|" + (account.emailBound ? "1" : "0") + "|" + account.token);
        return ok(message, user).put("cookie", account.token);
    }

    private JSONObject updates(String gameVr) throws Exception {
        JSONObject updates = data.getJSONObject("updates");
        String force = "0";
        if (compareVersions(gameVr, updates.getString("minimumVersion")) < 0) {
            force = "2";
        } else if (compareVersions(gameVr, updates.getString("latestVersion")) < 0) {
            force = "1";
        }
        return ok("update checked", new JSONObject().put("version", updates.getString("latestVersion"))
                .put("download", updates.getString("download")).put("force", force).put("text", updates.getJSONObject("text")));
    }

    /** Compares dotted versions part by part; a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = number(x, i) - number(y, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject ok(String message, Object payload) throws Exception {
        JSONObject answer = new JSONObject().put("code", "1").put("message", message);
        return payload == null ? answer : answer.put("data", payload);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("code", "0").put("message", message);
    }

    private synchronized JSONObject upload(String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename=\"")) {
                fields.put("fileSize", String.valueOf(value.length()));
                fields.put("fileField", name);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (!fields.containsKey("fileSize")) {
            return new JSONObject().put("status", false).put("code", "0").put("message", "No file in the upload").put("data", "");
        }
        uploads.add(fields);
        return new JSONObject().put("status", true).put("code", "1").put("message", "Uploaded")
                .put("data", base + "/uploads/" + uploads.size() + ".png");
    }

    private static byte[] icon(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private String page(String path, Map<String, String> query) {
        if (path.equals("/sdk/pay.html")) {
            String product = escape(query.getOrDefault("productId", ""));
            String order = "order-" + System.currentTimeMillis();
            return "<html><body><h1>Buy " + product + "</h1>"
                    + "<button onclick=\"GBSDK.onChargeRequest('" + order + "','" + product + "','0.99','USD','0.99','" + product + "')\">Request</button>"
                    + "<button onclick=\"GBSDK.GoogleWallet('" + product + "','" + order + "','location.reload()')\">Google Play</button>"
                    + "<button onclick=\"GBSDK.onPaySuccessIssueFail('" + order + "',1)\">Paid</button>"
                    + "<button onclick=\"GBSDK.closeWindow()\">Close</button></body></html>";
        }
        String title = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
        return "<html><body><h1>" + escape(title) + "</h1>"
                + "<button onclick=\"GBSDK.uploadImage('" + escape(title) + "',function(r){})\">Upload</button>"
                + "<button onclick=\"GBSDK.afterLogout()\">Switch account</button></body></html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
