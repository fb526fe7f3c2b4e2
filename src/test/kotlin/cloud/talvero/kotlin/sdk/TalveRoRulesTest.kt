/*
 * Covers the rules and error paths under setup, configuration fetching and signature checks, pin
 * matching and argument checks. Each case uses a new instance named "rules-" plus an id, so a
 * refused or ignored setup does not carry into another case. Most configurations are published
 * through TestCdn and signed by the CDN server. The FIDO case instead builds its JWS in the test
 * and passes it straight to TalveRoConfig. Malformed arguments are expected as
 * IllegalArgumentException, and configuration or certificate outcomes as TalveRoError subtypes.
 */
package cloud.talvero.kotlin.sdk

import cloud.talvero.kotlin.sdk.TestCdn.HOST
import cloud.talvero.kotlin.sdk.TestCdn.PORT
import cloud.talvero.kotlin.sdk.TestCdn.cert
import cloud.talvero.kotlin.sdk.TestCdn.domain
import cloud.talvero.kotlin.sdk.TestCdn.pin
import cloud.talvero.kotlin.sdk.implementation.TalveRoConfig
import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import java.io.File
import java.net.URL
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The rules, branches and error paths that setup, the configuration, the pins and the inputs rest on. */
class TalveRoRulesTest {
    private val rightPin = domain(HOST, pin("sha256", TestCdn.sha256))

    /**
     * The default curve P-256 gives keys that setup accepts. secp384r1 is used only to build a key
     * it must refuse.
     */
    private fun newKey(curve: String = "secp256r1") =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()

    private fun fresh(id: String) = TalveRo.instance("rules-$id")

    @Test
    fun `setup - refused inputs, verify before setup, and a second setup is ignored`() {
        val (org, project) = TestCdn.publish(rightPin)
        val valid = TestCdn.configuration(org, project)
        // Five refusals: a blank projectId, an organization id that starts with '-', a P-384
        // public key, an http configuration URL, and verify on an instance that was never set up.
        assertFailsWith<IllegalArgumentException> { fresh("blank").setupBlocking(valid.copy(projectId = " ")) }
        assertFailsWith<TalveRoError.InvalidProjectConfig> { fresh("org-id").setupBlocking(valid.copy(organizationId = "-org")) }
        val p384 = Base64.getEncoder().encodeToString(newKey("secp384r1").public.encoded)
        assertFailsWith<TalveRoError.InvalidProjectConfig> { fresh("p384").setupBlocking(valid.copy(publicKey = p384)) }
        assertFailsWith<IllegalArgumentException> {
            fresh("http").setupBlocking(valid.copy(configurationURL = URL("http://$HOST:$PORT/$org/$project/jws.b64")))
        }
        assertFailsWith<TalveRoError.InvalidProjectConfig> { fresh("no-setup").verifyBlocking(HOST, cert) }

        val talveRo = fresh("twice")
        talveRo.setupBlocking(valid)
        Thread.sleep(1_100) // setup attempts less than a second apart are refused
        // The second setup asks for PERMISSIVE, yet an unlisted host still fails with
        // DomainNotRegistered as in STRICT, so the first setup stays in force.
        talveRo.setupBlocking(valid.copy(mode = TalveRoMode.PERMISSIVE))
        assertFailsWith<TalveRoError.DomainNotRegistered> { talveRo.verifyBlocking("unlisted.example.org", cert) }
    }

    @Test
    fun `configuration - wrong key, future iat or nbf, and none at the URL fail validation`() {
        val (org, project) = TestCdn.publish(rightPin)
        val otherKey = Base64.getEncoder().encodeToString(newKey().public.encoded)
        // Setup with a key that did not sign the configuration does not throw. The mismatch shows
        // up only when verify checks the signature.
        val wrongKey = fresh("wrong-key").apply { setupBlocking(TestCdn.configuration(org, project, key = otherKey)) }
        assertFailsWith<TalveRoError.ConfigurationValidationFailed> { wrongKey.verifyBlocking(HOST, cert) }

        // The time is one hour ahead. publish's nbf defaults to its iat, so the "iat" case moves
        // both fields, while the "nbf" case moves only nbf.
        val later = TestCdn.now() + 3_600
        for ((id, published) in listOf("iat" to TestCdn.publish(rightPin, iat = later), "nbf" to TestCdn.publish(rightPin, nbf = later))) {
            val talveRo = fresh("future-$id").apply { setupBlocking(TestCdn.configuration(published.first, published.second)) }
            assertFailsWith<TalveRoError.ConfigurationValidationFailed> { talveRo.verifyBlocking(HOST, cert) }
        }

        // Nothing is published under nobody/nothing, so the server answers 404, and verify reports
        // that as ConfigurationValidationFailed.
        val missing = fresh("missing").apply { setupBlocking(TestCdn.configuration("nobody", "nothing")) }
        assertFailsWith<TalveRoError.ConfigurationValidationFailed> { missing.verifyBlocking(HOST, cert) }
    }

    @Test
    fun `configuration - a fetched one is cached`() {
        val (org, project) = TestCdn.publish(rightPin)
        val talveRo = fresh("cache").apply { setupBlocking(TestCdn.configuration(org, project)) }
        talveRo.verifyBlocking(HOST, cert)
        // The server would now answer 404. The second verify still passes, so this instance does
        // not fetch the configuration again.
        File(TestCdn.dir, "$org/$project/payload.json").delete()
        talveRo.verifyBlocking(HOST, cert)
    }

    @Test
    fun `configuration - FIDO WebAuthn signature is accepted, and refused when its challenge is not the signing input`() {
        val key = newKey()
        val b64url = Base64.getUrlEncoder().withoutPadding()
        fun fidoJws(challenge: (String) -> String): String {
            // The header carries "fido":true. The payload's iat and nbf of 1 lie far in the past,
            // and its only domain is rightPin.
            val signingInput = b64url.encodeToString("""{"alg":"ES256","typ":"JWT","fido":true}""".toByteArray()) + "." +
                b64url.encodeToString("""{"iat":1,"nbf":1,"domains":[$rightPin]}""".toByteArray())
            // The challenge is built by the caller's lambda. The accepted case passes the
            // base64url of the signing input, the refused one something else.
            val clientData = """{"type":"webauthn.get","challenge":"${challenge(signingInput)}"}""".toByteArray()
            // Thirty-seven bytes is the shortest WebAuthn authenticator data: a 32-byte RP ID
            // hash, one flags byte and a 4-byte counter. Here the bytes are just 0 to 36.
            val authenticatorData = ByteArray(37) { it.toByte() }
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(key.private)
                // As in WebAuthn, the signed message is authenticatorData followed by the SHA-256
                // of clientDataJSON, and the result is a DER ECDSA signature.
                update(authenticatorData + MessageDigest.getInstance("SHA-256").digest(clientData))
                sign()
            }
            // The bytes are rendered unsigned as a JSON array: byte -1 becomes 255, and the bytes
            // 1 and 2 become "[1,2]".
            fun ints(bytes: ByteArray) = bytes.joinToString(",", "[", "]") { (it.toInt() and 0xFF).toString() }
            val fido = """{"type":"webauthn","signature":${ints(signature)},"authenticatorData":${ints(authenticatorData)},""" +
                """"clientDataJSON":${ints(clientData)},"signingInput":"$signingInput"}"""
            // The third JWS part is the base64url of this FIDO JSON, not a raw signature.
            return signingInput + "." + b64url.encodeToString(fido.toByteArray())
        }
        val config = TalveRoConfig(TalveRoLog("fido"))
        val publicKey = Base64.getEncoder().encodeToString(key.public.encoded)

        val payload = config.parseAndValidateConfiguration(fidoJws { b64url.encodeToString(it.toByteArray()) }, publicKey)
        assertEquals(listOf(HOST), payload.domains.map { it.domain })
        assertFailsWith<TalveRoError.ConfigurationValidationFailed> {
            config.parseAndValidateConfiguration(fidoJws { b64url.encodeToString("other".toByteArray()) }, publicKey)
        }
    }

    @Test
    fun `pins - each hash kind matches, wrong and expired pins fail, unlisted domains follow the mode`() {
        // Each domain is one case: three hash kinds that match, a SPKI hash placed under the
        // sha256 key, a matching pin that expired 60 seconds ago, and talvero.test with one right
        // and one wrong pin, where one match is enough.
        val domains = arrayOf(
            domain("sha512.talvero.test", pin("sha512", TestCdn.sha512)),
            domain("spki256.talvero.test", pin("spki_sha256", TestCdn.spkiSha256)),
            domain("spki512.talvero.test", pin("spki_sha512", TestCdn.spkiSha512)),
            domain("wrong.talvero.test", pin("sha256", TestCdn.spkiSha256)),
            domain("expired.talvero.test", pin("sha256", TestCdn.sha256, expiresAt = TestCdn.now() - 60)),
            domain("talvero.test", pin("sha256", TestCdn.sha256), pin("sha256", TestCdn.sha512)),
        )
        val strict = TestCdn.pinned(*domains)
        for (name in listOf("sha512", "spki256", "spki512")) strict.verifyBlocking("$name.talvero.test", cert)
        assertFailsWith<TalveRoError.PinsMismatch> { strict.verifyBlocking("wrong.talvero.test", cert) }
        assertFailsWith<TalveRoError.AllPinsExpired> { strict.verifyBlocking("expired.talvero.test", cert) }
        // api.talvero.test is not listed: the certificate's *.talvero.test leads to talvero.test.
        strict.verifyBlocking("api.talvero.test", cert)
        assertFailsWith<TalveRoError.DomainNotRegistered> { strict.verifyBlocking("unlisted.example.org", cert) }

        // The same list in PERMISSIVE mode lets the unlisted host pass.
        TestCdn.pinned(*domains, mode = TalveRoMode.PERMISSIVE).verifyBlocking("unlisted.example.org", cert)
    }

    @Test
    fun `inputs - blank domain, unreadable PEM, bad and closed ports`() {
        val talveRo = TestCdn.pinned(rightPin)
        // A blank domain and port 0 are argument errors. A PEM header over a body that is not
        // Base64 is InvalidServerCert, and so is a fetch from 8444, where the test expects no
        // server to answer.
        assertFailsWith<IllegalArgumentException> { talveRo.verifyBlocking(" ", cert) }
        assertFailsWith<TalveRoError.InvalidServerCert> { talveRo.verifyBlocking(HOST, "-----BEGIN CERTIFICATE-----\nnot base64\n") }
        assertFailsWith<IllegalArgumentException> { talveRo.fetchCertificateBlocking(HOST, 0) }
        assertFailsWith<TalveRoError.InvalidServerCert> { talveRo.fetchCertificateBlocking(HOST, PORT + 1) }
    }
}
