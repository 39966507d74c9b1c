/*
 * Resolves secret references by cutting off the aws: prefix and fetching the rest as a secret id's
 * string value, through one client that the constructor builds.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;

import java.net.URI;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;

/**
 * Reads "aws:<secret-id>" references from AWS Secrets Manager, configured by the block
 * secrets.aws: region, and an optional endpoint. Credentials come from the SDK's default chain.
 */
public class AWSSecretsStore {
    private static final String PREFIX = "aws:";

    private final SecretsManagerClient client;

    public AWSSecretsStore(Config config) {
        // getConfig and getString throw a ConfigException when secrets.aws or its region is
        // absent, so a bad block fails at construction rather than at the first lookup.
        Config settings = config.getConfig("secrets.aws");
        SecretsManagerClientBuilder builder = SecretsManagerClient.builder().region(Region.of(settings.getString("region")));
        if (settings.hasPath("endpoint"))
            builder.endpointOverride(URI.create(settings.getString("endpoint")));
        client = builder.build();
    }

    public String getSecret(String reference) {
        // The prefix is cut by its length without being checked, so callers pass only references
        // that start with aws:.
        String secretId = reference.substring(PREFIX.length());
        try {
            return client.getSecretValue(request -> request.secretId(secretId)).secretString();
        } catch (SdkException e) {
            // SecretsTest expects createBean to wrap this exception again in a ConfigException
            // whose message names the reference.
            throw new SecretsStoreException("Cannot get AWS secret " + reference, e);
        }
    }
}
