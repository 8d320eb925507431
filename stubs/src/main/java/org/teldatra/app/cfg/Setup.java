// Stand-in for the host: the settings of the whole program and its database connections.
package org.teldatra.app.cfg;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.teldatra.util.Log;

public class Setup extends Preferences {
    private static final Log log = Log.getLog();

    private static volatile Setup setup;

    private final Map<Class<?>, Config> configs = new ConcurrentHashMap<>();

    private Setup(String data) {
        super(data);
    }

    /** Settings read from the file named by the system property "setup", stubs/setup.properties by default. */
    public static Setup getSetup() {
        if (setup == null) {
            synchronized (Setup.class) {
                if (setup == null) {
                    load(getFile());
                }
            }
        }
        return setup;
    }

    /** Reads the settings anew from the file. */
    public static void load(Path path) {
        try {
            setup = new Setup(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Settings not readable: " + path.toAbsolutePath(), e);
        }
    }

    public static Path getFile() {
        return Path.of(System.getProperty("setup", "stubs/setup.properties"));
    }

    /** A path relative to the project folder, the one that holds stubs/. */
    public static Path resolve(String path) {
        return getFile().toAbsolutePath().getParent().getParent().resolve(path);
    }

    /**
     * The plug-in config built through its (ConfigMap) constructor. A config that stops its init
     * is built without settings, with its defaults; null when it cannot be built.
     */
    @SuppressWarnings("unchecked")
    public <T extends Config> T getConfig(Class<T> clazz) {
        return (T) configs.computeIfAbsent(clazz, c -> {
            try {
                Constructor<T> constructor = clazz.getDeclaredConstructor(ConfigMap.class);
                constructor.setAccessible(true);
                try {
                    return constructor.newInstance(this);
                } catch (InvocationTargetException e) {
                    if (!(e.getCause() instanceof Config.InitStopException)) {
                        throw e;
                    }
                    return constructor.newInstance((ConfigMap) null);
                }
            } catch (ReflectiveOperationException e) {
                log.error("Config {} not built", clazz.getName(), e);
                return null;
            }
        });
    }

    /** A new connection with autoCommit off; the caller closes it. */
    public Connection getDBConnectionFromPool() throws SQLException {
        Connection con = DriverManager.getConnection(get("db.url"), get("db.user"), get("db.pswd", ""));
        con.setAutoCommit(false);
        return con;
    }
}
