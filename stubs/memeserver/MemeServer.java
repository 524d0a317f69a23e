// Stand-in for the app's meme server (memes.example and memes-api.example), which can't be had:
// a small working HTTPS server on 127.0.0.1:443 holding its own users, tokens, memes with their
// image files, and each user's favourites. JDK only. Start: MemeServer [--banned a,b]
// [--images DIR --user NAME] (the images become memes already uploaded by NAME).
package memeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request under /memeheaven/ goes through handle to the synchronized route, which picks a
 * reply from the path, the Host header, the first query parameter's name and decoded value, and
 * the user whose token is in the BOBAUTH header; an exception becomes a 500 carrying its text.
 * Image paths return the stored bytes or a 404, and uploader.php adds the img_upload part of a
 * POST as a new meme. On the API host, register and login decrypt two AES-encrypted Base64 fields
 * split by !~~~!. Other hosts serve the list, a token check that reports banned owners, and
 * favourites added or removed by the FAV header. Meme ids count up from 1 in upload order.
 */
public final class MemeServer {
    private static final String HOST = "https://memes.example/memeheaven/";
    // The key the app's ApplicationMeme.encrypt uses for the credentials.
    private static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);

    private static final class User {
        final String password;
        final String token;
        final Set<String> favorites = new LinkedHashSet<>();

        User(final String password, final String token) {
            this.password = password;
            this.token = token;
        }
    }

    private static final class Meme {
        final String id, md5, date, user, ext;
        final byte[] bytes;

        Meme(final String id, final byte[] bytes, final String user) throws Exception {
            this.id = id;
            this.bytes = bytes;
            this.user = user;
            this.md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            this.ext = isGif() ? "gif" : "png";
        }

        boolean isGif() {
            return bytes.length > 3 && new String(bytes, 0, 4, StandardCharsets.ISO_8859_1).equals("GIF8");
        }

        String record() {
            return "{" + id + "," + HOST + "img/" + id + "." + ext + "," + md5 + "," + date + "," + user + "," + (isGif() ? "1" : "0") + "}";
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Meme> memes = new ArrayList<>();
    private final Set<String> banned = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(final String[] args) throws Exception {
        start(args);
    }

    /** Starts a server with the given arguments (see the top of this file); stop it with stop(0). */
    public static HttpsServer start(final String... args) throws Exception {
        final MemeServer state = new MemeServer();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--banned")) state.banned.addAll(Arrays.asList(args[i + 1].split(",")));
        }
        for (int i = 0; i + 3 < args.length; i++) {
            if (args[i].equals("--images") && args[i + 2].equals("--user")) state.preload(new File(args[i + 1]), args[i + 3]);
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "memeserver").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/memeserver.p12"))) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/memeheaven/", state::handle);
        server.start();
        return server;
    }

    private synchronized void preload(final File folder, final String user) throws Exception {
        final File[] files = folder.listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|gif)"));
        if (files == null) return;
        Arrays.sort(files);
        users.putIfAbsent(user, new User(null, newToken()));
        for (final File file : files) memes.add(new Meme(String.valueOf(memes.size() + 1), Files.readAllBytes(file.toPath()), user));
    }

    private String newToken() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return String.format("%032x", new java.math.BigInteger(1, bytes));
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            final Reply reply = route(exchange);
            status = reply.status;
            body = reply.body;
        } catch (final Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;

        Reply(final int status, final String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(final int status, final byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply json(final boolean success, final String status, final String token) {
        return new Reply(200, "{\"success\":" + success + ",\"status\":\"" + status + "\"" + (token == null ? "" : ",\"token\":\"" + token + "\"") + "}");
    }

    private synchronized Reply route(final HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        final String name = query.contains("=") ? query.substring(0, query.indexOf('=')) : query;
        final String value = URLDecoder.decode(query.substring(name.length() + (query.contains("=") ? 1 : 0)), "UTF-8");
        final String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        final String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("BOBAUTH")));
        if (path.startsWith("/memeheaven/img/")) {
            for (final Meme meme : memes) {
                if (path.equals("/memeheaven/img/" + meme.id + "." + meme.ext)) return new Reply(200, meme.bytes);
            }
            return new Reply(404, "");
        }
        if (path.equals("/memeheaven/uploader.php")) {
            if (user == null || !exchange.getRequestMethod().equals("POST")) return new Reply(403, "");
            final byte[] image = imagePart(exchange);
            memes.add(new Meme(String.valueOf(memes.size() + 1), image, user));
            return new Reply(200, "uploaded");
        }
        if (host.startsWith("memes-api.example")) {
            if (name.equals("register") || name.equals("login")) return credentials(name, value);
            if (name.equals("user_memes")) return user == null ? new Reply(403, "") : list(value, null);
        } else {
            switch (name) {
                case "list":
                    return list(null, null);
                case "login": {
                    final String owner = tokens.get(value);
                    if (owner == null) return json(false, "error_login", null);
                    return banned.contains(owner) ? json(false, "banned", null) : json(true, "login", null);
                }
                case "get_user_favs":
                    return user == null ? new Reply(403, "") : list(null, users.get(user).favorites);
                case "update_user_fav": {
                    if (user == null) return new Reply(403, "");
                    final String id = String.valueOf(exchange.getRequestHeaders().getFirst("FAV"));
                    if (value.equals("1")) users.get(user).favorites.add(id);
                    else if (value.equals("2")) users.get(user).favorites.remove(id);
                    return new Reply(200, "ok");
                }
            }
        }
        return new Reply(400, "");
    }

    /** Memes as the app's list format, filtered by uploader or by a set of ids when given. */
    private Reply list(final String uploader, final Set<String> ids) {
        final StringBuilder out = new StringBuilder();
        for (final Meme meme : memes) {
            if ((uploader == null || uploader.equals(meme.user)) && (ids == null || ids.contains(meme.id))) out.append(meme.record());
        }
        return new Reply(200, out.toString());
    }

    private Reply credentials(final String action, final String data) throws Exception {
        final String[] parts = data.split("!~~~!");
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        final String name = new String(cipher.doFinal(Base64.getMimeDecoder().decode(parts[0])), StandardCharsets.UTF_8);
        final String password = new String(cipher.doFinal(Base64.getMimeDecoder().decode(parts[1])), StandardCharsets.UTF_8);
        User user = users.get(name);
        if (action.equals("register")) {
            if (!name.matches("[a-z0-9_]+")) return json(false, "invalid_chars", null);
            if (user != null) return json(false, "already_exists", null);
            user = new User(password, newToken());
            users.put(name, user);
            tokens.put(user.token, name);
            return json(true, "registered", user.token);
        }
        if (user == null || !password.equals(user.password)) return json(false, "error_login", null);
        if (banned.contains(name)) return json(false, "banned", null);
        tokens.put(user.token, name);
        return json(true, "login", user.token);
    }

    /** The bytes of the multipart part named img_upload. */
    private static byte[] imagePart(final HttpExchange exchange) throws IOException {
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        final byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        final int part = text.indexOf("name=\"img_upload\"");
        if (part < 0) throw new IOException("no img_upload part");
        final int start = text.indexOf("\r\n\r\n", part) + 4;
        final int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        return Arrays.copyOfRange(body, start, end);
    }
}
