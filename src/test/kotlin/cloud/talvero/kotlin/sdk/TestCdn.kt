/*
 * Helpers shared by the tests: the CDN server's host and port, the files it keeps in
 * TALVERO_STUB_DIR, the four hashes of its certificate, JSON builders for pins and domains,
 * publishing under new org and project names, and an HTTPS GET through a given socket factory.
 * publish only writes payload.json. The server signs that file on each request, so a test can
 * publish and set up right away.
 */
package cloud.talvero.kotlin.sdk

import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Test helpers around the stand-in CDN that stubs/cdn/run.sh starts at https://cdn.talvero.test:8443.
 */
object TestCdn {
    const val HOST = "cdn.talvero.test"
    const val PORT = 8443
    /**
     * If the variable is unset, loading this object fails with the given message.
     */
    val dir = File(checkNotNull(System.getenv("TALVERO_STUB_DIR")) { "run the tests through stubs/cdn/run.sh" })
    /**
     * public.key is read again on every access rather than kept.
     */
    val publicKey: String get() = File(dir, "public.key").readText().trim()
    val pem: String = File(dir, "tls.pem").readText()
    val cert = CertificateFactory.getInstance("X.509").generateCertificate(pem.byteInputStream()) as X509Certificate

    private val counter = AtomicInteger()

    fun b64(algorithm: String, bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(bytes))

    /**
     * These four values match the four pin kinds. The first two hash the whole DER certificate,
     * the last two only its SubjectPublicKeyInfo.
     */
    val sha256 = b64("SHA-256", cert.encoded)
    val sha512 = b64("SHA-512", cert.encoded)
    val spkiSha256 = b64("SHA-256", cert.publicKey.encoded)
    val spkiSha512 = b64("SHA-512", cert.publicKey.encoded)

    fun now() = System.currentTimeMillis() / 1000

    /**
     * pin("sha256", "abc", 5) gives {"sha256":"abc","expires_at":5}, and without expiresAt it
     * gives {"sha256":"abc"}. Values are inserted without escaping.
     */
    fun pin(key: String, value: String, expiresAt: Long? = null) =
        """{"$key":"$value"${expiresAt?.let { ",\"expires_at\":$it" } ?: ""}}"""

    fun domain(name: String, vararg pins: String) =
        """{"domain":"$name","last_updated":${now()},"pins":[${pins.joinToString(",")}]}"""

    fun url(org: String, project: String) = URL("https://$HOST:$PORT/$org/$project/jws.b64")

    /** Publishes a configuration under a new ORG/PROJECT and returns them. */
    fun publish(vararg domains: String, iat: Long = now(), nbf: Long = iat): Pair<String, String> {
        // Each call takes the next number, giving org1/project1, then org2/project2, and so on, so
        // payloads within one JVM never overwrite each other.
        val n = counter.incrementAndGet()
        val org = "org$n"
        val project = "project$n"
        File(dir, "$org/$project").mkdirs()
        File(dir, "$org/$project/payload.json").writeText("""{"iat":$iat,"nbf":$nbf,"domains":[${domains.joinToString(",")}]}""")
        return org to project
    }

    fun configuration(org: String, project: String, mode: TalveRoMode = TalveRoMode.STRICT, key: String = publicKey) =
        TalveRoConfiguration(org, project, key, mode, url(org, project))

    /** A new instance set up with a configuration that lists these domains. */
    fun pinned(vararg domains: String, mode: TalveRoMode = TalveRoMode.STRICT): TalveRo {
        val (org, project) = publish(*domains)
        // The instance id "orgN-projectN" is new on each call, so every result is set up exactly
        // once.
        return TalveRo.instance("$org-$project").also { it.setupBlocking(configuration(org, project, mode)) }
    }

    /**
     * This is published once, on the first get, with HOST listed and no pins. It only serves as a
     * URL that answers 200.
     */
    private val someConfigurationURL by lazy { publish(domain(HOST)).let { (org, project) -> url(org, project) } }

    /** HTTPS GET of a configuration on the stand-in through this factory; returns the status. */
    fun get(factory: SSLSocketFactory): Int {
        val connection = someConfigurationURL.openConnection() as HttpsURLConnection
        connection.sslSocketFactory = factory
        try {
            // Reading responseCode connects and runs the handshake through the given factory, so a
            // refused certificate surfaces here as an SSLException. The finally still disconnects.
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
