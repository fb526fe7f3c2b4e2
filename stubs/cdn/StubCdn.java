// Stand-in for the TalveRo configuration CDN, for tests and the README example only.
// Run: java stubs/cdn/StubCdn.java BIND_ADDRESS PORT DIR
// At start it makes an EC P-256 signing key and writes its public key (one-line Base64 of the
// X.509 SubjectPublicKeyInfo) to DIR/public.key; it serves HTTPS with DIR/tls.p12 and answers
// GET /ORG/PROJECT/jws.b64 with the compact ES256 JWS of DIR/ORG/PROJECT/payload.json.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubCdn {
    private static final Pattern PATH = Pattern.compile("^/([A-Za-z0-9_-]+)/([A-Za-z0-9_-]+)/jws\\.b64$");
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        String bind = args[0];
        int port = Integer.parseInt(args[1]);
        Path dir = Path.of(args[2]);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair signingKey = generator.generateKeyPair();

        KeyStore tls = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("tls.p12").toFile())) {
            tls.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(tls, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> handle(exchange, dir, signingKey.getPrivate()));
        // Each exchange on its own thread: a client may fetch its configuration while another of
        // its connections to this server is still in its handshake.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Written last, so a waiting runner sees the key only once the server answers.
        Files.writeString(dir.resolve("public.key"), Base64.getEncoder().encodeToString(signingKey.getPublic().getEncoded()));
        System.out.println("StubCdn listening on https://" + bind + ":" + port);
    }

    private static void handle(HttpExchange exchange, Path dir, PrivateKey key) throws java.io.IOException {
        try (exchange) {
            Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
            Path payload = matcher.matches() ? dir.resolve(matcher.group(1)).resolve(matcher.group(2)).resolve("payload.json") : null;
            if (!"GET".equals(exchange.getRequestMethod()) || payload == null || !Files.isRegularFile(payload)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = sign(Files.readAllBytes(payload), key).getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            System.err.println("StubCdn: " + e);
        }
    }

    private static String sign(byte[] payload, PrivateKey key) throws Exception {
        Base64.Encoder b64url = Base64.getUrlEncoder().withoutPadding();
        String signingInput = b64url.encodeToString("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + b64url.encodeToString(payload);
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(key);
        signer.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        return signingInput + "." + b64url.encodeToString(signer.sign());
    }
}
