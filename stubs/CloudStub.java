// Stand-in for the app's cloud back end (not the real service). Sign-in is a plain stand-in:
// a sign-up code is "mailed" by printing it and keeping it in MAILED, sign-up takes that code,
// sign-in checks the password, and a token names the user. The per-user data is real: the todos
// rows (select= columns, client_uid=eq. filter, upsert on client_uid, deleted flag) and one row
// {payload, updated_at} per user for each blob table (vault, ledger, schedule, settings, usage).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStub {

    /** The last code mailed to each address. */
    public static final Map<String, String> MAILED = new ConcurrentHashMap<>();

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();   // verificationId → {email, code}
    private final Map<String, String> tokens = new ConcurrentHashMap<>();    // token → email
    private final Map<String, JSONObject> rows = new ConcurrentHashMap<>();  // email/table/key → row
    private final Random rnd = new Random();

    private CloudStub() {}

    /** Starts a fresh back end; returns its base URL. */
    public static String start() throws IOException {
        CloudStub s = new CloudStub();
        return Http.start(s::handle);
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/auth/")) {
            JSONObject in = new JSONObject(Http.body(ex));
            String email = in.optString("email"), pwd = in.optString("password");
            switch (path) {
                case "/auth/code": {
                    if (!email.contains("@")) { fail(ex, 400, "邮箱格式不对"); return; }
                    String vid = UUID.randomUUID().toString();
                    String code = String.format("%06d", rnd.nextInt(1_000_000));
                    codes.put(vid, new String[]{email, code});
                    MAILED.put(email, code);
                    System.out.println("[cloud stand-in] code for " + email + ": " + code);
                    Http.send(ex, 200, new JSONObject().put("verificationId", vid)
                            .put("existing", passwords.containsKey(email)).toString());
                    return;
                }
                case "/auth/signup": {
                    String[] c = codes.get(in.optString("verificationId"));
                    if (c == null || !c[0].equals(email) || !c[1].equals(in.optString("code"))) {
                        fail(ex, 400, "验证码不对或已过期");
                        return;
                    }
                    if (passwords.containsKey(email)) { fail(ex, 400, "这个邮箱已经注册过，直接用密码登录"); return; }
                    codes.remove(in.optString("verificationId"));
                    passwords.put(email, pwd);
                    break;
                }
                case "/auth/signin":
                    if (!pwd.equals(passwords.get(email))) { fail(ex, 400, "邮箱或密码不对"); return; }
                    break;
                default:
                    fail(ex, 404, "没有这个接口");
                    return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, email);
            Http.send(ex, 200, new JSONObject().put("token", token).toString());
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
        if (user == null) { fail(ex, 401, "登录已失效，请重新登录"); return; }
        String table = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = Http.query(ex);
        String prefix = user + "/" + table + "/";
        if ("POST".equals(ex.getRequestMethod())) {
            JSONObject in = new JSONObject(Http.body(ex));
            // todos upsert on client_uid, merging the given columns; a blob table holds one row a user
            String key = prefix + ("todos".equals(table) ? in.getString("client_uid") : "");
            JSONObject row = rows.getOrDefault(key, new JSONObject());
            for (String k : (Iterable<String>) in::keys) row.put(k, in.get(k));
            rows.put(key, row);
            Http.send(ex, 201, "[]");
            return;
        }
        String uid = q.get("client_uid");
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : rows.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (uid != null && !uid.equals("eq." + e.getValue().optString("client_uid"))) continue;
            JSONObject row = e.getValue();
            if (q.containsKey("select")) {
                JSONObject p = new JSONObject();
                for (String col : q.get("select").split(",")) if (row.has(col)) p.put(col, row.get(col));
                row = p;
            }
            out.put(row);
        }
        Http.send(ex, 200, out.toString());
    }

    private static void fail(HttpExchange ex, int code, String message) throws Exception {
        Http.send(ex, code, new JSONObject().put("message", message).toString());
    }
}
