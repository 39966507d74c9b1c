/*
 * Resolves a secret reference with one authenticated GET to the path before the last '#'. It then
 * takes the field named after that '#' out of the JSON reply's data.data object. Any failure along
 * the way becomes a SecretsStoreException that names the reference.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Reads "vault:<path>#<key>" references from Vault's HTTP API (KV version 2), configured by the
 * block secrets.vault, or vault at the top level: url and token.
 */
public class VaultSecretsStore {
    private static final String PREFIX = "vault:";

    private final String url;
    private final String token;
    private final HttpClient client = HttpClient.newHttpClient();

    public VaultSecretsStore(Config config) {
        // When both blocks exist, secrets.vault wins and the top-level vault block is ignored.
        Config settings = config.hasPath("secrets.vault") ? config.getConfig("secrets.vault") : config.getConfig("vault");
        url = settings.getString("url");
        token = settings.getString("token");
    }

    public String getSecret(String reference) {
        String location = reference.substring(PREFIX.length());
        // The key is taken after the last '#'. For example, "vault:secret/data/app#password" gives
        // location "secret/data/app#password", a GET to url/v1/secret/data/app and the key
        // "password".
        int separator = location.lastIndexOf('#');
        if (separator < 0)
            throw new SecretsStoreException("Vault reference has no #<key>: " + reference);

        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/v1/" + location.substring(0, separator)))
            .header("X-Vault-Token", token)
            .GET()
            .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Sending can be interrupted while it waits, so the thread's interrupt flag is set
            // again before wrapping.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throw new SecretsStoreException("Cannot reach Vault for " + reference, e);
        }
        // Any other status fails, for example the 403 that SecretsTest gets with a wrong token.
        if (response.statusCode() != 200)
            throw new SecretsStoreException("Vault answered " + response.statusCode() + " for " + reference);

        // The JSON reply parses as HOCON. A reply without data.data, or without the key in it,
        // ends in the same no-such-key error.
        Config reply = ConfigFactory.parseString(response.body());
        ConfigValue value = reply.hasPath("data.data") ? reply.getObject("data.data").get(location.substring(separator + 1)) : null;
        if (value == null)
            throw new SecretsStoreException("Vault has no such key: " + reference);
        // Non-string values come back as text, so a stored number 42 gives "42".
        return String.valueOf(value.unwrapped());
    }
}
