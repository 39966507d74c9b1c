/*
 * Builds objects from Typesafe Config blocks and reads typed values with defaults. Bean creation
 * goes through BeanUtil. It makes a no-arg instance and then either hands it the whole block
 * through ConfigAware or fills it setter by setter. Each key is converted by the setter's type and
 * the backing field's annotations, and any root key without a matching setter is then rejected.
 * Factory definitions name a class and a settings block; the class is built the same way and then
 * asked to create the value. Values read through getSecret and properties marked @Hashed are
 * resolved by the static Mangle instance, so init must run before either is used.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValue;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.BeanFactory;
import lansaren.anvil.util.annotation.Hashed;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.parser.TimestampParser;
import lansaren.dfp.Decimal;
import lansaren.dfp.Decimal64Utils;
import lansaren.ember.service.BeanInjectionService;
import lansaren.util.io.IOUtil;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class ConfigUtil {

    private static Mangle secrets;

    /**
     * Only the first call takes effect. Later calls print a warning and keep the first Mangle, so
     * a different config cannot replace it.
     */
    public static void init(Config config) {
        if (secrets != null) {
            System.err.println("ConfigUtil has been already initialized");
        } else {
            secrets = new Mangle(config);
        }
    }

    /**
     * A missing or null key gives null, which passes through unchanged. Otherwise the raw string
     * goes to Mangle, so a "vault:" or "aws:" reference is fetched from its store and a mangled
     * value is unmangled.
     */
    public static String getSecret(Config config, String key) {
        if (secrets == null) {
            throw new RuntimeException("ConfigUtil has not been initialized");
        }
        String value = ConfigUtil.getString(config, key, null);
        return secrets.convertHashedValue(value);
    }

    /**
     * Negative values are read as plain longs because memory-size parsing does not accept them.
     * Everything else may carry size units, so "512" gives 512 and "64K" gives 65536.
     */
    public static long getInteger(Config config, String key) {
        String value = config.getString(key);
        return value.startsWith("-") ? config.getLong(key) : config.getMemorySize(key).toBytes();
    }

    /**
     * Math.toIntExact throws ArithmeticException when the byte count exceeds int range, for
     * example "4G" (4294967296).
     */
    public static int getMemorySize(Config config, String key) {
        return Math.toIntExact(config.getMemorySize(key).toBytes());
    }

    /**
     * Durations above Integer.MAX_VALUE milliseconds, about 24.8 days, throw ArithmeticException
     * instead of wrapping.
     */
    public static int getDurationMs(Config config, String key) {
        return Math.toIntExact(config.getDuration(key).toMillis());
    }

    /**
     * Going through nanoseconds lets any target unit be used. TimeUnit.convert truncates, so
     * "1500ms" converted to SECONDS gives 1.
     */
    public static long getDuration(Config config, String key, TimeUnit timeUnit) {
        long durationNs = config.getDuration(key).toNanos();
        return timeUnit.convert(durationNs, TimeUnit.NANOSECONDS);
    }

    /**
     * hasPath is false for both absent and null keys, so either one yields the default.
     */
    public static Duration getDuration(Config config, String key, Duration defaultDuration) {
        return config.hasPath(key) ? config.getDuration(key) : defaultDuration;
    }

    /**
     * Class.forName resolves with this class's loader, whereas bean properties of type Class use
     * the thread context loader.
     */
    public static Class<?> getClass(Config config, String key) {
        try {
            String className = config.getString(key);
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * The block under key must hold only properties of factoryClass, because bean creation rejects
     * unused keys. The factory is used for a single create call and then dropped.
     */
    public static <T> T createBySpecifiedFactory(Config config, String key, Class<? extends Factory<T>> factoryClass) {
        Factory<T> factory = ConfigUtil.createBean(config.getConfig(key), factoryClass);
        return factory.create();
    }

    public static <T> T createCustomFactory(Config config, Class<T> factoryClass) {
        return createCustomFactory(config, factoryClass, null);
    }

    /**
     * Parses the block as a FactoryDef, so it must hold a factory class name and a settings block
     * and nothing else. The named class is then built from settings with the injector, and the
     * cast throws ClassCastException if it is not a factoryClass.
     */
    public static <T> T createCustomFactory(Config config, Class<T> factoryClass, BeanInjectionService injector) {
        FactoryDef definition = createBean(config, FactoryDef.class);
        if (definition.factory == null) {
            throw new IllegalArgumentException("Missing bean factory for " + config);
        }
        Object factory = BeanUtil.createBean(definition.settings, definition.factory, injector);
        return factoryClass.cast(factory);
    }

    public static <T> T createCustomFactory(Config config, String key, Class<T> factoryClass) {
        return createCustomFactory(config, key, factoryClass, null);
    }

    public static <T> T createCustomFactory(Config config, String key, Class<T> factoryClass, BeanInjectionService injector) {
        return createCustomFactory(config.getConfig(key), factoryClass, injector);
    }

    /**
     * The default is used only when the key is absent or null; a present but malformed block still
     * throws.
     */
    public static <T> T createCustomFactory(Config config, String key, Class<T> factoryClass, BeanInjectionService injector, T factoryDefault) {
        return config.hasPath(key) ? createCustomFactory(config, key, factoryClass, injector) : factoryDefault;
    }

    /**
     * The named class must implement Factory or the cast in createCustomFactory fails. The created
     * value is then cast to valueType.
     */
    public static <T> T createByCustomFactory(Config config, String key, Class<T> valueType, BeanInjectionService injector) {
        Factory<?> factory = createCustomFactory(config, key, Factory.class, injector);
        Object value = factory.create();
        return valueType.cast(value);
    }

    public static <T> T createByCustomFactory(Config config, String key, Class<T> valueType, BeanInjectionService injector, T defaultValue) {
        return config.hasPath(key) ? createByCustomFactory(config, key, valueType, injector) : defaultValue;
    }

    public static <T> T createBean(Config config, String key, Class<T> clazz) {
        Config beanConfig = config.getConfig(key);
        return BeanUtil.createBean(beanConfig, clazz, null);
    }

    public static <T> T createBean(Config config, Class<T> clazz) {
        return createBean(config, clazz, null);
    }

    public static <T> T createBean(Config config, Class<T> clazz, BeanInjectionService injector) {
        return BeanUtil.createBean(config, clazz, injector);
    }

    /**
     * Maps a config block onto a bean through its JavaBean setters. Annotations on the backing
     * fields choose the parsing, whether a property is required, injection, unhashing and factory
     * creation.
     */
    private static class BeanUtil {

        /**
         * Needs a no-arg constructor of any visibility. A null config returns the bare instance.
         * ConfigAware beans get the whole block and skip both property mapping and the unused-key
         * check. Checked reflection exceptions are rethrown unchecked.
         */
        public static <T> T createBean(Config config, Class<T> clazz, BeanInjectionService injector) {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                T bean = constructor.newInstance();
                if (config != null) {
                    if (ConfigAware.class.isAssignableFrom(clazz)) {
                        ((ConfigAware) bean).init(config);
                    } else {
                        Property[] properties = getProperties(clazz);
                        populateBean(config, bean, properties, injector);
                        rejectUnusedProperties(config, clazz, properties);
                    }
                }
                return bean;
            } catch (Exception e) {
                throw LangUtil.rethrowUnchecked(e);
            }
        }

        private static Property[] getProperties(Class<?> clazz) throws IntrospectionException, NoSuchFieldException {
            List<Property> properties = new ArrayList<>();
            // Stopping the introspection at Object keeps getClass out of the property list.
            BeanInfo beanInfo = Introspector.getBeanInfo(clazz, Object.class);
            PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();

            for (PropertyDescriptor pd : props) {
                // Read-only properties are skipped, so a config key that matches only a getter is
                // still reported as unused.
                if (pd.getWriteMethod() != null) {
                    String propertyName = pd.getName();
                    try {
                        // Every writable property needs a backing field in the class or one of its
                        // superclasses; otherwise NoSuchFieldException aborts bean creation.
                        Field field = getField(clazz, propertyName, pd.getPropertyType());
                        BiFunction<Config, String, Object> customParseMethod = null;
                        // At most one custom parser is picked, tested in the order Decimal,
                        // Alphanumeric, Timestamp. createObject later applies it before any
                        // type-based conversion.
                        if (field.isAnnotationPresent(Decimal.class)) customParseMethod = (config, name) ->  Decimal64Utils.parse(config.getString(name));
                        else if (field.isAnnotationPresent(Alphanumeric.class)) customParseMethod = (config, name) ->  AlphanumericCodec.encode(config.getString(name));
                        else if (field.isAnnotationPresent(Timestamp.class)) customParseMethod = (config, name) ->  TimestampParser.parseTimestamp(config.getString(name));

                        // Properties are required by default; only @Optional without @Required
                        // makes one optional. When @Duration is present, only its first instance
                        // is used.
                        Property property = new Property(pd, clazz,
                                field.isAnnotationPresent(Inject.class),
                                field.getAnnotationsByType(Required.class).length > 0 || field.getAnnotationsByType(Optional.class).length == 0,
                                field.isAnnotationPresent(Hashed.class),
                                field.isAnnotationPresent(BeanFactory.class),
                                field.isAnnotationPresent(lansaren.anvil.util.annotation.Duration.class) ? field.getAnnotationsByType(lansaren.anvil.util.annotation.Duration.class)[0] : null,
                                customParseMethod
                        );
                        properties.add(property);
                    } catch (Exception e) {
                        // Names the field and class before rethrowing, since the reflection
                        // exception alone may not say which bean failed.
                        System.err.println("Error processing field " + propertyName + " from class " + clazz.getSimpleName() + ": " + e.getMessage());
                        throw e;
                    }
                }
            }

            return properties.toArray(new Property[0]);
        }

        private static <T> void populateBean(Config config, T bean, Property[] properties, BeanInjectionService injector)
                throws IllegalAccessException, InvocationTargetException {
            for (Property property : properties) {
                String name = property.getName();
                if (config.hasPath(name)) {
                    Object value = createObject(config, property, injector);

                    if (property.isHashed()) {
                        try {
                            if (secrets == null) {
                                throw new RuntimeException("ConfigUtil has not been initialized");
                            }
                            // Property allows @Hashed only on String or CharSequence properties,
                            // whose plain conversion yields a String. Any failure here, including
                            // an uninitialized ConfigUtil, is rethrown with the property name,
                            // bean class and origin.
                            value = secrets.convertHashedValue((String)value);
                        } catch (Exception ex) {
                            throw new ConfigException.Generic("Failed to get secret value of property: " + name +
                                ", bean: " + bean.getClass().getCanonicalName() +
                                ", origin: " + config.origin().description() + ", error: " + ex.getMessage(), ex);
                        }
                    }

                    property.set(bean, value);
                } else if (config.hasPathOrNull(name)) {
                    if (property.isRequired())
                        throw new ConfigException.Generic("Required property is null, name: " + name +
                            ", bean: " + bean.getClass().getCanonicalName() +
                            ", origin: " + config.origin().description());
                    property.set(bean, null);
                } else if (injector != null && property.isInjected()) {
                    injectProperty(config, property, bean, injector);
                } else if (property.isRequired()) {
                    throw new ConfigException.Generic("Required property is missing, name: " + name +
                        ", bean: " + bean.getClass().getCanonicalName() +
                        ", origin: " + config.origin().description());
                }
            }
        }

        /**
         * Asks the injector for the declared type, then for each superclass up to but not
         * including Object, and takes the first non-null answer. An interface has no superclass,
         * so only the interface itself is looked up. Failing to find one throws even for optional
         * properties.
         */
        private static <T> void injectProperty(Config config, Property property, T bean, BeanInjectionService injector)
            throws IllegalAccessException, InvocationTargetException {

            Class clazz = property.getType();
            assert clazz != null;
            Object value = null;

            for (; clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
                value = injector.get(clazz);
                if (value != null) {
                    break;
                }
            }
            if (value != null) {
                property.set(bean, value);
                return;
            }
            throw new ConfigException.Generic("Required property cannot be injected, name: " + property.getName() +
                    ", bean: " + bean.getClass().getCanonicalName() +
                    ", origin: " + config.origin().description());
        }

        private static Object createObject(Config config, Property property, BeanInjectionService injector) {
            String name = property.getName();
            if(property.getCustomParseMethod() != null) {
                return property.getCustomParseMethod().apply(config, name);
            }

            Class<?> type = property.getType();

            if (type.isPrimitive()) {
                if (type == boolean.class)
                    return config.getBoolean(name);
                if (type == int.class) {
                    // With @Duration the value is a duration converted to the annotated unit, so
                    // "2 minutes" with SECONDS gives 120. Without it the value is a number or
                    // memory size. Either way, toIntExact rejects results outside int range.
                    long value = property.isDuration()
                        ? ConfigUtil.getDuration(config, name, property.getDurationUnit())
                        : ConfigUtil.getInteger(config, name);
                    return Math.toIntExact(value);
                }
                if (type == long.class) {
                    return property.isDuration()
                        ? ConfigUtil.getDuration(config, name, property.getDurationUnit())
                        : ConfigUtil.getInteger(config, name);
                }
                if (type == double.class)
                    return config.getDouble(name);
                if (type == char.class)
                    return ConfigUtil.getChar(config, name);
                // Primitives other than boolean, int, long, double and char, such as float, short
                // or byte, fail here.
                throw new IllegalArgumentException("Unsupported field: " + name + ", type: " + type);
            }

            // Reached only for non-primitive types, so @BeanFactory has no effect on a primitive
            // property.
            if (property.useFactory())
                return ConfigUtil.createByCustomFactory(config, name, property.getType(), injector);

            if (type.isEnum())
                return config.getEnum((Class) type, name);

            Object value;
            if (type == String.class || type == CharSequence.class)
                value = config.getString(name);
            else if (type == Duration.class)
                value = config.getDuration(name);
            else if (type == Path.class)
                value = Paths.get(config.getString(name));
            else if (type == ZoneId.class)
                value = ZoneId.of(config.getString(name));
            else if (type == LocalTime.class)
                value = LocalTime.parse(config.getString(name), DateTimeFormatter.ISO_TIME);
            else if (type == Class.class)
                value = loadClass(config.getString(name));
            else if (type == Config.class)
                value = config.getConfig(name);
            else if (type == List.class)
                value = createList(config, property, name);
            else if (type.isArray())
                value = createArray(config, property, name);
            else
                value = ConfigUtil.createBean(config.getConfig(name), type);

            return value;
        }

        /**
         * Uses the thread context class loader, so classes visible only to that loader can be
         * named in config.
         */
        private static Class<?> loadClass(String name) {
            try {
                return Thread.currentThread().getContextClassLoader().loadClass(name);
            } catch (ClassNotFoundException e) {
                throw LangUtil.rethrowUnchecked(e);
            }
        }

        /**
         * Elements are converted by the list rules below. The array is allocated with the list's
         * size so that toArray fills it in place.
         */
        private static Object[] createArray(Config config, Property property, String name) {
            Class<?> arrayType = property.getType();
            Class<?> componentType = arrayType.getComponentType();
            List<?> list = createList(config, name, componentType);
            Object[] array = (Object[]) Array.newInstance(componentType, list.size());
            return list.toArray(array);
        }

        /**
         * The element type comes from the setter's generic parameter, so the setter must take
         * List<X> with a concrete X. For List<Foo<Bar>> the raw Foo is used.
         */
        private static List<?> createList(Config config, Property property, String name) {
            Class<?> type = getListTypeParameter(property);
            return createList(config, name, type);
        }

        /**
         * Enums and strings use the built-in list getters, and paths are parsed from strings. Any
         * other element type must be given as a list of objects, each built as a nested bean
         * without an injector.
         */
        private static List<?> createList(Config config, String name, Class<?> type) {
            if (type.isEnum())
                return config.getEnumList((Class) type, name);

            else if (type == String.class || type == CharSequence.class)
                return config.getStringList(name);

            else if (type == Path.class)
                return config.getStringList(name).stream().map(value -> Paths.get(value)).collect(Collectors.toList());

            else
                return config.getConfigList(name).stream().map(beanConfig -> ConfigUtil.createBean(beanConfig, type)).collect(Collectors.toList());
        }

        /**
         * Throws on the first top-level key that has no matching property. Only root keys are
         * checked, so for "a.b" only "a" must match.
         */
        private static <T> void rejectUnusedProperties(Config config, Class<T> clazz, Property[] properties) {
            for (Map.Entry<String, ConfigValue> entry : config.root().entrySet()) {
                String key = entry.getKey();
                if (!hasProperty(key, properties))
                {
                    throw new ConfigException.Generic("Detected an unused property, name: " + key +
                        ", bean: " + clazz.getCanonicalName() +
                        ", origin: " + entry.getValue().origin().description());
                }
            }
        }

        /**
         * Matches the property name exactly and case-sensitively, scanning all properties in turn.
         */
        private static boolean hasProperty(String key, Property[] properties) {
            for (Property property : properties) {
                if (key.equals(property.getName()))
                    return true;
            }
            return false;
        }

        private static Class<?> getListTypeParameter(Property property) {
            Method setter = property.getSetter();
            Parameter[] parameters = setter.getParameters();
            Parameter parameter = parameters[0];
            ParameterizedType parameterType = (ParameterizedType) parameter.getParameterizedType();
            Type[] typeParameters = parameterType.getActualTypeArguments();
            Type typeParameter = typeParameters[0];
            // A generic element type is reduced to its raw class; other Type kinds, such as
            // wildcards, fail the cast to Class.
            if (typeParameter instanceof ParameterizedType)
                return (Class<?>) ((ParameterizedType)typeParameter).getRawType();
            else
                return (Class<?>) typeParameter;
        }

        /**
         * Looks for a field named after the property. For a boolean property it also tries the isX
         * form, so property enabled can be backed by field isEnabled. If neither is declared, the
         * search repeats in the superclass and ends with NoSuchFieldException once the next class
         * would be Object.
         */
        private static Field getField(Class<?> clazz, String propertyName, Class<?> propertyType)
            throws NoSuchFieldException {
            try {
                try {
                    return clazz.getDeclaredField(propertyName);
                } catch (NoSuchFieldException e) {
                    if (propertyType == boolean.class && !propertyName.startsWith("is"))
                        return getField(clazz, isFieldName(propertyName), propertyType);
                    throw e;
                }
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
                if (clazz != Object.class)
                    return getField(clazz, propertyName, propertyType);
                throw e;
            }
        }

        /**
         * Turns "enabled" into "isEnabled".
         */
        private static String isFieldName(String fieldName) {
            return "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        }

        // inner classes
        private static final class Property {

            private final String name;
            private final Class<?> type;
            private final Method setter;
            private final TimeUnit durationUnit;
            private final boolean injected;
            private final boolean required;
            private final boolean isHashedString;
            private final boolean useFactory;
            /**
             * When set, this replaces all type-based conversion in createObject.
             */
            private final BiFunction<Config,String,Object> customParseMethod;
            private Property(PropertyDescriptor property, Class declaringClass,
                            boolean isInjected, boolean isRequired, boolean isHashedString, boolean useFactory,
                            lansaren.anvil.util.annotation.Duration duration, BiFunction<Config,String,Object> customParseMethod) {
                this.customParseMethod = customParseMethod;
                name = property.getName();
                type = property.getPropertyType();
                setter = property.getWriteMethod();
                durationUnit = duration != null ? duration.timeUnit() : null;
                injected = isInjected;
                required = isRequired;

                this.isHashedString = isHashedString;
                this.useFactory = useFactory;

                if(isHashedString && String.class != type && CharSequence.class != type) {
                    throw new IllegalArgumentException("Only string configuration fields can be annotated as " + Hashed.class.getSimpleName() + ": " + declaringClass.getSimpleName() + "." + property.getName());
                }
            }

            public BiFunction<Config, String, Object> getCustomParseMethod() {
                return customParseMethod;
            }

            public String getName() {
                return name;
            }

            public Class<?> getType() {
                return type;
            }

            public Method getSetter() {
                return setter;
            }

            public boolean isDuration() {
                return durationUnit != null;
            }

            public TimeUnit getDurationUnit() {
                return durationUnit;
            }

            public boolean isInjected() {
                return injected;
            }

            public boolean isRequired()
            {
                return required;
            }

            public boolean useFactory() {
                return useFactory;
            }

            public boolean isHashed()
            {
                return isHashedString;
            }

            /**
             * Exceptions thrown by the setter reach callers wrapped in InvocationTargetException.
             */
            public <T> void set(T bean, Object value) throws IllegalAccessException, InvocationTargetException {
                setter.invoke(bean, value);
            }
        }
    }

    /**
     * The shape of a factory definition block: a factory class name and a settings block, both
     * required, so a definition missing either key fails while it is built. The outer class reads
     * the private fields directly.
     */
    public final static class FactoryDef {
        @Required
        private Class<? extends Factory> factory;
        @Required
        private Config settings;

        public void setFactory(Class<? extends Factory> factory) {
            this.factory = factory;
        }

        public void setSettings(Config settings) {
            this.settings = settings;
        }

        @Override
        public String toString() {
            return "Factory " + factory.getCanonicalName();
        }
    }

    /**
     * Returns null, not an empty config, when the key is absent or null.
     */
    @Nullable
    public static Config getConfig(Config config, String key) {
        return config.hasPath(key) ? config.getConfig(key) : null;
    }

    /**
     * The default covers absent and null keys alike, but a present value of the wrong type still
     * throws.
     */
    public static int getInt(Config config, String key, int defaultValue) {
        if (config.hasPath(key))
            return config.getInt(key);
        else
            return defaultValue;
    }

    public static long getLong(Config config, String key, long defaultValue) {
        if (config.hasPath(key))
            return config.getLong(key);
        else
            return defaultValue;
    }

    public static boolean getBoolean(Config config, String key, boolean defaultValue) {
        if (config.hasPath(key))
            return config.getBoolean(key);
        else
            return defaultValue;
    }

    public static String getString(Config config, String key) {
        return getString(config, key, null);
    }

    public static String getString(Config config, String key, String defaultValue) {
        return config.hasPath(key) ? config.getString(key) : defaultValue;
    }

    /**
     * The value must be exactly one character; "" or "ab" throw BadValue naming the key.
     */
    public static char getChar(Config config, String key) {
        String value = config.getString(key);
        if (value.length() != 1)
            throw new ConfigException.BadValue(key, "Not valid character value: " + value);
        return value.charAt(0);
    }

    /**
     * Resolves secret values: "vault:" and "aws:" references go to the configured secret stores,
     * values starting with "EV" are unmangled via IOUtil, anything else is returned as is.
     */
    public static class Mangle {
        private static final String KEY = "superKey";
        private static final String PREFIX = "EV";

        private VaultSecretsStore vaultSecrets = null;
        private AWSSecretsStore awsSecrets = null;

        /**
         * Each store is created only when its config section exists. A reference to a store that
         * was not set up fails at lookup time, not here.
         */
        private Mangle(Config config) {
            if (config.hasPath("vault") || config.hasPath("secrets.vault"))
                vaultSecrets = new VaultSecretsStore(config);

            if (config.hasPath("secrets.aws"))
                awsSecrets = new AWSSecretsStore(config);
        }

        /**
         * Null passes through unchanged. A reference to a store that was not configured throws
         * RuntimeException, and any other value goes to split.
         */
        String convertHashedValue(String value) {
            if (value == null)
                return null;

            if (value.startsWith("vault:")) {
                if (vaultSecrets != null)
                    return vaultSecrets.getSecret(value);
                else
                    throw new RuntimeException("Cannot obtain Vault secret. No Vault was configured");
            }
            if (value.startsWith("aws:")) {
                if (awsSecrets != null)
                    return awsSecrets.getSecret(value);
                else
                    throw new RuntimeException("Cannot obtain AWS secret. AWS was not configured");
            }
            return split(value);
        }

        /**
         * The inverse of split: the IOUtil result is prefixed with PREFIX so that isMangled can
         * later recognise it.
         */
        static String concat(String value) {
            return PREFIX + IOUtil.concat(value, KEY);
        }

        /**
         * Values without PREFIX come back unchanged. For mangled values the prefix is stripped
         * before IOUtil.split is called with the same KEY that concat used.
         */
        public static String split(String value) {
            if (value == null)
                return null;

            if (!isMangled(value))
                return value;

            value = value.substring(PREFIX.length());

            return IOUtil.split(value, KEY);
        }

        /**
         * A case-sensitive prefix test, so any value starting with PREFIX is passed to
         * IOUtil.split.
         */
        static boolean isMangled(String value) {
            return value.startsWith(PREFIX);
        }
    }

    /**
     * With one argument, prints the mangled form that split reverses. With two, the second
     * argument is used as the key instead of KEY.
     */
    public static void main(String [] args)
    {
        // Any other argument count, including none, prints only an error message.
        if (args.length == 1)
            System.out.println(Mangle.concat(args[0]));
        else if (args.length == 2)
            System.out.println(IOUtil.concat(args[0], args[1]));
        else
            System.err.println("Missing command line argument");
    }
}
