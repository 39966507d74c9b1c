/*
 * Lets a bean read its whole config block itself instead of having each setter filled from config.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;

public interface ConfigAware {
    void init(Config settings);
}
