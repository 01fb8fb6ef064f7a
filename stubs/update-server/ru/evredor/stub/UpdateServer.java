// Stand-in for the update server: on 127.0.0.1, behind HTTP Basic authentication with the
// credentials in Constants, it publishes a platform folder and an application folder as update4j
// configurations signed with update-sign.key, and the files they list. Everything is computed from
// the folders at start.
package ru.evredor.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.PlaceholderMatchType;
import org.update4j.Property;

import ru.evredor.Constants;

/**
 * Runs an HTTP server on the loopback address, behind HTTP Basic authentication, that serves two
 * signed update4j configurations, platform.xml and application.xml, plus the files they list under
 * /platform/ and /application/; any other path gets 404. The application config also carries the
 * properties and the launcher class. File contents are read from disk on each request, but the
 * listing, hashes and signatures are fixed in the constructor, so later changes to the folders
 * leave them out of date.
 */
public class UpdateServer {
    public static final Path PRIVATE_KEY = Paths.get("stubs", "update-server", "update-sign.key");
    public static final String LAUNCHER_CLASS = "ru.evredor.stub.BusinessApplication";

    private final HttpServer server;
    private final Map<String, byte[]> configs = new HashMap<>();
    private final Map<String, Path> files = new HashMap<>();

    /**
     * Arguments: port, platform folder, application folder, appName, appVersion, then any
     * key=value properties of the application config.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("appName", args[3]);
        properties.put(Constants.UPDATER_PROP_APP_VERSION, args[4]);
        for (String property : List.of(args).subList(5, args.length)) {
            String[] keyValue = property.split("=", 2);
            properties.put(keyValue[0], keyValue[1]);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), properties);
        System.out.println("update server: " + server.url("platform.xml") + " and " + server.url("application.xml"));
    }

    public UpdateServer(int port, Path platformDir, Path applicationDir, Map<String, String> applicationProperties)
            throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PrivateKey key = readPrivateKey();
        publish("platform", platformDir, Configuration.builder()
                .basePath("${" + Constants.SYS_PROP_INSTALL_DIR + "}"), key);
        publish("application", applicationDir, Configuration.builder()
                .basePath("${" + Constants.SYS_PROP_INSTALL_DIR + "}/${appName}/${appVersion}")
                .properties(applicationProperties.entrySet().stream()
                        .map(e -> new Property(e.getKey(), e.getValue())).toList())
                .launcher(LAUNCHER_CLASS), key);

        server.createContext("/", this::handle).setAuthenticator(new BasicAuthenticator("update") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return Constants.HTTP_AUTH_USERNAME.equals(user) && Constants.HTTP_AUTH_PASSWORD.equals(password);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Lists every file under dir at its relative path (jars on the classpath) and signs the
     * config. installDir is the client's; here it only lets the builder resolve the base path.
     */
    private void publish(String name, Path dir, Configuration.Builder builder, PrivateKey key) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                String relative = dir.relativize(file).toString().replace('\\', '/');
                files.put("/" + name + "/" + relative, file);
                builder.file(FileMetadata.readFrom(file).path(relative).classpath(relative.endsWith(".jar")));
            }
        }
        Configuration config = builder.baseUri(url(name + "/"))
                .matchAndReplace(PlaceholderMatchType.NONE)
                .dynamicProperty(Constants.SYS_PROP_INSTALL_DIR, dir.toAbsolutePath().toString())
                .signer(key)
                .build();
        configs.put("/" + name + ".xml", config.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = configs.containsKey(path) ? configs.get(path)
                : files.containsKey(path) ? Files.readAllBytes(files.get(path)) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    public static PrivateKey readPrivateKey() throws Exception {
        String base64 = Files.readString(PRIVATE_KEY).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
