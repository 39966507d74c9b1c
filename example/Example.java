/*
 * Reads a HOCON file named by the first argument, resolves its substitutions, hands the whole
 * config to ConfigUtil.init and prints the App built from its app block. App's properties are
 * filled through its setters, and its server key is itself a block that fills a nested Server.
 */
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.time.Duration;
import java.util.List;

import lansaren.anvil.util.annotation.Hashed;
import lansaren.ember.util.ConfigUtil;

/**
 * Builds an App bean from the "app" block of the config file given, its password resolved.
 */
public class Example {
    public static void main(String[] args) {
        // resolve() replaces ${...} substitutions; the library's getters throw on any value left
        // unresolved. With no argument, args[0] throws ArrayIndexOutOfBoundsException.
        Config config = ConfigFactory.parseFile(new File(args[0])).resolve();
        // init has to come before createBean: ConfigUtilTest expects a @Hashed property to fail
        // before init, and SecretsTest resolves vault: and aws: references only after it.
        ConfigUtil.init(config);
        System.out.println(ConfigUtil.createBean(config, "app", App.class));
    }

    public static class App {
        private String name;
        @Hashed
        private String password;
        private Duration timeout;
        private List<String> users;
        private Server server;

        public void setName(String name) { this.name = name; }
        public void setPassword(String password) { this.password = password; }
        public void setTimeout(Duration timeout) { this.timeout = timeout; }
        public void setUsers(List<String> users) { this.users = users; }
        public void setServer(Server server) { this.server = server; }

        @Override
        public String toString() {
            return "App name=" + name + ", password=" + password + ", timeout=" + timeout + ", users=" + users + ", server=" + server;
        }
    }

    public static class Server {
        private String host;
        private int port;

        public void setHost(String host) { this.host = host; }
        public void setPort(int port) { this.port = port; }

        @Override
        public String toString() {
            return host + ":" + port;
        }
    }
}
