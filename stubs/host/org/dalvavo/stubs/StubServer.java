// Stand-in for every outside web server the apps call: the image search engines, Picasa Web
// Albums, Flickr (OAuth sign-in and REST), the Facebook Graph API and the image hosts their answers
// name. It runs on 127.0.0.1 as the JVM's HTTP proxy: plain requests come with an absolute URI,
// https ones through CONNECT, then TLS with a certificate made here (keytool) naming every host.
// StubApis computes the answers from a folder of images (StubImages).
package org.dalvavo.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class StubServer {

    /** The Google account token ("lh2") Picasa Web Albums accepts; any other is refused with 403. */
    public static volatile String validGoogleToken = "stub-google-lh2-token";

    /**
     * When false, Google's results page (www.google.com/search) holds no results, so the app's
     * Google feed falls back to the AJAX API.
     */
    public static volatile boolean googleResultsPage = true;

    /**
     * When not negative, a body longer than this is cut off after this many bytes and the
     * connection reset, as when a connection drops partway through a download.
     */
    public static volatile int dropAfter = -1;

    /** The app's Flickr consumer key and secret (FlickrFeed.API_KEY, FlickrApi.API_SECRET). */
    public static final String FLICKR_KEY = "YOUR_FLICKR_API_KEY";
    public static final String FLICKR_SECRET = "YOUR_FLICKR_API_SECRET";

    /** Every https host the apps call; the certificate names them all. */
    static final String[] TLS_HOSTS = { "www.google.com", "commons.wikimedia.org", "api.flickr.com",
            "www.flickr.com", "picasaweb.google.com", "www.googleapis.com", "api.500px.com",
            "graph.facebook.com" };

    private static final String PASSWORD = "changeit";

    private final ServerSocket serverSocket;
    private final ExecutorService threads;
    private final SSLSocketFactory tls;
    private final StubApis apis;

    /**
     * Starts the server on an ephemeral port with the images of imagesDir (drawn samples when
     * null) and points the JVM at it: http(s).proxyHost/Port, http.nonProxyHosts (only this
     * machine goes direct) and javax.net.ssl.trustStore (+Password, Type) holding its certificate.
     */
    public static StubServer start(File imagesDir) throws IOException {
        StubServer server = new StubServer(imagesDir == null ? StubImages.makeSamples() : imagesDir);
        String port = String.valueOf(server.getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        System.setProperty("javax.net.ssl.trustStore", new File(certificateDir(), "trust.jks").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        return server;
    }

    private StubServer(File imagesDir) throws IOException {
        apis = new StubApis(new StubImages(imagesDir));
        try {
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(certificateDir(), "server.jks"))) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD.toCharArray());
            // The first provider's TLS: the JDK's, or Conscrypt under Robolectric (the JDK's does
            // not start once Conscrypt is the first provider).
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException("TLS set-up failed", e);
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-web-server");
            thread.setDaemon(true);
            return thread;
        });
        threads.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    threads.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        threads.shutdownNow();
    }

    /**
     * The key store and trust store, made once with keytool and kept in the temporary folder (the
     * JVM's default SSL context keeps the trust store it read first, so later servers reuse it).
     */
    private static synchronized File certificateDir() throws IOException {
        String names = "SAN=dns:" + String.join(",dns:", TLS_HOSTS);
        File dir = new File(System.getProperty("java.io.tmpdir"),
                "dalvavo-stub-tls-" + Integer.toHexString(names.hashCode()));
        if (!new File(dir, "trust.jks").exists()) {
            File work = Files.createTempDirectory("stub-tls").toFile();
            String keys = new File(work, "server.jks").getPath(), cert = new File(work, "server.cer").getPath();
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=DalvaVo stub web server", "-ext", names, "-keystore", keys,
                    "-storetype", "JKS", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "stub", "-keystore", keys, "-storepass", PASSWORD, "-file", cert);
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert,
                    "-keystore", new File(work, "trust.jks").getPath(), "-storetype", "JKS", "-storepass", PASSWORD);
            // Another process may have made it meanwhile; then its copy is used.
            work.renameTo(dir);
        }
        return dir;
    }

    private static void keytool(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** One connection, one request: CONNECT opens a TLS tunnel whose request is then answered. */
    private void serve(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(30000);
            String[] head = readHead(plain.getInputStream());
            if (head == null) {
                return;
            }
            String[] line = head[0].split(" ");
            if (line[0].equals("CONNECT")) {
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                plain.getOutputStream().flush();
                String host = line[1].substring(0, line[1].lastIndexOf(':'));
                try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, host, plain.getPort(), true)) {
                    secure.setUseClientMode(false);
                    head = readHead(secure.getInputStream());
                    if (head != null) {
                        exchange(head, "https", secure.getInputStream(), secure.getOutputStream(), plain);
                    }
                }
            } else {
                exchange(head, "http", plain.getInputStream(), plain.getOutputStream(), plain);
            }
        } catch (IOException e) {
            System.err.println("StubServer: " + e);
        }
    }

    /** The request line and header lines, read byte by byte so nothing after them is consumed. */
    public static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                return head.toString(StandardCharsets.ISO_8859_1).trim().split("\r\n");
            }
        }
        return null;
    }

    private void exchange(String[] head, String scheme, InputStream in, OutputStream out, Socket socket)
            throws IOException {
        Request request = new Request();
        String[] line = head[0].split(" ");
        request.method = line[0];
        String target = line[1];
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            request.headers.put(head[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), head[i].substring(colon + 1).trim());
        }
        String host = request.headers.get("host");
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            host = target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        request.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int question = target.indexOf('?');
        request.path = question < 0 ? target : target.substring(0, question);
        request.base = scheme + "://" + request.host;
        addParameters(request, question < 0 ? "" : target.substring(question + 1));
        String length = request.headers.get("content-length");
        if (length != null) {
            String body = new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
            if (String.valueOf(request.headers.get("content-type")).startsWith("application/x-www-form-urlencoded")) {
                addParameters(request, body);
            }
        }
        Response response;
        try {
            response = apis.answer(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = new Response(500, "text/plain", e.toString());
        }
        if (response.status == 404) {
            System.err.println("StubServer: no answer for " + request.method + " " + request.base + target);
        }
        StringBuilder reply = new StringBuilder("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
        reply.append("Content-Type: ").append(response.type).append("\r\n");
        reply.append("Content-Length: ").append(response.body.length).append("\r\n");
        if (response.location != null) {
            reply.append("Location: ").append(response.location).append("\r\n");
        }
        reply.append("Connection: close\r\n\r\n");
        out.write(reply.toString().getBytes(StandardCharsets.ISO_8859_1));
        int drop = dropAfter;
        if (!request.method.equals("HEAD") && drop >= 0 && response.body.length > drop) {
            out.write(response.body, 0, drop);
            out.flush();
            socket.setSoLinger(true, 0);
            socket.close();
            return;
        }
        if (!request.method.equals("HEAD")) {
            out.write(response.body);
        }
        out.flush();
    }

    private static void addParameters(Request request, String query) {
        for (String pair : query.split("&")) {
            if (pair.length() > 0) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                request.parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static String reason(int status) {
        switch (status) {
        case 200: return "OK";
        case 302: return "Found";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        default: return "Internal Server Error";
        }
    }

    static class Request {
        String method;
        /** scheme://host, lower-case, without port */
        String base;
        String host;
        String path;
        /** Query (and form body) parameters, decoded, in the order sent. */
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        /** Header names in lower case. */
        Map<String, String> headers = new LinkedHashMap<String, String>();

        String get(String name, String otherwise) {
            String value = parameters.get(name);
            return value == null ? otherwise : value;
        }

        int getInt(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name, ""));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    static class Response {
        int status;
        String type;
        byte[] body;
        String location;

        Response(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
