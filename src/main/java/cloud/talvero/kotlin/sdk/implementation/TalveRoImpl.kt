package cloud.talvero.kotlin.sdk.implementation

import cloud.talvero.kotlin.sdk.TalveRoConfiguration
import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.TalveRoLogLevel
import cloud.talvero.kotlin.sdk.TalveRoMode
import cloud.talvero.kotlin.sdk.implementation.models.Domain
import cloud.talvero.kotlin.sdk.implementation.models.KeyPin
import cloud.talvero.kotlin.sdk.implementation.models.TalveRoPayload
import cloud.talvero.kotlin.sdk.implementation.utils.CertificateUtils
import cloud.talvero.kotlin.sdk.implementation.utils.CryptoUtils
import cloud.talvero.kotlin.sdk.implementation.utils.ValidationUtils

import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate

import kotlin.io.encoding.Base64

import kotlinx.coroutines.runBlocking

/**
 * Concrete implementation of the TalveRo SDK.
 * Contains all the core logic for certificate pinning, delegating responsibilities to specialized components.
 */
internal class TalveRoImpl(val id: String) {

    /** Logger instance with configurable levels */
    internal val log = TalveRoLog(id)

    /** State management component */
    private val state = TalveRoState(log)

    /** Configuration management component */
    private val config = TalveRoConfig(log)

    // MARK: - Public Interface

    /**
     * Configures the SDK with enhanced validation and no defaults
     * @param configuration Complete configuration for setup
     */
    @Throws(TalveRoError::class)
    suspend fun setup(configuration: TalveRoConfiguration) {
        setupInternal(
            organizationId = configuration.organizationId,
            projectId = configuration.projectId,
            publicKey = configuration.publicKey,
            configurationURL = configuration.configurationURL,
            mode = configuration.mode
        )
    }

    /**
     * Configures the SDK with enhanced validation and no defaults
     */
    @Throws(TalveRoError::class)
    suspend fun setup(
        organizationId: String,
        projectId: String,
        publicKey: String,
        mode: TalveRoMode
    ) {
        // A null URL makes setupInternal use the config.setup overload that takes no URL.
        setupInternal(organizationId, projectId, publicKey, null, mode)
    }

    /**
     * Configures the SDK with custom configuration URL and enhanced validation
     */
    @Throws(TalveRoError::class)
    suspend fun setup(
        organizationId: String,
        projectId: String,
        publicKey: String,
        configurationURL: URL,
        mode: TalveRoMode
    ) {
        setupInternal(organizationId, projectId, publicKey, configurationURL, mode)
    }

    /**
     * Internal setup implementation
     */
    @Throws(TalveRoError::class)
    private suspend fun setupInternal(
        organizationId: String,
        projectId: String,
        publicKey: String,
        configurationURL: URL?,
        mode: TalveRoMode
    ) {
        // Validate all input parameters upfront
        ValidationUtils.validateSetupParameters(organizationId, projectId, publicKey)
        // Inputs are validated before the check-and-set, so invalid arguments throw without
        // changing state.
        if (configurationURL != null) {
            ValidationUtils.validateConfigurationURL(configurationURL)
        }

        // Check-and-set to prevent concurrent setup calls
        if (!state.beginInitialization()) {
            // beginInitialization refused. When already ready, the call returns without applying
            // the new arguments. Otherwise another setup holds the flag and this call fails.
            if (state.isReady()) {
                log.info("TalveRo is already initialized - ignoring duplicate setup call")
                return
            } else {
                log.error("TalveRo initialization already in progress - rejecting concurrent setup")
                throw TalveRoError.InvalidProjectConfig
            }
        }

        try {
            val setupType = if (configurationURL != null) " with custom configuration URL" else ""
            log.info { "Setting up TalveRo SDK with enhanced security validation$setupType" }

            // Validate individual configuration fields
            val trimmedOrgId = organizationId.trim()
            // Validation and storage both use the trimmed values. The earlier
            // validateSetupParameters call saw the untrimmed ones.
            val trimmedProjectId = projectId.trim()
            val trimmedPublicKey = publicKey.trim()

            ValidationUtils.validateOrganizationId(trimmedOrgId)
            ValidationUtils.validateProjectId(trimmedProjectId)
            ValidationUtils.validatePublicKey(trimmedPublicKey)

            // Setup config component
            if (configurationURL != null) {
                config.setup(trimmedOrgId, trimmedProjectId, trimmedPublicKey, configurationURL, mode)
            } else {
                config.setup(trimmedOrgId, trimmedProjectId, trimmedPublicKey, mode)
            }

            // Store validated configuration
            val configuration = TalveRoState.Configuration(
                organizationId = trimmedOrgId,
                projectId = trimmedProjectId,
                publicKey = trimmedPublicKey,
                mode = mode
            )

            // Runs only after config.setup has succeeded. Any exception after beginInitialization
            // reaches the catch, so initialization is always either completed or failed.
            state.completeInitialization(configuration)

            log.info { "TalveRo SDK setup completed successfully - mode: ${mode.name}$setupType" }

        } catch (e: Exception) {
            // Convert any unexpected exceptions to TalveRoError
            val errorToReport = when (e) {
                is TalveRoError -> e  // Use the original error to preserve specific error types
                is IllegalArgumentException -> TalveRoError.InvalidProjectConfig
                else -> {
                    // Only the class name is logged, so exception messages stay out of the log.
                    log.error { "Unexpected error during setup: ${e.javaClass.simpleName}" }
                    TalveRoError.InvalidProjectConfig
                }
            }
            // The failure is recorded in state before the mapped error is rethrown to the caller.
            state.failInitialization(errorToReport)
            throw errorToReport
        }
    }

    /**
     * Verify server certificate against configured pins with enhanced validation
     * @param domain The domain being validated
     * @param certificate The X509Certificate to validate
     */
    @Throws(TalveRoError::class)
    suspend fun verify(domain: String, certificate: X509Certificate) {
        // Pre-flight validation
        ValidationUtils.validateVerifyParameters(domain, certificate, log)

        // Pre-flight validation runs before this, so a rejected call never needs the matching
        // endOperation in finally.
        val configuration = state.beginOperation()

        try {
            log.debug("Starting certificate verification")

            // Sanitize and validate domain
            val sanitizedDomain = ValidationUtils.sanitizeAndValidateDomain(domain)

            // Validate the certificate
            CertificateUtils.validateCertificate(certificate, sanitizedDomain, log)

            // Get configuration payload
            val payload: TalveRoPayload = try {
                config.getPayload()
            } catch (e: Exception) {
                log.error { "Failed to get configuration payload: ${e.message}" }
                // Every payload failure reaches the caller as ConfigurationValidationFailed. The
                // cause appears only in the log.
                throw TalveRoError.ConfigurationValidationFailed
            }

            // Find the domain configuration using case-insensitive matching
            val domainConfig = findDomainConfig(sanitizedDomain, payload.domains, certificate)

            // Both branches leave the method, so after this block domainConfig is smart-cast to
            // non-null.
            if (domainConfig == null) {
                when (configuration.mode) {
                    TalveRoMode.STRICT -> {
                        log.error("Domain not found in pinning configuration (strict mode)")
                        throw TalveRoError.DomainNotRegistered
                    }
                    TalveRoMode.PERMISSIVE -> {
                        log.info("Domain not registered - allowing access (permissive mode)")
                        // Permissive mode returns here without checking any pin.
                        return
                    }
                }
            }

            log.debug("Found domain configuration")

            // Verify against pins
            verifyAgainstPins(certificate, domainConfig.pins, sanitizedDomain)

            log.info("Certificate verification successful")

        } catch (e: Exception) {
            // Log without exposing certificate details
            if (e is TalveRoError) {
                log.error("TalveRo verification failed")
            } else {
                log.error("Unexpected error during verification")
            }
            // Unlike setup, non-TalveRoError exceptions are rethrown as they are, including
            // IllegalArgumentException from the require checks.
            throw e
        } finally {
            state.endOperation()
        }
    }

    /**
     * Verify server certificate against configured pins from PEM string
     * @param domain The domain being validated
     * @param certificate The X509Certificate in PEM format to validate
     */
    @Throws(TalveRoError::class)
    suspend fun verify(domain: String, certificate: String) {
        // Parse PEM certificate to X509Certificate
        val x509Certificate = CertificateUtils.parsePemCertificate(certificate, log)

        // Forward to the main verification method
        verify(domain, x509Certificate)
    }

    /**
     * Synchronous verification method - must not be called from the main thread.
     * @param domain The domain being validated
     * @param certificate The X509Certificate to validate
     * @throws IllegalStateException if called from the main thread
     */
    @Throws(TalveRoError::class, IllegalStateException::class)
    internal fun verifyBlocking(domain: String, certificate: X509Certificate) {
        // The check must come before runBlocking, because runBlocking holds the calling thread
        // until verify finishes.
        checkNotMainThread("verifyBlocking")
        runBlocking {
            verify(domain, certificate)
        }
    }

    /**
     * Updates the SDK's logging level.
     */
    fun setLogLevel(level: TalveRoLogLevel) {
        try {
            log.setLevel(level)
            log.info { "TalveRo log level changed to: ${level.name}" }
        } catch (e: Exception) {
            log.error { "Failed to set log level: ${e.message}" }
            // The original exception is not kept as the cause. Only its message goes into the new
            // one.
            throw IllegalArgumentException("Invalid log level: ${e.message}")
        }
    }

    /**
     * Finds domain configuration by checking against domain from config.
     */
    private fun findDomainConfig(domainName: String, domains: List<Domain>, certificate: X509Certificate): Domain? {
        require(domainName.isNotEmpty()) { "Domain name cannot be empty" }
        // An empty domain list throws IllegalArgumentException. Verify rethrows it unchanged
        // rather than as a TalveRoError.
        require(domains.isNotEmpty()) { "Domains list cannot be empty" }

        // Check for exact match
        var foundDomain: Domain? = null
        // When several entries match, the loop keeps overwriting, so the last matching entry is
        // used. The duplicate is only logged.
        var matchCount = 0

        for (domain in domains) {
            if (domain.domain.equals(domainName, ignoreCase = true)) {
                foundDomain = domain
                matchCount++
            }
        }

        if (matchCount > 1) {
            log.error("Multiple domain matches found - configuration error")
        }

        if (foundDomain != null) {
            log.debug { "Found exact domain configuration for: $domainName" }
            return foundDomain
        }

        // Check if any of the certificate's wildcard domains match the requested domain
        try {
            // This fallback uses wildcard names taken from the certificate, not from the
            // configuration. It only succeeds if the configuration lists the base domain derived
            // from a wildcard that the requested name matches.
            val certificateDomains = CertificateUtils.extractDomains(certificate)
            val wildcardDomains = certificateDomains.filter { it.startsWith("*.") }

            if (wildcardDomains.isNotEmpty()) {
                log.debug { "Certificate contains wildcard domains: $wildcardDomains" }

                for (wildcardDomain in wildcardDomains) {
                    if (CertificateUtils.matchesWildcardPattern(domainName, wildcardDomain)) {
                        val baseDomain = CertificateUtils.getBaseDomainFromWildcard(wildcardDomain)
                        if (baseDomain != null) {
                            // Look for configuration matching this base domain
                            for (domain in domains) {
                                if (domain.domain.equals(baseDomain, ignoreCase = true)) {
                                    log.debug { "Found wildcard match: $domainName matches $wildcardDomain (using config for $baseDomain)" }
                                    return domain
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any extraction or matching error is swallowed and the method returns null. Verify
            // then treats the domain as unregistered, so strict mode throws and permissive mode
            // allows.
            log.error { "Error checking wildcard domains: ${e.message}" }
        }

        log.debug { "No domain configuration found for: $domainName" }
        return null
    }

    /**
     * Verify certificate against pins with comprehensive error handling
     */
    private fun verifyAgainstPins(certificate: X509Certificate, pins: List<KeyPin>, domain: String) {
        // An empty pin list throws IllegalArgumentException rather than AllPinsExpired.
        require(pins.isNotEmpty()) { "Pins list cannot be empty" }
        require(domain.isNotEmpty()) { "Domain cannot be empty" }

        // Tells the two final errors apart. A pin skipped for having no hash fields does not set
        // this, so a list of only such pins ends in AllPinsExpired even if none is expired.
        var anyValidPin = false
        // SPKI bytes are cached after the first successful extraction and shared by both SPKI
        // hashes of every pin. A failed extraction leaves this null, so each later SPKI hash
        // retries it.
        var spkiData: ByteArray? = null

        for (pin in pins) {
            // Skip expired pins
            if (pin.isExpired()) {
                log.debug("Skipping expired pin")
                continue
            }

            // Check if pin has any valid hash fields
            if (!pin.hasValidPin()) {
                log.debug("Skipping pin without valid hash fields")
                continue
            }

            anyValidPin = true

            // Check certificate SHA-256
            pin.sha256?.let { expectedHash ->
                try {
                    val certHashHex = CryptoUtils.sha256(certificate, log)

                    log.debug { "Comparing cert SHA-256: $certHashHex against pin: $expectedHash" }

                    if (CryptoUtils.secureStringEquals(certHashHex, expectedHash)) {
                        log.info { "Pin matched: Certificate SHA-256 for $domain (hash: $certHashHex)" }
                        // This return leaves verifyAgainstPins, not just the let block, because
                        // let is inline. The first hash of any pin that matches ends the search.
                        return // Success - pin matched
                    }
                } catch (e: Exception) {
                    // A hashing failure is logged and treated as a non-match. The remaining hashes
                    // and pins are still tried, and if nothing matches the result is PinsMismatch.
                    log.error { "Failed to compute certificate SHA-256: ${e.message}" }
                }
            }

            // Check certificate SHA-512
            pin.sha512?.let { expectedHash ->
                try {
                    val certHashHex = CryptoUtils.sha512(certificate, log)

                    log.debug { "Comparing cert SHA-512: $certHashHex against pin: $expectedHash" }

                    if (CryptoUtils.secureStringEquals(certHashHex, expectedHash)) {
                        log.info { "Pin matched: Certificate SHA-512 for $domain (hash: $certHashHex)" }
                        return // Success - pin matched
                    }
                } catch (e: Exception) {
                    log.error { "Failed to compute certificate SHA-512: ${e.message}" }
                }
            }

            // Check SPKI SHA-256
            pin.spkiSha256?.let { expectedHash ->
                // Lazy load SPKI data
                if (spkiData == null) {
                    try {
                        spkiData = CryptoUtils.extractSPKI(certificate, log)
                    } catch (e: Exception) {
                        log.error { "Failed to extract SPKI from certificate: ${e.message}" }
                        // This only leaves this let block. The SPKI SHA-512 check still runs and
                        // tries extraction again.
                        return@let // Continue to next check
                    }
                }

                spkiData?.let { spki ->
                    try {
                        val md = MessageDigest.getInstance("SHA-256")
                        val hash = md.digest(spki)
                        // SPKI digests are compared as standard Base64 with padding. SHA-256 gives
                        // 32 bytes, so 44 characters ending in one '='. SHA-512 gives 64 bytes, so
                        // 88 characters ending in two '='. Pins must be stored in that form.
                        val spkiHash = Base64.Default.encode(hash)

                        log.debug { "Comparing SPKI SHA-256: $spkiHash against pin: $expectedHash" }

                        if (CryptoUtils.secureStringEquals(spkiHash, expectedHash)) {
                            log.info { "Pin matched: SPKI SHA-256 for $domain (hash: $spkiHash)" }
                            return // Success - pin matched
                        }
                    } catch (e: Exception) {
                        log.error { "Failed to compute SPKI SHA-256: ${e.message}" }
                    }
                }
            }

            // Check SPKI SHA-512
            pin.spkiSha512?.let { expectedHash ->
                // Lazy load SPKI data
                if (spkiData == null) {
                    try {
                        spkiData = CryptoUtils.extractSPKI(certificate, log)
                    } catch (e: Exception) {
                        log.error { "Failed to extract SPKI from certificate: ${e.message}" }
                        return@let // Continue to next pin
                    }
                }

                spkiData?.let { spki ->
                    try {
                        val md = MessageDigest.getInstance("SHA-512")
                        val hash = md.digest(spki)
                        val spkiHash = Base64.Default.encode(hash)

                        log.debug { "Comparing SPKI SHA-512: $spkiHash against pin: $expectedHash" }

                        if (CryptoUtils.secureStringEquals(spkiHash, expectedHash)) {
                            log.info { "Pin matched: SPKI SHA-512 for $domain (hash: $spkiHash)" }
                            return // Success - pin matched
                        }
                    } catch (e: Exception) {
                        log.error { "Failed to compute SPKI SHA-512: ${e.message}" }
                    }
                }
            }
        }

        // No pins matched
        if (anyValidPin) {
            log.error { "Certificate pinning failed: No matching pins for $domain" }
            throw TalveRoError.PinsMismatch
        } else {
            log.error { "Certificate pinning failed: All pins expired for $domain" }
            throw TalveRoError.AllPinsExpired
        }
    }

    /**
     * Throws IllegalStateException only on the Android main looper thread. Without
     * android.os.Looper, or on any other reflection error, no check is made.
     */
    private fun checkNotMainThread(methodName: String) {
        try {
            // We use reflection to check for the Android Main Looper.
            val looperClass = Class.forName("android.os.Looper")
            // Both are static methods, hence the null receiver. myLooper returns null on threads
            // that have no looper, so the comparison fails there.
            val mainLooper = looperClass.getMethod("getMainLooper").invoke(null)
            val myLooper = looperClass.getMethod("myLooper").invoke(null)

            // IllegalStateException is thrown inside the try, so its catch clause has to come
            // before the generic Exception catch, or it would be swallowed.
            if (mainLooper != null && mainLooper == myLooper) {
                val message = "$methodName() cannot be called from the main thread as it blocks execution."
                throw IllegalStateException(message)
            }
        } catch (_: ClassNotFoundException) {
            // Not running on Android, proceed normally
        } catch (e: IllegalStateException) {
            // Re-throw our own safety exception
            throw e
        } catch (_: Exception) {
            // Ignore other reflection issues
        }
    }
}
