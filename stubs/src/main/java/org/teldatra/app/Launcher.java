// Stand-in for the host: starts the program. Loads the host tables and each plug-in's db.sql into
// MariaDB, creates the plug-ins' start classes, starts the stand-in servers the settings name and the
// scheduler, and serves the actions and pages of the plug-ins on 127.0.0.1 with embedded Tomcat.
package org.teldatra.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.Setup;
import org.teldatra.stub.AixflowApiServer;
import org.teldatra.stub.OneCServer;
import org.teldatra.util.Log;
import org.teldatra.util.sql.PreparedQuery;

import ru.bgcrm.servlet.ActionServlet;

public class Launcher {
    private static final Log log = Log.getLog();

    private static Tomcat tomcat;

    public static void main(String[] args) throws Exception {
        start(Setup.getSetup().getInt("http.port", 8080));
        tomcat.getServer().await();
    }

    /** Starts everything once; answers the HTTP port, a free one when port is 0. */
    public static synchronized int start(int port) throws Exception {
        Setup setup = Setup.getSetup();
        if (tomcat != null) {
            return tomcat.getConnector().getLocalPort();
        }
        loadSchema(setup);
        for (String name : setup.get("plugin.start", "").split(",")) {
            Class<?> clazz = loadClass(name.trim(), true);
            if (clazz != null) {
                clazz.getDeclaredConstructor().newInstance();
            }
        }
        if (setup.getInt("aixflow.stub.port", 0) > 0) {
            new AixflowApiServer(setup.get("aixflow.stub.apiKey"), setup.get("aixflow.stub.plan", "basic"),
                    setup.getInt("aixflow.stub.minutesLimit", 600)).start(setup.getInt("aixflow.stub.port", 0));
        }
        if (setup.getInt("onec.stub.port", 0) > 0) {
            new OneCServer().start(setup.getInt("onec.stub.port", 0));
        }
        startScheduler(setup);
        tomcat = startTomcat(port);
        return tomcat.getConnector().getLocalPort();
    }

    /** Runs host.sql, each db.sql on the class path, and adds the first user of the settings with its permissions. */
    private static void loadSchema(Setup setup) throws Exception {
        List<URL> scripts = new ArrayList<>();
        scripts.add(Launcher.class.getResource("/host.sql"));
        scripts.addAll(Collections.list(Launcher.class.getClassLoader().getResources("db.sql")));
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement()) {
            for (URL script : scripts) {
                String text;
                try (InputStream in = script.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String sql : text.split(";\\s*\\n")) {
                    if (!sql.replaceAll("(?m)^--.*$", "").isBlank()) {
                        st.execute(sql);
                    }
                }
            }
            try (var pq = new PreparedQuery(con, "INSERT IGNORE INTO user (id, title, login, pswd) VALUES (1, ?, ?, ?)")) {
                pq.addString(setup.get("user.title", "Administrator")).addString(setup.get("user.login", "admin"))
                        .addString(setup.get("user.pswd", "admin")).executeUpdate();
            }
            for (ConfigMap perm : setup.subIndexed("user.perm.").values()) {
                try (var pq = new PreparedQuery(con, "INSERT IGNORE INTO user_permission (user_id, action, config) VALUES (1, ?, ?)")) {
                    pq.addString(perm.get("action")).addString(perm.get("options", "").replace(';', '\n')).executeUpdate();
                }
            }
            con.commit();
        }
    }

    /** Runs each task scheduler.task.N.class every scheduler.task.N.seconds. */
    private static void startScheduler(Setup setup) throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "scheduler");
            thread.setDaemon(true);
            return thread;
        });
        for (ConfigMap task : setup.subIndexed("scheduler.task.").values()) {
            Class<?> clazz = loadClass(task.get("class", ""), true);
            if (clazz != null) {
                Runnable runnable = (Runnable) clazz.getDeclaredConstructor().newInstance();
                long seconds = task.getInt("seconds", 60);
                scheduler.scheduleWithFixedDelay(() -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        log.error("Task {} failed", clazz.getName(), e);
                    }
                }, seconds, seconds, TimeUnit.SECONDS);
            }
        }
    }

    private static Tomcat startTomcat(int port) throws Exception {
        Tomcat result = new Tomcat();
        Path base = Files.createTempDirectory("tomcat");
        result.setBaseDir(base.toString());
        result.setHostname("127.0.0.1");
        result.setPort(port);
        result.getConnector().setProperty("address", "127.0.0.1");
        result.getConnector().setURIEncoding("UTF-8");

        Path docBase = Files.createDirectories(base.resolve("webapp"));
        Context context = result.addWebapp("", docBase.toString());
        StandardRoot resources = new StandardRoot(context);
        for (File dir : webappDirs()) {
            resources.addPreResources(new DirResourceSet(resources, "/", dir.getAbsolutePath(), "/"));
        }
        context.setResources(resources);

        Wrapper wrapper = Tomcat.addServlet(context, "action", new ActionServlet(actionClasses()));
        wrapper.setMultipartConfigElement(new MultipartConfigElement(""));
        context.addServletMappingDecoded("*.do", "action");
        result.start();
        return result;
    }

    /** src/main/webapp of each plug-in folder beside stubs, the folder of the settings. */
    private static List<File> webappDirs() {
        List<File> result = new ArrayList<>();
        File[] dirs = Setup.resolve("").toFile().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File webapp = new File(dir, "src/main/webapp");
                if (webapp.isDirectory()) {
                    result.add(webapp);
                }
            }
        }
        return result;
    }

    /** Classes with ActionServlet.Action in the class folders of the class path. */
    private static List<Class<?>> actionClasses() throws IOException, URISyntaxException {
        List<Class<?>> result = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path dir = Path.of(entry);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("$")).forEach(p -> {
                    String name = dir.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    Class<?> clazz = loadClass(name, false);
                    if (clazz != null && clazz.isAnnotationPresent(ActionServlet.Action.class)) {
                        result.add(clazz);
                    }
                });
            }
        }
        return result;
    }

    private static Class<?> loadClass(String name, boolean initialize) {
        if (name.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(name, initialize, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            log.info("Class {} is not on the class path", name);
            return null;
        }
    }
}
