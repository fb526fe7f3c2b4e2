/*
 * Runs each job of the public TalveRo surface against the HTTPS CDN server that TestCdn points at:
 * instance lookup, setup and verify, certificate fetching, log output, the socket factory and
 * trust manager it hands out, the per-thread trust manager, and CertificateUtils. Most tests
 * publish their own configuration through TestCdn and use their own instance, so their pins do not
 * mix. The per-thread test sets up the default TalveRo instead. Refusals are expected as
 * SSLException from a handshake, as CertificateException from a direct trust check, or as a
 * TalveRoError subtype from verify.
 */
package cloud.talvero.kotlin.sdk

import cloud.talvero.kotlin.sdk.TestCdn.HOST
import cloud.talvero.kotlin.sdk.TestCdn.PORT
import cloud.talvero.kotlin.sdk.TestCdn.cert
import cloud.talvero.kotlin.sdk.TestCdn.domain
import cloud.talvero.kotlin.sdk.TestCdn.pin
import cloud.talvero.kotlin.sdk.implementation.ssl.TalveRoSSLSocketFactoryImplementation
import cloud.talvero.kotlin.sdk.implementation.utils.CertificateUtils
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** One test a job of the public surface (shared/JOBS.md), through the stand-in CDN. */
class TalveRoJobsTest {
    /**
     * rightPin holds the SHA-256 of the server certificate. wrongPin puts the SHA-512 value under
     * the sha256 key: it is well-formed, but it never equals the certificate's SHA-256.
     */
    private val rightPin = domain(HOST, pin("sha256", TestCdn.sha256))
    private val wrongPin = domain(HOST, pin("sha256", TestCdn.sha512))

    /**
     * With a null store the factory uses the JVM's default trust anchors. With a given KeyStore,
     * exactly its entries become the anchors. The first X509TrustManager the factory returns is
     * used.
     */
    private fun systemTrustManager(trusted: KeyStore? = null): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(trusted) }.trustManagers.filterIsInstance<X509TrustManager>().first()

    /**
     * Null key managers and a null SecureRandom mean no client certificate and default randomness,
     * so the given trust manager alone decides on the server.
     */
    private fun contextWith(trustManager: X509TrustManager): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory

    @Test
    fun `instances - one per id, default and blank ids refused`() {
        // The same id yields the very same object and different ids yield different objects.
        // "default" and blank ids are refused with IllegalArgumentException.
        assertSame(TalveRo.instance("jobs-a"), TalveRo.instance("jobs-a"))
        assertFalse(TalveRo.instance("jobs-a") === TalveRo.instance("jobs-b"))
        assertFailsWith<IllegalArgumentException> { TalveRo.instance("default") }
        assertFailsWith<IllegalArgumentException> { TalveRo.instance("  ") }
    }

    @Test
    fun `setup then verify the certificate and its PEM`() = runBlocking {
        val (org, project) = TestCdn.publish(rightPin)
        val talveRo = TalveRo.instance("jobs-verify")
        talveRo.setup(TestCdn.configuration(org, project))
        // Verify is called with both the parsed X509Certificate and its PEM text. Both must pass
        // against the same published pin.
        talveRo.verify(HOST, cert)
        talveRo.verify(HOST, TestCdn.pem)
    }

    @Test
    fun `fetchCertificate returns the server's leaf certificate as PEM`() {
        // The PEM returned from the live server must start with the standard header and decode to
        // the same DER bytes as the certificate in tls.pem.
        val pem = TalveRo.fetchCertificateBlocking(HOST, PORT)
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"))
        assertContentEquals(cert.encoded, CertificateUtils.parsePemCertificate(pem).encoded)
    }

    @Test
    fun `setLogLevel - INFO prints info lines and no debug, NONE prints nothing`() {
        val talveRo = TalveRo.instance("jobs-log")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Log lines are written to System.out, so stdout is swapped for a buffer. The finally
        // restores it even when setup or verify throws.
        System.setOut(PrintStream(out, true))
        try {
            talveRo.setLogLevel(TalveRoLogLevel.INFO)
            val (org, project) = TestCdn.publish(rightPin)
            talveRo.setupBlocking(TestCdn.configuration(org, project))
            // The level drops to NONE before a failing verify. The later check that no [ERROR]
            // line appears then shows that NONE silences the error that verify raises.
            talveRo.setLogLevel(TalveRoLogLevel.NONE)
            assertFailsWith<TalveRoError.InvalidServerCert> { talveRo.verifyBlocking(HOST, "not a certificate") }
        } finally {
            System.setOut(stdout)
        }
        // Only lines tagged with this instance's id are kept, so output from other instances
        // sharing stdout does not count.
        val lines = out.toString().lines().filter { "[jobs-log]" in it }
        // The first kept line must look like "[123] TalveRo [jobs-log] [INFO]: TalveRo log level
        // changed to: INFO", with any run of digits in the first brackets.
        assertTrue(lines.first().matches(Regex("""\[\d+] TalveRo \[jobs-log] \[INFO]: TalveRo log level changed to: INFO""")))
        assertTrue(lines.any { "setup completed successfully" in it })
        assertTrue(lines.none { "[DEBUG]" in it || "[ERROR]" in it })
    }

    @Test
    fun `makeSSLSocketFactory - pinned handshake passes, a wrong pin fails it`() {
        // TestCdn.get returns the HTTP status, so 200 means the pinned handshake was accepted. The
        // wrong pin has to surface as an SSLException from the same request.
        assertEquals(200, TestCdn.get(TestCdn.pinned(rightPin).makeSSLSocketFactory()))
        assertFailsWith<SSLException> { TestCdn.get(TestCdn.pinned(wrongPin).makeSSLSocketFactory()) }
    }

    @Test
    fun `makeTrustManager - an SSLContext on it pins`() {
        // This is the same pair of cases through a plain SSLContext built on makeTrustManager
        // instead of the ready-made factory.
        assertEquals(200, TestCdn.get(contextWith(TestCdn.pinned(rightPin).makeTrustManager())))
        assertFailsWith<SSLException> { TestCdn.get(contextWith(TestCdn.pinned(wrongPin).makeTrustManager())) }
    }

    @Test
    fun `hostname-aware factory hands the host name to a ContextAwareTrustManager`() {
        fun connect(talveRo: TalveRo) {
            // The internal trust manager wraps the JVM's default one and the instance's _impl,
            // which holds the configuration published for this call.
            val trustManager = cloud.talvero.kotlin.sdk.implementation.ssl.trustmanager.TalveRoTrustManager(
                systemTrustManager(), talveRo._impl
            )
            val factory = TalveRoSSLSocketFactoryImplementation(contextWith(trustManager), trustManager)
            // Asking for the output stream is what forces the handshake here. Nothing is written,
            // and use closes the socket.
            factory.createSocket(HOST, PORT).use { it.getOutputStream() }
        }
        connect(TestCdn.pinned(rightPin))
        assertFailsWith<SSLException> { connect(TestCdn.pinned(wrongPin)) }
    }

    @Test
    fun `per-thread trust manager pins the thread's host name against TalveRo default`() {
        val (org, project) = TestCdn.publish(rightPin)
        TalveRo.setupBlocking(TestCdn.configuration(org, project))
        // This public trust manager is built without an instance. It is checked against the
        // default TalveRo, which was set up just before with rightPin.
        val factory = contextWith(cloud.talvero.kotlin.sdk.ssl.TalveRoTrustManager(systemTrustManager()))
        fun handshake(hostname: String) {
            // The hostname is set before each handshake. The handshake runs on the calling thread,
            // so the check sees the name set here.
            cloud.talvero.kotlin.sdk.ssl.TalveRoTrustManager.setHostname(hostname)
            factory.createSocket(HOST, PORT).use { (it as SSLSocket).startHandshake() }
        }
        handshake(HOST)
        // A host name the configuration does not list is refused in STRICT mode.
        assertFailsWith<SSLException> { handshake("unlisted.example.org") }

        // A trusted certificate that only shares the serial number of one that passed is checked anew.
        val twin = sameSerialCertificate()
        // Both certificates are trust anchors, so the default validation accepts either one and
        // only the pin check can refuse the twin.
        val trustsBoth = systemTrustManager(
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("a", cert); setCertificateEntry("b", twin) }
        )
        val trustManager = cloud.talvero.kotlin.sdk.ssl.TalveRoTrustManager(trustsBoth)
        fun check(certificate: X509Certificate) {
            cloud.talvero.kotlin.sdk.ssl.TalveRoTrustManager.setHostname(HOST)
            // checkServerTrusted is called directly with a one-element chain, so no handshake is
            // needed. "ECDHE_ECDSA" is a server authType string.
            trustManager.checkServerTrusted(arrayOf(certificate), "ECDHE_ECDSA")
        }
        check(cert)
        // cert passed on this same trust manager just before. A CertificateException for twin,
        // whose SHA-256 differs from the pin, shows that the earlier pass is not carried over to
        // it.
        assertFailsWith<CertificateException> { check(twin) }
    }

    /** A self-signed certificate for HOST with a key of its own and the stand-in certificate's serial number. */
    private fun sameSerialCertificate(): X509Certificate {
        // openssl makes a new P-256 key and discards it to /dev/null. It prints a self-signed PEM
        // with CN and subjectAltName set to HOST and with cert's serial in hex. It needs openssl
        // on the PATH.
        val process = ProcessBuilder(
            "openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:P-256", "-nodes",
            "-keyout", "/dev/null", "-subj", "/CN=$HOST", "-addext", "subjectAltName=DNS:$HOST",
            "-set_serial", "0x" + cert.serialNumber.toString(16), "-days", "1"
        ).start()
        // stdout is read to the end before waitFor, so the process cannot stall on a full pipe. A
        // non-zero exit fails the test.
        return CertificateUtils.parsePemCertificate(process.inputStream.bufferedReader().readText().also { assertEquals(0, process.waitFor()) })
    }

    @Test
    fun `CertificateUtils - names, one-label wildcards and five minutes of grace`() {
        // The server certificate carries exactly two names: HOST and *.talvero.test.
        assertEquals(setOf(HOST, "*.talvero.test"), CertificateUtils.extractDomains(cert))
        // A wildcard covers exactly one label: api.talvero.test matches, while a.b.talvero.test
        // (two labels) and the bare talvero.test do not.
        assertTrue(CertificateUtils.matchesWildcardPattern("api.talvero.test", "*.talvero.test"))
        assertFalse(CertificateUtils.matchesWildcardPattern("a.b.talvero.test", "*.talvero.test"))
        assertFalse(CertificateUtils.matchesWildcardPattern("talvero.test", "*.talvero.test"))
        assertTrue(CertificateUtils.isCertificateValidForDomain(cert, "api.talvero.test"))
        // The PEM is rejoined with a space and CRLF after each line, so parsing must tolerate
        // trailing spaces and CR characters.
        assertContentEquals(cert.encoded, CertificateUtils.parsePemCertificate(TestCdn.pem.lines().joinToString(" \r\n")).encoded)

        // "-1d-2M" starts the one-day certificate one day and two minutes ago, so it expired two
        // minutes ago and is still inside the five-minute grace. "-1d-10M" expired ten minutes ago
        // and is refused.
        CertificateUtils.validateCertificate(expiredCertificate("-1d-2M"), HOST)
        assertFailsWith<IllegalArgumentException> { CertificateUtils.validateCertificate(expiredCertificate("-1d-10M"), HOST) }
    }

    /** A one-day certificate that starts at the given keytool offset, so it expired one day after. */
    private fun expiredCertificate(startDate: String): java.security.cert.X509Certificate {
        // The temp file is deleted at once so that keytool creates a new PKCS12 store at that
        // path. It is deleted again after the export.
        val store = kotlin.io.path.createTempFile(suffix = ".p12").toFile().apply { delete() }
        fun keytool(vararg args: String): String {
            val process = ProcessBuilder("keytool", *args, "-keystore", store.path, "-storepass", "changeit").start()
            return process.inputStream.bufferedReader().readText().also { assertEquals(0, process.waitFor()) }
        }
        keytool("-genkeypair", "-alias", "x", "-keyalg", "EC", "-dname", "CN=$HOST", "-startdate", startDate, "-validity", "1")
        // -exportcert -rfc prints the certificate as PEM on stdout, which is parsed directly.
        return CertificateUtils.parsePemCertificate(keytool("-exportcert", "-rfc", "-alias", "x")).also { store.delete() }
    }
}
