/*
 * Holds service instances keyed by class in a HashMap for bean injection. get matches the exact
 * key only, so a subtype is found only through the caller's own superclass walk. put accepts only
 * interface keys, while putAll registers one instance under any classes. A later registration for
 * the same class overwrites the earlier one.
 */
package lansaren.ember.util;

import lansaren.ember.service.BeanInjectionService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleBeanInjectionService implements BeanInjectionService {

    private final Map<Class<?>, Object> map = new HashMap<>();

    @SafeVarargs
    public final <T> void putAll(@Nonnull T service, @Nonnull Class<? super T>... serviceClasses) {
        for (Class<? super T> serviceClass: serviceClasses)
            map.put(serviceClass, service);
    }

    public final <T> void put(@Nonnull T service, @Nonnull Class<? super T> serviceClass) {
        if (!serviceClass.isInterface())
            throw new IllegalArgumentException("Must be interface: " + serviceClass.getSimpleName());
        map.put(serviceClass, service);
    }

    @SuppressWarnings("unchecked")
    @Override
    @Nullable
    public <T> T get(@NotNull Class<? super T> clazz) {
        return (T)map.get(clazz);
    }
}
