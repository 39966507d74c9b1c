package lansaren.ember.service;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supplies services for @Inject bean properties that the config block does not set.
 */
public interface BeanInjectionService {
    /**
     * Returns the service registered for the class, or null when there is none.
     */
    @Nullable
    <T> T get(@NotNull Class<? super T> clazz);
}
