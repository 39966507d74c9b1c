/*
 * JUnit tests that build both secret back ends on local ports, store one secret in each and call
 * ConfigUtil.init once with a config naming both. The tests then check that @Hashed properties and
 * getSecret return plain values for mangled text, vault: references and aws: references, and check
 * their failures.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.annotation.Hashed;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;

import vault.VaultServer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The only test class that calls ConfigUtil.init: the Vault stand-in runs in-process and moto's
 * server (moto_server, on the PATH) stands in for AWS Secrets Manager.
 */
class SecretsTest {

    public static class Login {
        @Hashed
        private String password;
        public void setPassword(String password) { this.password = password; }
    }

    private static VaultServer vault;
    private static Process moto;
    private static Config settings;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets start() pick a free port and return it.
        vault = new VaultServer(0, "root-token");
        vault.put("secret/data/app", "password", "vault-pass");
        int vaultPort = vault.start();

        int motoPort;
        // A free port is found by binding and closing a socket, so that moto_server can bind the
        // port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            motoPort = socket.getLocalPort();
        }
        // Output is merged and discarded, so the child never blocks on a full pipe.
        moto = new ProcessBuilder("moto_server", "-H", "127.0.0.1", "-p", String.valueOf(motoPort))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms for about 30 seconds until the port accepts connections. It gives up
        // early with the last IOException if the process has died.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", motoPort)) {
                break;
            } catch (IOException e) {
                if (attempt == 300 || !moto.isAlive())
                    throw e;
                Thread.sleep(100);
            }
        }

        // The SDK's default credential chain reads these system properties, both for this client
        // and for the store that init builds.
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        String endpoint = "http://127.0.0.1:" + motoPort;
        try (SecretsManagerClient client = SecretsManagerClient.builder().region(Region.US_EAST_1).endpointOverride(URI.create(endpoint)).build()) {
            client.createSecret(request -> request.name("db-password").secretString("aws-pass"));
        }

        // Both stores read their blocks from this config, so init must see the Vault port and the
        // same endpoint used to create db-password.
        settings = ConfigFactory.parseString("secrets { vault { url = \"http://127.0.0.1:" + vaultPort + "\", token = root-token },"
            + " aws { region = us-east-1, endpoint = \"" + endpoint + "\" } }");
        ConfigUtil.init(settings);
    }

    @AfterAll
    static void stop() {
        vault.stop();
        moto.destroy();
    }

    private static String login(String password) {
        return ConfigUtil.createBean(ConfigFactory.parseString("password = \"" + password + "\""), Login.class).password;
    }

    @Test
    void mangledValuesComeBackPlain() {
        assertEquals("s3cret", login(ConfigUtil.Mangle.concat("s3cret")));
        assertEquals("plain", login("plain"));
        assertEquals("s3cret", ConfigUtil.getSecret(ConfigFactory.parseString("p = " + ConfigUtil.Mangle.concat("s3cret")), "p"));
        // An absent path gives null, not an exception.
        assertNull(ConfigUtil.getSecret(settings, "absent"));
    }

    @Test
    void vaultReferencesResolve() {
        assertEquals("vault-pass", login("vault:secret/data/app#password"));
        assertEquals("vault-pass", ConfigUtil.getSecret(ConfigFactory.parseString("p = \"vault:secret/data/app#password\""), "p"));

        // The path exists but has no user field, and the message must carry the full reference.
        String unknownKey = assertThrows(SecretsStoreException.class,
            () -> ConfigUtil.getSecret(ConfigFactory.parseString("p = \"vault:secret/data/app#user\""), "p")).getMessage();
        assertTrue(unknownKey.contains("vault:secret/data/app#user"));
        // A reference without #<key> fails before any request is sent.
        assertThrows(SecretsStoreException.class,
            () -> ConfigUtil.getSecret(ConfigFactory.parseString("p = \"vault:secret/data/app\""), "p"));

        // Replaces only the token, so this store reaches the same server and gets a 403.
        Config wrongToken = settings.withValue("secrets.vault.token", ConfigFactory.parseString("t = wrong").getValue("t"));
        String denied = assertThrows(SecretsStoreException.class,
            () -> new VaultSecretsStore(wrongToken).getSecret("vault:secret/data/app#password")).getMessage();
        assertTrue(denied.contains("403"));
    }

    @Test
    void awsReferencesResolve() {
        assertEquals("aws-pass", login("aws:db-password"));

        // An unknown secret id reaches createBean as a ConfigException whose cause is the store's
        // exception.
        ConfigException error = assertThrows(ConfigException.class, () -> login("aws:unknown"));
        assertTrue(error.getCause() instanceof SecretsStoreException);
        assertTrue(error.getMessage().contains("aws:unknown"));
    }
}
