/*
 * Stateless input checks for SDK setup and verification, where every function either returns
 * normally or throws IllegalArgumentException whose message names the first rule that failed.
 * Setup strings are screened for blankness, "../" and line breaks, while separate functions
 * enforce the finer format of IDs, the public key (base64 X.509 EC key with a 256-bit group
 * order), the HTTPS configuration URL, and the verification domain and certificate. Only
 * sanitizeAndValidateDomain returns a value: the CryptoUtils.sanitizeDomain result once it passes
 * its checks.
 */
package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import java.net.MalformedURLException
import java.net.URL
import java.security.KeyFactory
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import kotlin.io.encoding.Base64

internal object ValidationUtils {

    /**
     * Screens only for blankness, "../" and CR/LF; character-set and length rules live in
     * validateOrganizationId, validateProjectId and validatePublicKey. Blank covers
     * whitespace-only input, so "  " is rejected.
     */
    fun validateSetupParameters(
        organizationId: String,
        projectId: String,
        publicKey: String
    ) {
        if (organizationId.isBlank()) {
            throw IllegalArgumentException("Organization ID cannot be blank")
        }
        if (projectId.isBlank()) {
            throw IllegalArgumentException("Project ID cannot be blank")
        }
        if (publicKey.isBlank()) {
            throw IllegalArgumentException("Public key cannot be blank")
        }

        // Only the forward-slash form "../" is matched; a lone ".." or "..\" passes this check.
        if (organizationId.contains("../")) {
            throw IllegalArgumentException("Organization ID contains invalid path traversal")
        }
        if (projectId.contains("../")) {
            throw IllegalArgumentException("Project ID contains invalid path traversal")
        }

        if (organizationId.contains("\n") || organizationId.contains("\r")) {
            throw IllegalArgumentException("Organization ID contains line breaks")
        }
        if (projectId.contains("\n") || projectId.contains("\r")) {
            throw IllegalArgumentException("Project ID contains line breaks")
        }
        if (publicKey.contains("\n") || publicKey.contains("\r")) {
            throw IllegalArgumentException("Public key contains line breaks")
        }
    }

    fun validateOrganizationId(orgId: String) {
        // Inclusive range, so the empty string fails here before the regex runs.
        if (orgId.length !in 1..100) {
            throw IllegalArgumentException("Organization ID must be 1-100 characters")
        }

        // matches requires the whole string to fit; "acme_01" passes, "a.b" fails, and "-acme"
        // passes here but fails the hyphen check below.
        if (!orgId.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
            throw IllegalArgumentException("Organization ID must contain only alphanumeric characters, hyphens, and underscores")
        }

        if (orgId.startsWith("-") || orgId.endsWith("-")) {
            throw IllegalArgumentException("Organization ID cannot start or end with hyphen")
        }

        if (orgId.startsWith("_") || orgId.endsWith("_")) {
            throw IllegalArgumentException("Organization ID cannot start or end with underscore")
        }
    }

    /**
     * Same rules as validateOrganizationId, applied to the project ID.
     */
    fun validateProjectId(projectId: String) {
        if (projectId.length !in 1..100) {
            throw IllegalArgumentException("Project ID must be 1-100 characters")
        }

        if (!projectId.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
            throw IllegalArgumentException("Project ID must contain only alphanumeric characters, hyphens, and underscores")
        }

        if (projectId.startsWith("-") || projectId.endsWith("-")) {
            throw IllegalArgumentException("Project ID cannot start or end with hyphen")
        }

        if (projectId.startsWith("_") || projectId.endsWith("_")) {
            throw IllegalArgumentException("Project ID cannot start or end with underscore")
        }
    }

    fun validatePublicKey(publicKey: String) {
        // This bound applies to the encoded text, before any decoding.
        if (publicKey.length !in 50..2000) {
            throw IllegalArgumentException("Public key length must be reasonable (50-2000 characters)")
        }
        
        val decodedKey = try {
            // Invalid base64 makes decode throw IllegalArgumentException. The catch below also
            // catches the two size exceptions thrown in this block, so their messages appear
            // prefixed with "Public key is not valid base64: ".
            val decoded = Base64.decode(publicKey)
            if (decoded.isEmpty()) {
                throw IllegalArgumentException("Public key decodes to empty bytes")
            }
            // An uncompressed P-256 key in X.509 SubjectPublicKeyInfo form is 91 bytes, which
            // falls inside this range.
            if (decoded.size !in 50..500) {
                throw IllegalArgumentException("Decoded public key size must be reasonable (50-500 bytes)")
            }
            decoded
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Public key is not valid base64: ${e.message}")
        }

        try {
            // The EC KeyFactory parses the DER SubjectPublicKeyInfo; a key of another algorithm
            // fails in generatePublic or in the ECPublicKey cast.
            val keyFactory = KeyFactory.getInstance("EC")
            val keySpec = X509EncodedKeySpec(decodedKey)
            val key = keyFactory.generatePublic(keySpec) as ECPublicKey

            // Size is taken from the bit length of the curve's group order: a P-256 key gives 256,
            // while a P-384 key gives 384 and is rejected with 384 in the message.
            val curveSize = key.params.order.bitLength()

            if (curveSize != 256) {
                throw IllegalArgumentException("Public key must use P-256 curve, found curve with $curveSize bits")
            }
        } catch (e: InvalidKeySpecException) {
            throw IllegalArgumentException("Public key is not a valid X.509 encoded ECDSA key: ${e.message}")
        } catch (e: ClassCastException) {
            throw IllegalArgumentException("Public key is not an ECDSA public key")
        } catch (e: Exception) {
            throw IllegalArgumentException("Public key validation failed: ${e.message}")
        }
    }

    fun validateConfigurationURL(configurationURL: URL) {
        // The length, "../" and line-break checks run on the string form of the URL.
        val configurationURLString = configurationURL.toString()
        
        if (configurationURLString.length > 2048) {
            throw IllegalArgumentException("Configuration URL too long (max 2048 characters)")
        }

        if (configurationURLString.contains("../")) {
            throw IllegalArgumentException("Configuration URL contains path traversal")
        }
        if (configurationURLString.contains("\n") || configurationURLString.contains("\r")) {
            throw IllegalArgumentException("Configuration URL contains line breaks")
        }

        try {
            if (configurationURL.protocol != "https") {
                throw IllegalArgumentException("Configuration URL must use HTTPS protocol")
            }

            val host = configurationURL.host
            if (host.isNullOrEmpty()) {
                throw IllegalArgumentException("Configuration URL must have a valid host")
            }
            if (host.length > 253) {
                throw IllegalArgumentException("Configuration URL host too long")
            }
        } catch (e: MalformedURLException) {
            throw IllegalArgumentException("Invalid configuration URL format: ${e.message}")
        } catch (e: Exception) {
            throw IllegalArgumentException("Configuration URL validation failed: ${e.message}")
        }
    }

    /**
     * Checks the raw domain string, unlike sanitizeAndValidateDomain, and checks the certificate's
     * validity window against the current time.
     */
    fun validateVerifyParameters(
        domain: String,
        certificate: X509Certificate,
        log: TalveRoLog
    ) {
        if (domain.isBlank()) {
            throw IllegalArgumentException("Domain cannot be blank")
        }
        if (domain.length > 253) {
            throw IllegalArgumentException("Domain name too long (max 253 characters)")
        }
        if (domain.contains("../")) {
            throw IllegalArgumentException("Domain contains path traversal")
        }
        if (domain.contains("\n") || domain.contains("\r")) {
            throw IllegalArgumentException("Domain contains line breaks")
        }
        try {
            // Both failures are logged through the lazy log.error lambda before being rethrown as
            // IllegalArgumentException without the original exception attached.
            certificate.checkValidity()
        } catch (e: CertificateExpiredException) {
            log.error { "Certificate has expired: ${e.message}" }
            throw IllegalArgumentException("Certificate has expired")
        } catch (e: CertificateNotYetValidException) {
            log.error { "Certificate is not yet valid: ${e.message}" }
            throw IllegalArgumentException("Certificate is not yet valid")
        }

        if (certificate.serialNumber == null) {
            throw IllegalArgumentException("Certificate missing serial number")
        }
        if (certificate.subjectX500Principal == null) {
            throw IllegalArgumentException("Certificate missing subject")
        }
        // encoded is read twice, and any CertificateEncodingException from it is not caught here
        // and propagates to the caller.
        if (certificate.encoded == null || certificate.encoded.isEmpty()) {
            throw IllegalArgumentException("Certificate missing encoded data")
        }
    }

    /**
     * The return value is the sanitized domain, so callers need to use it rather than their
     * original input.
     */
    fun sanitizeAndValidateDomain(domain: String): String {
        val sanitized = CryptoUtils.sanitizeDomain(domain)

        if (sanitized.isEmpty()) {
            throw IllegalArgumentException("Domain is empty after sanitization")
        }

        if (sanitized.length > 253) {
            throw IllegalArgumentException("Sanitized domain name too long")
        }

        // A domain like "..a" matches all three of these checks, and the first one decides which
        // message is reported.
        if (sanitized.startsWith("..")) {
            throw IllegalArgumentException("Domain starts with invalid sequence")
        }
        if (sanitized.endsWith("..")) {
            throw IllegalArgumentException("Domain ends with invalid sequence")
        }
        if (sanitized.contains("..")) {
            throw IllegalArgumentException("Domain contains invalid dot sequence")
        }

        // Each label is 1 to 63 characters, starts and ends alphanumeric, and may have hyphens
        // inside. Labels are joined by single dots, so "my-site.example" matches, while "-a.com",
        // "a-.com" and "a.com." do not.
        val domainPattern =
            "^[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?(?:\\.[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?)*$"
                .toRegex()
        if (!sanitized.matches(domainPattern)) {
            throw IllegalArgumentException("Invalid domain format after sanitization")
        }

        val domainComponents = sanitized.split('.')
        // TLD rules apply only when there are at least two labels, so "localhost" skips them.
        // "example.c" fails the length rule, and "example.123" fails the letter rule.
        if (domainComponents.size >= 2) {
            val tld = domainComponents.last()

            if (tld.length < 2) {
                throw IllegalArgumentException("TLD must be at least 2 characters: $tld")
            }

            if (!tld.any { it.isLetter() }) {
                throw IllegalArgumentException("TLD must contain at least one letter: $tld")
            }

            if (tld.all { it.isDigit() }) {
                throw IllegalArgumentException("TLD cannot be all numeric: $tld")
            }
        }

        return sanitized
    }
}
