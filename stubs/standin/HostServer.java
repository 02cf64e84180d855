// Stand-in for the outside hosts the code calls (analytics collector, crash-report server, the app's
// web APIs): a plain HTTP server on this machine. Tests point the code's host names at 127.0.0.1 with
// -Djdk.net.hosts.file and hand each server a Handler that computes the reply from the request and the
// test's own data; every request is kept so the test can read what the code sent. startHttps serves
// https with the key of the test trust store (-Djavax.net.ssl.trustStore), which the code then trusts.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HostServer {

    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        Request(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        /** The query parameters, then the url-encoded form fields of the body, decoded. */
        public Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<String, String>();
            decodeInto(query, params);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeInto(body, params);
            }
            return params;
        }

        private static void decodeInto(String text, Map<String, String> out) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // Names and values are percent-decoded as UTF-8; a repeated name keeps only its
                // last value, and a form field in the body overrides a query parameter of the same
                // name.
                out.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    public static final class Reply {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        private byte[] bytes;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body == null ? "" : body;
        }

        /** A binary reply (a zip, an image). */
        public Reply(int status, byte[] bytes) {
            this(status, "");
            this.bytes = bytes;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

    private HostServer(HttpServer server, final Handler handler) throws IOException {
        this.server = server;
        server.createContext("/", exchange -> {
            // The body is always decoded as UTF-8 text, so bytes that are not valid UTF-8, such as
            // a binary upload, reach the handler and the request log as replacement characters
            // rather than as the bytes sent.
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    read(exchange.getRequestBody()));
            for (String name : exchange.getRequestHeaders().keySet()) {
                request.headers.put(name, String.join(", ", exchange.getRequestHeaders().get(name)));
            }
            requests.add(request);
            Reply reply;
            try {
                reply = handler.handle(request);
            } catch (RuntimeException e) {
                // A RuntimeException from the handler is answered as status 500 with the
                // exception's text as body; an IOException from the handler is not caught here.
                reply = new Reply(500, String.valueOf(e));
            }
            for (Map.Entry<String, String> e : reply.headers.entrySet()) {
                exchange.getResponseHeaders().add(e.getKey(), e.getValue());
            }
            byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public static HostServer start(int port, Handler handler) throws IOException {
        return new HostServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), handler);
    }

    public static HostServer startHttps(int port, Handler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        // The trust store file doubles as the server's key store, so it must be PKCS12 and hold
        // the server's private key under the trust-store password, which is empty when that
        // property is unset.
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return new HostServer(server, handler);
    }

    /** The next request the server received, waiting up to the given time; null if none came. */
    public Request next(long timeoutMillis) throws InterruptedException {
        return requests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
