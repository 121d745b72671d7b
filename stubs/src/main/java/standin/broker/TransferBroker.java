// Stand-in (replacement) of the WorldLink transfer broker server: the HTTP API the mod's BROKER storage mode calls.
package standin.broker;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps pending transfers in memory under {@code /api/v1/transfers/{id}}: PUT stores the body with the
 * transfer headers (201, 409 when the id is known), HEAD answers 200 for a pending transfer, GET returns the
 * stored headers and body, POST {@code .../consume} consumes it once. Every request needs
 * {@code Authorization: Bearer <secret>} (else 401). Listens on 127.0.0.1 only; prints one line per request.
 *
 * <p>Start: {@code java -cp stubs.jar standin.broker.TransferBroker PORT SECRET}.</p>
 */
public final class TransferBroker implements AutoCloseable {
    private static final String PREFIX = "/api/v1/transfers/";
    /** The request headers PUT stores and GET gives back. */
    private static final List<String> TRANSFER_HEADERS = List.of(
            "X-WorldLink-Transfer-Id",
            "X-WorldLink-Player-Uuid",
            "X-WorldLink-Player-Name",
            "X-WorldLink-Created-At",
            "X-WorldLink-Storage-Format");

    private record Transfer(Map<String, String> headers, byte[] body) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final byte[] expectedAuthorization;
    private final Map<UUID, Transfer> pending = new HashMap<>();
    private final Set<UUID> consumed = new HashSet<>();

    private TransferBroker(int port, String secret) throws IOException {
        if (secret == null || secret.isBlank()) {
            throw new IllegalArgumentException("The broker secret must not be blank.");
        }
        expectedAuthorization = ("Bearer " + secret.trim()).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a broker on 127.0.0.1:port (0 picks a free port); close() stops it. */
    public static TransferBroker start(int port, String secret) throws IOException {
        return new TransferBroker(port, secret);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: TransferBroker PORT SECRET");
            System.exit(2);
        }
        TransferBroker broker = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Transfer broker listening on http://127.0.0.1:" + broker.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            int status;
            Transfer found = null;
            synchronized (this) {
                status = answer(exchange.getRequestHeaders(), method, path, body);
                if (status == 200 && method.equals("GET")) {
                    found = pending.get(idOf(path));
                }
            }
            System.out.println(method + " " + path + " " + status);
            if (found == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            Headers out = exchange.getResponseHeaders();
            found.headers().forEach(out::set);
            out.set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, found.body().length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(found.body());
            }
        }
    }

    /** Applies the request to the store and returns the status to answer. */
    private int answer(Headers headers, String method, String path, byte[] body) {
        String authorization = headers.getFirst("Authorization");
        if (authorization == null || !MessageDigest.isEqual(
                expectedAuthorization, authorization.trim().getBytes(StandardCharsets.UTF_8))) {
            return 401;
        }
        boolean consume = path.endsWith("/consume");
        UUID id = idOf(consume ? path.substring(0, path.length() - "/consume".length()) : path);
        if (id == null) {
            return 404;
        }
        if (consume) {
            if (!method.equals("POST")) {
                return 405;
            }
            if (pending.remove(id) == null) {
                return 404;
            }
            consumed.add(id);
            return 200;
        }
        switch (method) {
            case "PUT": {
                // A consumed id is never stored again, so a consumed transfer cannot come back.
                if (pending.containsKey(id) || consumed.contains(id)) {
                    return 409;
                }
                Map<String, String> stored = new HashMap<>();
                for (String name : TRANSFER_HEADERS) {
                    String value = headers.getFirst(name);
                    if (value != null) {
                        stored.put(name, value);
                    } else if (!name.equals("X-WorldLink-Player-Name")) {
                        return 400;
                    }
                }
                if (!id.toString().equals(stored.get("X-WorldLink-Transfer-Id").trim()) || body.length == 0) {
                    return 400;
                }
                pending.put(id, new Transfer(stored, body));
                return 201;
            }
            case "HEAD":
            case "GET":
                return pending.containsKey(id) ? 200 : 404;
            default:
                return 405;
        }
    }

    /** The transfer id of {@code /api/v1/transfers/{id}}, or null when the path is not one. */
    private static UUID idOf(String path) {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        String text = path.substring(PREFIX.length());
        try {
            UUID id = UUID.fromString(text);
            return id.toString().equals(text) ? id : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
