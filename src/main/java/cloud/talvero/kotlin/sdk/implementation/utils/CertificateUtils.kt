package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import java.io.ByteArrayInputStream
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * Utility object for parsing and validating X.509 certificates.
 */
object CertificateUtils {

    /**
     * Extract all domains from a certificate (including SANs and CN).
     */
    fun extractDomains(certificate: X509Certificate): Set<String> {
        // Both the CN and the DNS SANs go into one set; duplicates collapse only when they match
        // exactly, since set equality is case-sensitive.
        val domains = mutableSetOf<String>()

        // Get Common Name from Subject
        extractCNFromSubject(certificate)?.let { domains.add(it) }

        // Get Subject Alternative Names
        domains.addAll(extractSANs(certificate))

        return domains
    }

    /**
     * Check if a certificate contains a wildcard domain (*.example.com pattern).
     */
    fun containsWildcardDomain(certificate: X509Certificate): Boolean {
        val domains = extractDomains(certificate)
        return domains.any { it.startsWith("*.") }
    }

    /**
     * Get all wildcard domains from a certificate.
     *
     * @param certificate Certificate to check
     * @return Set of wildcard domains
     */
    fun getWildcardDomains(certificate: X509Certificate): Set<String> {
        val domains = extractDomains(certificate)
        return domains.filter { it.startsWith("*.") }.toSet()
    }

    /**
     * Match a domain against a wildcard pattern.
     *
     * @param domain Domain to check (e.g., "api.example.com")
     * @param wildcardPattern Wildcard pattern (e.g., "*.example.com")
     * @return true if domain matches the wildcard pattern
     */
    fun matchesWildcardPattern(domain: String, wildcardPattern: String): Boolean {
        if (!wildcardPattern.startsWith("*.")) {
            return false
        }

        val baseDomain = wildcardPattern.substring(2) // Remove "*."

        // Check if domain ends with the base domain
        if (!domain.endsWith(baseDomain, ignoreCase = true)) {
            return false
        }

        // Ensure it's not just the base domain itself
        if (domain.equals(baseDomain, ignoreCase = true)) {
            return false
        }

        // Ensure there's exactly one subdomain level (not more)
        val subdomainPart = domain.substring(0, domain.length - baseDomain.length)
        // The tail left after removing the base must end in a dot, so "badexample.com" fails
        // "*.example.com" even though it ends with "example.com".
        if (!subdomainPart.endsWith(".")) {
            return false
        }

        // Check that subdomain part doesn't contain additional dots
        val subdomain = subdomainPart.substring(0, subdomainPart.length - 1)
        // Only one label may stand in for "*": "api.example.com" matches "*.example.com", while
        // "a.api.example.com" and ".example.com" with an empty label before the dot are handled by
        // this check and the one above.
        return !subdomain.contains(".")
    }

    /**
     * Check if a certificate is valid for a given domain.
     *
     * Handles both exact matches and wildcard certificates.
     */
    fun isCertificateValidForDomain(certificate: X509Certificate, domain: String): Boolean {
        val certDomains = extractDomains(certificate)

        // Check exact match (case-insensitive)
        if (certDomains.any { it.equals(domain, ignoreCase = true) }) {
            return true
        }

        // Check if any certificate domain is a wildcard that matches the query domain
        for (certDomain in certDomains) {
            // Wildcards apply only in the first label; a name such as "api.*.com" is never treated
            // as a pattern.
            if (certDomain.startsWith("*.") && matchesWildcardPattern(domain, certDomain)) {
                return true
            }
        }

        return false
    }

    /**
     * Parse a PEM certificate string into an X.509 certificate.
     *
     * @param pem PEM-encoded certificate string
     * @param log Optional TalveRoLog instance for logging parsing failures
     * @return Parsed X509Certificate
     * @throws TalveRoError.InvalidServerCert if parsing fails
     */
    fun parsePemCertificate(pem: String, log: TalveRoLog? = null): X509Certificate {
        return try {
            // Clean the PEM string (drop header/footer and blank lines, join the rest)
            val cleanedPem = pem.lines()
                .filter { !it.startsWith("-----") && it.isNotBlank() }
                .joinToString("", transform = CryptoUtilsPemToDerBase64ContentClosure)

            // Decode from Base64 to get DER certificate data
            val derData = Base64.getDecoder().decode(cleanedPem)

            // Create certificate factory and parse the certificate
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val certInputStream = ByteArrayInputStream(derData)

            certificateFactory.generateCertificate(certInputStream) as X509Certificate
        } catch (e: Exception) {
            log?.error("Failed to parse PEM certificate: ${e.message}")
            throw TalveRoError.InvalidServerCert
        }
    }

    /**
     * Validate certificate data for corruption and integrity issues.
     */
    fun validateCertificate(certificate: X509Certificate, domain: String, log: TalveRoLog? = null) {
        try {
            // Basic certificate validation
            validateCertificateValidity(certificate, domain, log)

            // Check for reasonable certificate size
            val certSize = certificate.encoded.size
            // The DER encoding must be 100 to 24576 bytes inclusive; both limits are checked on
            // the encoded form, not the PEM text.
            if (certSize < TalveRoConstants.MIN_CERTIFICATE_SIZE_BYTES || certSize > TalveRoConstants.MAX_CERTIFICATE_SIZE_BYTES) {
                throw IllegalArgumentException(
                    "Certificate size outside acceptable range: $certSize bytes (expected 100-24576)"
                )
            }

            // Validate certificate subject is present
            val subjectDN = certificate.subjectX500Principal
            if (subjectDN.encoded.isEmpty()) {
                throw IllegalArgumentException("Certificate has empty subject")
            }

            // Check for suspicious certificate characteristics
            if (subjectDN.name.length > 1024) {
                throw IllegalArgumentException("Certificate subject too long")
            }

        } catch (error: IllegalArgumentException) {
            log?.error("Certificate validation failed for domain '$domain': ${error.message}")
            throw error
        } catch (error: CertificateExpiredException) {
            log?.error("Certificate expired for domain '$domain': ${error.message}")
            throw IllegalArgumentException("Certificate validation failed: ${error.message}")
        } catch (error: CertificateNotYetValidException) {
            log?.error("Certificate not yet valid for domain '$domain': ${error.message}")
            throw IllegalArgumentException("Certificate validation failed: ${error.message}")
        } catch (error: CertificateEncodingException) {
            log?.error("Certificate encoding error for domain '$domain': ${error.message}")
            throw IllegalArgumentException("Certificate validation failed: ${error.message}")
        }
    }

    /**
     * Perform basic certificate validity checks with grace period for time-related errors.
     */
    private fun validateCertificateValidity(certificate: X509Certificate, domain: String, log: TalveRoLog? = null) {
        val now = Date()

        val notBefore = certificate.notBefore
        val notAfter = certificate.notAfter

        // Calculate adjusted validity period with grace period
        val gracePeriodNotBefore = Date(notBefore.time - TalveRoConstants.CERTIFICATE_VALIDITY_GRACE_PERIOD_MS)
        val gracePeriodNotAfter = Date(notAfter.time + TalveRoConstants.CERTIFICATE_VALIDITY_GRACE_PERIOD_MS)

        // Check if certificate is not yet valid (beyond grace period)
        if (now.before(gracePeriodNotBefore)) {
            // Integer division truncates, so 90 seconds early reads as 1 minute.
            val minutesUntilValid = (notBefore.time - now.time) / 1000 / 60
            log?.error("Certificate for '$domain' not yet valid: valid from $notBefore ($minutesUntilValid minutes from now)")

            throw CertificateNotYetValidException("Certificate not yet valid: valid from $notBefore (current time: $now, grace period: ${TalveRoConstants.CERTIFICATE_VALIDITY_GRACE_PERIOD_MS}ms)")
        }

        // Check if certificate has expired (beyond grace period)
        if (now.after(gracePeriodNotAfter)) {
            val minutesSinceExpiry = (now.time - notAfter.time) / 1000 / 60
            log?.error("Certificate for '$domain' has expired: expired on $notAfter ($minutesSinceExpiry minutes ago)")

            throw CertificateExpiredException("Certificate expired: expired on $notAfter (current time: $now, grace period: ${TalveRoConstants.CERTIFICATE_VALIDITY_GRACE_PERIOD_MS}ms)")
        }

        // If within grace period, log at debug level but allow
        if (now.before(notBefore)) {
            val secondsUntilValid = (notBefore.time - now.time) / 1000
            log?.debug("Certificate for '$domain' not yet valid but within grace period: valid in ${secondsUntilValid}s")
        } else if (now.after(notAfter)) {
            val secondsSinceExpiry = (now.time - notAfter.time) / 1000
            log?.debug("Certificate for '$domain' expired but within grace period: expired ${secondsSinceExpiry}s ago")
        } else {
            log?.debug("Certificate for '$domain' is valid: notBefore=$notBefore, notAfter=$notAfter")
        }
    }

    /**
     * Extract Common Name (CN) from certificate subject.
     */
    private fun extractCNFromSubject(certificate: X509Certificate): String? {
        return try {
            val subjectPrincipal = certificate.subjectX500Principal
            val name = subjectPrincipal.getName(X500Principal.RFC2253)

            // Parse the DN to find CN component
            // Handle escaped commas and other special characters
            extractCNFromDN(name)
        } catch (e: Exception) {
            // Alternative method if RFC2253 fails
            try {
                val subjectPrincipal = certificate.subjectX500Principal
                val name = subjectPrincipal.getName(X500Principal.CANONICAL)
                extractCNFromDN(name)
            } catch (e2: Exception) {
                null
            }
        }
    }

    /**
     * Extract CN from Distinguished Name string.
     * Handles RFC 2253 escaping including escaped commas.
     */
    private fun extractCNFromDN(dn: String): String? {
        // RFC 2253 format: CN=value or cn=value
        // Handle escaped sequences like \, \+ \" \\ etc.

        // First, split by unescaped commas
        val components = parseDN(dn)

        // Find the CN component
        for (component in components) {
            val trimmed = component.trim()
            // Attributes are scanned in the order getName returns them, and the first CN wins; a
            // multi-valued RDN joined by "+" stays in one component, so a CN after "+" is not
            // found.
            if (trimmed.startsWith("CN=", ignoreCase = true)) {
                val value = trimmed.substring(3) // Remove "CN=" prefix
                return unescapeDNValue(value)
            }
        }

        return null
    }

    /**
     * Parse DN string into components, respecting escaped commas.
     */
    private fun parseDN(dn: String): List<String> {
        val components = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        var inQuotes = false

        while (i < dn.length) {
            val char = dn[i]

            when {
                // The escape pair is kept intact here so an escaped comma stays inside the
                // component; unescaping happens later in unescapeDNValue.
                char == '\\' && i + 1 < dn.length -> {
                    // Escaped character - add both backslash and next char
                    current.append(char)
                    current.append(dn[i + 1])
                    i += 2
                }
                char == '"' -> {
                    // Toggle quote mode
                    inQuotes = !inQuotes
                    current.append(char)
                    i++
                }
                // Commas inside a quoted value do not split components; empty pieces such as those
                // from ",," are dropped.
                char == ',' && !inQuotes -> {
                    // Unescaped comma outside quotes - split here
                    if (current.isNotEmpty()) {
                        components.add(current.toString())
                        current.clear()
                    }
                    i++
                }
                else -> {
                    current.append(char)
                    i++
                }
            }
        }

        if (current.isNotEmpty()) {
            components.add(current.toString())
        }

        return components
    }

    /**
     * Unescape a DN value according to RFC 2253.
     */
    private fun unescapeDNValue(value: String): String {
        // Remove quotes if present
        var unescaped = value.trim()
        // Only a value both opened and closed by a quote is unwrapped; a lone quote of length one
        // is kept as text.
        if (unescaped.length >= 2 && unescaped.startsWith("\"") && unescaped.endsWith("\"")) {
            unescaped = unescaped.substring(1, unescaped.length - 1)
        }

        // Handle escape sequences
        val result = StringBuilder()
        var i = 0

        while (i < unescaped.length) {
            val char = unescaped[i]

            when {
                // A trailing backslash with nothing after it is kept as a literal backslash
                // through the else branch.
                char == '\\' && i + 1 < unescaped.length -> {
                    val nextChar = unescaped[i + 1]

                    // Handle hex escapes (e.g., \20 for space)
                    if (i + 2 < unescaped.length && isHexDigit(nextChar) && isHexDigit(unescaped[i + 2])) {
                        val hexValue = unescaped.substring(i + 1, i + 3).toInt(16)
                        result.append(hexValue.toChar())
                        i += 3
                    } else {
                        // Handle simple escapes (\, \+ \" \\ etc.)
                        result.append(nextChar)
                        i += 2
                    }
                }
                else -> {
                    result.append(char)
                    i++
                }
            }
        }

        return result.toString()
    }

    private fun isHexDigit(c: Char): Boolean {
        return c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
    }

    /**
     * Extract Subject Alternative Names (SANs) from certificate.
     */
    private fun extractSANs(certificate: X509Certificate): Set<String> {
        val sans = mutableSetOf<String>()

        try {
            val sanList = certificate.subjectAlternativeNames ?: return emptySet()

            for (san in sanList) {
                // SAN format: List containing [type, value]
                // type 2 = DNS name
                if (san.size >= 2 && san[0] == 2) {
                    val dnsName = san[1] as? String
                    if (dnsName != null) {
                        sans.add(dnsName)
                    }
                }
            }
        } catch (e: Exception) {
            // If SAN extraction fails, return the names collected so far
        }

        return sans
    }

    /**
     * Get the base domain from a wildcard pattern.
     *
     * @param wildcardPattern Wildcard pattern (e.g., "*.example.com")
     * @return Base domain (e.g., "example.com") or null if not a wildcard
     */
    fun getBaseDomainFromWildcard(wildcardPattern: String): String? {
        if (!wildcardPattern.startsWith("*.")) {
            return null
        }
        // "*." alone gives an empty base domain rather than null.
        return wildcardPattern.substring(2)
    }
}
