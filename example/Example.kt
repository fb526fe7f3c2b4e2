// The README example: pins the stand-in CDN's certificate, verifies it and connects through TalveRo.
// Run it with: stubs/cdn/run.sh mvn -B -q test-compile exec:exec
import cloud.talvero.kotlin.sdk.TalveRo
import cloud.talvero.kotlin.sdk.TalveRoConfiguration
import cloud.talvero.kotlin.sdk.TalveRoLogLevel
import cloud.talvero.kotlin.sdk.implementation.utils.CertificateUtils
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val stubDir = File(System.getenv("TALVERO_STUB_DIR"))
    val configurationURL = URL("https://cdn.talvero.test:8443/example-org/example-app/jws.b64")
    TalveRo.setLogLevel(TalveRoLogLevel.INFO)

    // 1. The server's leaf certificate.
    val pem = TalveRo.fetchCertificate("cdn.talvero.test", 8443)
    println(pem)

    // 2. Publish a configuration that pins its certificate SHA-256.
    val sha256 = Base64.getEncoder().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(CertificateUtils.parsePemCertificate(pem).encoded)
    )
    // iat and nbf are Unix seconds, so milliseconds are divided by 1000. A value later than the
    // current time fails validation at verify.
    val now = System.currentTimeMillis() / 1000
    File(stubDir, "example-org/example-app").mkdirs()
    File(stubDir, "example-org/example-app/payload.json").writeText(
        """{"iat":$now,"nbf":$now,"domains":[{"domain":"cdn.talvero.test","last_updated":$now,"pins":[{"sha256":"$sha256"}]}]}"""
    )

    // 3. Set up with the CDN's public key.
    val publicKey = File(stubDir, "public.key").readText().trim()
    // The payload is written before setup so that the configuration fetched from configurationURL
    // already carries this pin.
    TalveRo.setup(TalveRoConfiguration("example-org", "example-app", publicKey, configurationURL = configurationURL))

    // 4. Verify the certificate against the signed configuration.
    TalveRo.verify("cdn.talvero.test", pem)
    println("Verified: the certificate of cdn.talvero.test matches its pin")

    // 5. An HTTPS request through the pinning socket factory.
    val connection = configurationURL.openConnection() as HttpsURLConnection
    // This must be set before responseCode opens the connection, or the request would not go
    // through the pinning factory.
    connection.sslSocketFactory = TalveRo.makeSSLSocketFactory()
    println("GET $configurationURL through TalveRo.makeSSLSocketFactory(): status ${connection.responseCode}")
    connection.disconnect()
}
