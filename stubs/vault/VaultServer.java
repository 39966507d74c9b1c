// Stand-in for a Vault server, which cannot be had here: a small HTTP server on loopback that
// answers GET /v1/<path> in the KV version 2 shape {"data":{"data":{...}}} for the secrets it holds.
package vault;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VaultServer {
    private final String token;
    private final Map<String, Map<String, String>> secrets = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Listens on the loopback port given, 0 for a free one, once start is called.
     */
    public VaultServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
    }

    public void put(String path, String key, String value) {
        secrets.computeIfAbsent(path, p -> new ConcurrentHashMap<>()).put(key, value);
    }

    /**
     * A HOCON file whose top-level keys are quoted paths, each a block of key = value pairs.
     */
    public void load(File file) {
        for (Map.Entry<String, ConfigValue> path : ConfigFactory.parseFile(file).root().entrySet())
            for (Map.Entry<String, ConfigValue> secret : ((ConfigObject) path.getValue()).entrySet())
                put(path.getKey(), secret.getKey(), String.valueOf(secret.getValue().unwrapped()));
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        Map<String, String> data = secrets.get(path);
        int status = 200;
        String body;
        if (!token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
            status = 403;
            body = "{\"errors\":[\"permission denied\"]}";
        } else if (!"GET".equals(exchange.getRequestMethod()) || data == null) {
            status = 404;
            body = "{\"errors\":[]}";
        } else {
            body = ConfigValueFactory.fromMap(Map.of("data", Map.of("data", data))).render(ConfigRenderOptions.concise());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: port, token, and a secrets file.
     */
    public static void main(String[] args) throws IOException {
        VaultServer server = new VaultServer(Integer.parseInt(args[0]), args[1]);
        server.load(new File(args[2]));
        System.out.println("Vault stand-in on http://127.0.0.1:" + server.start());
    }
}
