/*
 * JUnit tests that drive ConfigUtil without init. They build beans from HOCON strings, check every
 * supported property type, required, optional and unused keys, @Inject fields and factory blocks,
 * and the typed getters. A last group runs the command-line mangler and checks that secret reads
 * fail before init.
 */
package lansaren.ember.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.BeanFactory;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Hashed;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.dfp.Decimal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Never calls ConfigUtil.init: surefire gives each test class a JVM of its own.
 */
class ConfigUtilTest {

    enum Color { RED, GREEN }

    public static class Child {
        private String name;
        public void setName(String name) { this.name = name; }
    }

    public static class Everything {
        /**
         * The key is "enabled", which reaches setEnabled even though the field is isEnabled.
         */
        private boolean isEnabled;
        private int size;
        private long count;
        private double ratio;
        private char letter;
        private CharSequence text;
        private java.time.Duration timeout;
        private Path file;
        private ZoneId zone;
        private LocalTime time;
        private Class<?> type;
        private Config block;
        private Color color;
        private List<Color> colors;
        private List<Child> children;
        private Path[] paths;
        private Child child;
        /**
         * The config says "2s", and the test expects it stored as 2000 milliseconds in an int.
         */
        @Duration(timeUnit = TimeUnit.MILLISECONDS)
        private int delay;
        /**
         * The test expects 1.5 to arrive as 0x31A000000000000F, that is 397 << 53 | 15: exponent
         * 398 - 1 and coefficient 15 in decimal64 binary encoding.
         */
        @Decimal
        private long price;
        /**
         * "AB" is expected as 2L << 60 | 33L << 54 | 34L << 48: the length in the top bits, then
         * 'A' - 0x20 = 33 and 'B' - 0x20 = 34.
         */
        @Alphanumeric
        private long symbol;
        /**
         * "1970-01-01T00:00:01" has no offset, so it is read as UTC and gives 1000 epoch
         * milliseconds.
         */
        @Timestamp
        private long at;
        /**
         * Left out of the block, this field keeps its initial value "default".
         */
        @Optional
        private String note = "default";

        public void setEnabled(boolean enabled) { isEnabled = enabled; }
        public void setSize(int size) { this.size = size; }
        public void setCount(long count) { this.count = count; }
        public void setRatio(double ratio) { this.ratio = ratio; }
        public void setLetter(char letter) { this.letter = letter; }
        public void setText(CharSequence text) { this.text = text; }
        public void setTimeout(java.time.Duration timeout) { this.timeout = timeout; }
        public void setFile(Path file) { this.file = file; }
        public void setZone(ZoneId zone) { this.zone = zone; }
        public void setTime(LocalTime time) { this.time = time; }
        public void setType(Class<?> type) { this.type = type; }
        public void setBlock(Config block) { this.block = block; }
        public void setColor(Color color) { this.color = color; }
        public void setColors(List<Color> colors) { this.colors = colors; }
        public void setChildren(List<Child> children) { this.children = children; }
        public void setPaths(Path[] paths) { this.paths = paths; }
        public void setChild(Child child) { this.child = child; }
        public void setDelay(int delay) { this.delay = delay; }
        public void setPrice(long price) { this.price = price; }
        public void setSymbol(long symbol) { this.symbol = symbol; }
        public void setAt(long at) { this.at = at; }
        public void setNote(String note) { this.note = note; }
    }

    /**
     * Instead of having setters called, it receives the whole block through init, so any key such
     * as "anything" is accepted.
     */
    public static class Whole implements ConfigAware {
        private Config settings;
        public void init(Config settings) { this.settings = settings; }
    }

    /**
     * user is required and comment is optional; createBeanRejectsBadBlocks uses it for the
     * missing, null and unused cases.
     */
    public static class Account {
        private String user;
        @Optional
        private String comment = "none";
        public void setUser(String user) { this.user = user; }
        public void setComment(String comment) { this.comment = comment; }
    }

    public static class HashedNumber {
        @Hashed
        private int pin;
        public void setPin(int pin) { this.pin = pin; }
    }

    /**
     * name comes from the block, while clock has no key and must come from a BeanInjectionService.
     */
    public static class Client {
        private String name;
        @Inject
        private Callable<String> clock;
        public void setName(String name) { this.name = name; }
        public void setClock(Callable<String> clock) { this.clock = clock; }
    }

    /**
     * Its setters take the factory's settings block, and create() gives the built value, so
     * greeting "hi" yields "hi!".
     */
    public static class GreetingFactory implements Factory<String> {
        private String greeting;
        public void setGreeting(String greeting) { this.greeting = greeting; }
        public String create() { return greeting + "!"; }
    }

    public static class Greeter {
        /**
         * Filled from a block holding a factory class name and its settings, not from a plain
         * string.
         */
        @BeanFactory
        private String message;
        public void setMessage(String message) { this.message = message; }
    }

    private static Config parse(String hocon) {
        return ConfigFactory.parseString(hocon);
    }

    @Test
    void createBeanReadsEveryPropertyType() {
        Everything bean = ConfigUtil.createBean(parse("enabled = true, size = 64K, count = -5, ratio = 0.5, letter = x,"
            + " text = hello, timeout = 3s, file = /tmp/a, zone = \"Europe/London\", time = \"10:15:30\","
            + " type = java.lang.String, block { a = 1 }, color = GREEN, colors = [RED, GREEN],"
            + " children = [{ name = c1 }, { name = c2 }], paths = [/x, /y], child { name = c0 },"
            + " delay = 2s, price = 1.5, symbol = AB, at = \"1970-01-01T00:00:01\""), Everything.class);

        assertTrue(bean.isEnabled);
        // 64K is a memory size in binary units: 64 * 1024 = 65536.
        assertEquals(65536, bean.size);
        assertEquals(-5, bean.count);
        assertEquals(0.5, bean.ratio);
        assertEquals('x', bean.letter);
        assertEquals("hello", bean.text);
        assertEquals(java.time.Duration.ofSeconds(3), bean.timeout);
        assertEquals(Path.of("/tmp/a"), bean.file);
        assertEquals(ZoneId.of("Europe/London"), bean.zone);
        assertEquals(LocalTime.of(10, 15, 30), bean.time);
        assertEquals(String.class, bean.type);
        assertEquals(1, bean.block.getInt("a"));
        assertEquals(Color.GREEN, bean.color);
        assertEquals(List.of(Color.RED, Color.GREEN), bean.colors);
        assertEquals("c2", bean.children.get(1).name);
        assertArrayEquals(new Path[] {Path.of("/x"), Path.of("/y")}, bean.paths);
        assertEquals("c0", bean.child.name);
        assertEquals(2000, bean.delay);
        assertEquals(0x31A000000000000FL, bean.price);
        assertEquals(2L << 60 | 33L << 54 | 34L << 48, bean.symbol);
        assertEquals(1000, bean.at);
        assertEquals("default", bean.note);

        // Whole accepts a key that Everything would reject as unused.
        Whole whole = ConfigUtil.createBean(parse("anything { goes = 1 }"), Whole.class);
        assertEquals(1, whole.settings.getInt("anything.goes"));
    }

    @Test
    void createBeanRejectsBadBlocks() {
        assertTrue(assertThrows(ConfigException.class, () -> ConfigUtil.createBean(parse("comment = c"), Account.class))
            .getMessage().contains("Required property is missing, name: user"));
        // An explicit null on a required property fails differently from an absent one.
        assertTrue(assertThrows(ConfigException.class, () -> ConfigUtil.createBean(parse("user = null"), Account.class))
            .getMessage().contains("Required property is null, name: user"));
        // An explicit null on an optional property is set, replacing the default "none".
        assertNull(ConfigUtil.createBean(parse("user = u, comment = null"), Account.class).comment);
        assertTrue(assertThrows(ConfigException.class, () -> ConfigUtil.createBean(parse("user = u, extra = 1"), Account.class))
            .getMessage().contains("unused property, name: extra"));
        // @Hashed on an int is refused with IllegalArgumentException, not ConfigException.
        assertThrows(IllegalArgumentException.class, () -> ConfigUtil.createBean(parse("pin = 1"), HashedNumber.class));
    }

    @Test
    void injectFieldsComeFromTheService() throws Exception {
        SimpleBeanInjectionService injector = new SimpleBeanInjectionService();
        Callable<String> clock = () -> "tick";
        // Registered under Callable, so the field of type Callable<String> finds it.
        injector.put(clock, Callable.class);

        Client client = ConfigUtil.createBean(parse("name = n"), Client.class, injector);
        assertEquals("tick", client.clock.call());

        // A service that has nothing registered for the field fails with "cannot be injected";
        // having no service at all fails as well.
        assertTrue(assertThrows(ConfigException.class, () -> ConfigUtil.createBean(parse("name = n"), Client.class, new SimpleBeanInjectionService()))
            .getMessage().contains("cannot be injected, name: clock"));
        assertThrows(ConfigException.class, () -> ConfigUtil.createBean(parse("name = n"), Client.class));
        // The test expects put to refuse this String registered under String.class.
        assertThrows(IllegalArgumentException.class, () -> injector.put("text", String.class));
    }

    @Test
    void factoriesBuildFromTheirBlocks() {
        String factoryClass = GreetingFactory.class.getName();
        Config config = parse("greeter { factory = \"" + factoryClass + "\", settings { greeting = hi } },"
            + " specified { greeting = hey }, message { factory = \"" + factoryClass + "\", settings { greeting = yo } }");

        // createCustomFactory returns the factory itself; the calls below return what its create()
        // gives.
        assertEquals("hi!", ConfigUtil.createCustomFactory(config, "greeter", GreetingFactory.class).create());
        assertEquals("hi!", ConfigUtil.createByCustomFactory(config, "greeter", String.class, null));
        // The specified block has no factory key: the class is passed in, and the whole block is
        // its settings.
        assertEquals("hey!", ConfigUtil.createBySpecifiedFactory(config, "specified", GreetingFactory.class));
        // withOnlyPath keeps the other top-level blocks out, which createBean would otherwise
        // reject as unused properties.
        assertEquals("yo!", ConfigUtil.createBean(config.withOnlyPath("message"), Greeter.class).message);
        assertEquals("none", ConfigUtil.createByCustomFactory(config, "absent", String.class, null, "none"));
        // The factory's String result is cast to Integer, so ClassCastException comes out.
        assertThrows(ClassCastException.class, () -> ConfigUtil.createByCustomFactory(config, "greeter", Integer.class, null));
    }

    @Test
    void typedReads() {
        Config config = parse("size = 64K, negative = -3, big = 3G, timeout = 1500ms, type = java.lang.Integer,"
            + " block { a = 1 }, flag = true, name = n, letter = x, word = xy");

        // getInteger accepts memory-size units as well as plain numbers.
        assertEquals(65536, ConfigUtil.getInteger(config, "size"));
        assertEquals(-3, ConfigUtil.getInteger(config, "negative"));
        assertEquals(65536, ConfigUtil.getMemorySize(config, "size"));
        // 3G is 3 * 2^30 = 3221225472, above Integer.MAX_VALUE 2147483647, so the narrowing throws
        // ArithmeticException.
        assertThrows(ArithmeticException.class, () -> ConfigUtil.getMemorySize(config, "big"));
        assertEquals(1500, ConfigUtil.getDurationMs(config, "timeout"));
        // 1500ms read in seconds truncates to 1.
        assertEquals(1, ConfigUtil.getDuration(config, "timeout", TimeUnit.SECONDS));
        assertEquals(java.time.Duration.ofSeconds(9), ConfigUtil.getDuration(config, "absent", java.time.Duration.ofSeconds(9)));
        assertEquals(Integer.class, ConfigUtil.getClass(config, "type"));
        assertEquals(1, ConfigUtil.getConfig(config, "block").getInt("a"));
        assertNull(ConfigUtil.getConfig(config, "absent"));
        assertEquals(7, ConfigUtil.getInt(config, "absent", 7));
        // A present value wins over the default.
        assertEquals(-3, ConfigUtil.getLong(config, "negative", 7));
        assertTrue(ConfigUtil.getBoolean(config, "flag", false));
        assertEquals("n", ConfigUtil.getString(config, "name"));
        assertEquals('x', ConfigUtil.getChar(config, "letter"));
        // A char property needs a one-character string; "xy" is a BadValue.
        assertThrows(ConfigException.BadValue.class, () -> ConfigUtil.getChar(config, "word"));
    }

    @Test
    void commandLineMangles() {
        // The line printed by main, trimmed, splits back to the input, so main prints the mangled
        // form of its first argument.
        assertEquals("s3cret", ConfigUtil.Mangle.split(runMain("s3cret").trim()));
        // A second argument changes the output, so it works as the mangling key.
        assertNotEquals(runMain("s3cret"), runMain("s3cret", "otherKey"));

        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer));
        try {
            // Without arguments, main reports on stderr instead of throwing.
            ConfigUtil.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals("Missing command line argument", buffer.toString().trim());
    }

    @Test
    void secretsFailBeforeInit() {
        assertThrows(RuntimeException.class, () -> ConfigUtil.getSecret(parse("password = plain"), "password"));
        assertThrows(ConfigException.class, () -> ConfigUtil.createBean(parse("password = plain"), SecretsTest.Login.class));
    }

    /**
     * Captures what main prints by swapping System.out, which the finally block restores even when
     * main throws.
     */
    private static String runMain(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            ConfigUtil.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
