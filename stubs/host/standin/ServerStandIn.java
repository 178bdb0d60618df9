/*
 * Stand-in for the maker's server, https://api.ventora.example/api/v1/, which can't be had here.
 * It serves HTTPS on this machine's port 443; the tests and the start command map the host name
 * to 127.0.0.1 (jdk.net.hosts.file) and trust its certificate (stubs/server-certificate.sh).
 *
 *   POST users                               sign-up form (JSON): 201 {"id"}, 409 email taken
 *   POST login                               {"email","password"}: 200 {"id"}, 401 refused
 *   POST password_reset                      {"email"}: 200 known, 404 unknown
 *   GET  users/{id}                          200 the account, 401 unknown id
 *   POST metadata                            a breather's naming form (JSON, with userId): 201, 401
 *   POST users/{id}/breathers/{address}/logs a saved log file: 200 {"lastIndex"}, 401
 *
 * A log file is a 4-byte big-endian packet count and the packets, 32 bytes each, each starting
 * with its index (little-endian int); the packets are kept by index, so a packet sent twice is
 * held once. What it holds lives until the test ends, across stop() and start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
    private static final String PREFIX = "/api/v1/";
    private static final int PACKET_SIZE = 32;

    /** Accounts by id; each is the sign-up form with its "id". */
    public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** Naming forms by breather address. */
    public final Map<String, JSONObject> metadata = new ConcurrentHashMap<>();
    /** Log packets by breather address (without colons), then by index. */
    public final Map<String, TreeMap<Integer, byte[]>> logs = new ConcurrentHashMap<>();
    /** How many password resets were sent, by email. */
    public final Map<String, Integer> resets = new ConcurrentHashMap<>();

    private HttpsServer server;

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Creates an account as sign-up does and returns its id. */
    public String addAccount(String email, String password) {
        JSONObject form = new JSONObject();
        try {
            form.put("email", email);
            form.put("password", password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return create(form);
    }

    private synchronized String create(JSONObject form) {
        String id = "user" + (accounts.size() + 1);
        try {
            form.put("id", id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        accounts.put(id, form);
        return id;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject account : accounts.values()) {
            if (email.equalsIgnoreCase(account.optString("email")))
                return account;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/", -1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post && path.length == 1 && path[0].equals("users"))
                signup(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            else if (post && path.length == 1 && path[0].equals("login"))
                login(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            else if (post && path.length == 1 && path[0].equals("password_reset"))
                reset(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("email"));
            else if (!post && path.length == 2 && path[0].equals("users") && !path[1].isEmpty())
                answer(exchange, accounts.containsKey(path[1]) ? 200 : 401, accounts.get(path[1]));
            else if (post && path.length == 1 && path[0].equals("metadata"))
                metadata(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            else if (post && path.length == 5 && path[0].equals("users") && path[2].equals("breathers") && path[4].equals("logs"))
                upload(exchange, path[1], path[3], body);
            else
                answer(exchange, 404, null);
        } catch (Exception e) {
            answer(exchange, 400, null);
        }
    }

    private void signup(HttpExchange exchange, JSONObject form) throws Exception {
        if (form.optString("email").isEmpty() || form.optString("password").isEmpty()) {
            answer(exchange, 400, null);
        } else if (byEmail(form.getString("email")) != null) {
            answer(exchange, 409, null);
        } else {
            answer(exchange, 201, new JSONObject().put("id", create(form)));
        }
    }

    private void login(HttpExchange exchange, JSONObject form) throws Exception {
        JSONObject account = byEmail(form.optString("email"));
        if (account == null || !account.getString("password").equals(form.optString("password")))
            answer(exchange, 401, null);
        else
            answer(exchange, 200, new JSONObject().put("id", account.getString("id")));
    }

    private void reset(HttpExchange exchange, String email) throws IOException {
        if (byEmail(email) == null) {
            answer(exchange, 404, null);
        } else {
            resets.merge(email, 1, Integer::sum);
            answer(exchange, 200, null);
        }
    }

    private void metadata(HttpExchange exchange, JSONObject form) throws Exception {
        if (!accounts.containsKey(form.optString("userId"))) {
            answer(exchange, 401, null);
        } else {
            metadata.put(form.getString("address"), form);
            answer(exchange, 201, null);
        }
    }

    private void upload(HttpExchange exchange, String userId, String address, byte[] file) throws Exception {
        if (!accounts.containsKey(userId)) {
            answer(exchange, 401, null);
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(file);
        int count = Math.min(buffer.getInt(), (file.length - 4) / PACKET_SIZE);
        TreeMap<Integer, byte[]> packets = logs.computeIfAbsent(address, a -> new TreeMap<>());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            byte[] packet = new byte[PACKET_SIZE];
            buffer.get(4 + i * PACKET_SIZE, packet);
            packets.put(ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(), packet);
        }
        answer(exchange, 200, new JSONObject().put("lastIndex", packets.isEmpty() ? 0 : packets.lastKey()));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
