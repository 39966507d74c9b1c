/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package lansaren.ember.util;

public class SecretsStoreException extends RuntimeException {
    public SecretsStoreException(String s) {
        super(s);
    }

    public SecretsStoreException(String s, Throwable error) {
        super(s, error);
    }
}
