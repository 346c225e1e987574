// Stand-in for Mojang's servers, which can't be reached here: the API (api.mojang.com: an account's id by name)
// and the session server (sessionserver.mojang.com: an account's profile with its signed skin textures), written
// for this project. It answers from the profiles it is given (name and skin address, by hand or from a settings file
// such as stubs/run/mojang-accounts.properties): the id is derived from the
// name, the textures value is built from the profile as Mojang builds it and signed with this stand-in's own RSA key.
// Only the JDK's HTTP server is used, so it also runs alone:
//   java -cp target/classes standin.MojangStandIn <port> <name>=<skin url> ...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MojangStandIn implements AutoCloseable {
    private static final String PROFILES = "/users/profiles/minecraft/";
    private static final String SESSION = "/session/minecraft/profile/";

    private final HttpServer server;
    private final KeyPair keys;
    private final Map<String, Profile> byName = new ConcurrentHashMap<>();
    private final Map<String, Profile> byId = new ConcurrentHashMap<>();

    private static final class Profile {
        final String id;
        final String name;
        final String skinUrl;

        Profile(String id, String name, String skinUrl) {
            this.id = id;
            this.name = name;
            this.skinUrl = skinUrl;
        }
    }

    /** Listens on 127.0.0.1:{@code port} (0: any free port). */
    public MojangStandIn(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** An account named {@code name} whose skin is at {@code skinUrl}; returns its id (32 hex digits). */
    public String addProfile(String name, String skinUrl) {
        String id = UUID.nameUUIDFromBytes(("MojangStandIn:" + name.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Profile profile = new Profile(id, name, skinUrl);
        byName.put(name.toLowerCase(Locale.ROOT), profile);
        byId.put(id, profile);
        return id;
    }

    /** The accounts of a settings file, one {@code <name> = <skin address>} line each (java.util.Properties). */
    public void addProfiles(Path accounts) throws IOException {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(accounts, StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        for (String name : properties.stringPropertyNames()) {
            System.out.println(name + " -> " + addProfile(name, properties.getProperty(name)));
        }
    }

    /** The key that verifies the textures signatures this stand-in hands out. */
    public PublicKey getPublicKey() {
        return keys.getPublic();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Profile profile;
            if (path.startsWith(PROFILES)) {
                profile = byName.get(path.substring(PROFILES.length()).toLowerCase(Locale.ROOT));
                if (profile != null) {
                    answer(exchange, 200, "{\"id\":\"" + profile.id + "\",\"name\":\"" + json(profile.name) + "\"}");
                    return;
                }
            } else if (path.startsWith(SESSION)) {
                profile = byId.get(path.substring(SESSION.length()).toLowerCase(Locale.ROOT));
                if (profile != null) {
                    boolean signed = "unsigned=false".equals(exchange.getRequestURI().getQuery());
                    answer(exchange, 200, sessionProfile(profile, signed));
                    return;
                }
            } else {
                answer(exchange, 404, "{\"error\":\"Not Found\",\"path\":\"" + json(path) + "\"}");
                return;
            }
            answer(exchange, 204, null);
        } catch (Exception e) {
            answer(exchange, 500, "{\"error\":\"" + json(String.valueOf(e)) + "\"}");
        }
    }

    /** The profile as the session server gives it: textures value (base64 JSON) and, if asked, its signature. */
    private String sessionProfile(Profile profile, boolean signed) throws Exception {
        String textures = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + profile.id
                + "\",\"profileName\":\"" + json(profile.name) + "\",\"signatureRequired\":" + signed
                + ",\"textures\":{\"SKIN\":{\"url\":\"" + json(profile.skinUrl) + "\"}}}";
        String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
        String property = "{\"name\":\"textures\",\"value\":\"" + value + "\"";
        if (signed) {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(value.getBytes(StandardCharsets.UTF_8));
            property += ",\"signature\":\"" + Base64.getEncoder().encodeToString(signature.sign()) + "\"";
        }
        return "{\"id\":\"" + profile.id + "\",\"name\":\"" + json(profile.name) + "\",\"properties\":[" + property + "}]}";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        MojangStandIn standIn = new MojangStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] profile = args[i].split("=", 2);
            System.out.println(profile[0] + " -> " + standIn.addProfile(profile[0], profile[1]));
        }
        System.out.println("Mojang stand-in on 127.0.0.1:" + standIn.getPort());
    }
}
