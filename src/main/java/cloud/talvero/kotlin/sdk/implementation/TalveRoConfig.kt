package cloud.talvero.kotlin.sdk.implementation

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.TalveRoMode
import cloud.talvero.kotlin.sdk.implementation.models.CachedConfiguration
import cloud.talvero.kotlin.sdk.implementation.models.TalveRoPayload
import cloud.talvero.kotlin.sdk.implementation.utils.CryptoUtils
import cloud.talvero.kotlin.sdk.implementation.utils.HttpClient
import cloud.talvero.kotlin.sdk.implementation.utils.HttpClientCommon
import cloud.talvero.kotlin.sdk.implementation.utils.JsonParser
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Internal class for managing TalveRo configuration
 * Handles thread-safe caching, automatic cache expiry, and configuration validation
 */
internal class TalveRoConfig(private val log: TalveRoLog) {

    /**
     * SupervisorJob keeps one failed preload from cancelling the scope, so later setups can still
     * launch new preloads.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards setup and getPayload so configuration fields, the cache and fetching change together;
     * it is not reentrant, so nothing under the lock may call getPayload directly.
     */
    private val mutex = Mutex()

    @Volatile
    private var organizationId: String? = null

    @Volatile
    private var projectId: String? = null

    @Volatile
    private var publicKey: String? = null

    @Volatile
    private var mode: TalveRoMode = TalveRoMode.STRICT

    @Volatile
    private var configurationURL: URL? = null

    @Volatile
    private var cachedConfig: CachedConfiguration? = null

    @Volatile
    private var isInitialized: Boolean = false

    suspend fun setup(orgId: String, projId: String, pubKey: String, mode: TalveRoMode = TalveRoMode.STRICT) {
        mutex.withLock {
            setupInternal(orgId, projId, pubKey, null, mode)
        }
    }

    suspend fun setup(
        orgId: String,
        projId: String,
        pubKey: String,
        configUrl: URL,
        mode: TalveRoMode = TalveRoMode.STRICT
    ) {
        mutex.withLock {
            setupInternal(orgId, projId, pubKey, configUrl, mode)
        }
    }

    private fun setupInternal(orgId: String, projId: String, pubKey: String, configUrl: URL?, mode: TalveRoMode) {
        require(orgId.isNotBlank()) { "Organization ID cannot be blank" }
        require(projId.isNotBlank()) { "Project ID cannot be blank" }
        require(pubKey.isNotBlank()) { "Public key cannot be blank" }

        // Trim all input values
        val trimmedOrgId = orgId.trim()
        val trimmedProjId = projId.trim()
        val trimmedPubKey = pubKey.trim()

        // Validate all values are non-empty
        if (trimmedOrgId.isEmpty() || trimmedProjId.isEmpty() || trimmedPubKey.isEmpty()) {
            throw TalveRoError.InvalidProjectConfig
        }

        // Validate organization ID format (alphanumeric, hyphens, underscores)
        if (!trimmedOrgId.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
            log.error("Invalid organization ID format")
            throw TalveRoError.InvalidProjectConfig
        }

        // Validate project ID format (alphanumeric, hyphens, underscores)
        if (!trimmedProjId.matches(Regex("^[a-zA-Z0-9_-]+$"))) {
            log.error("Invalid project ID format")
            throw TalveRoError.InvalidProjectConfig
        }

        // Validate configuration URL if provided

        try {
            if (configUrl != null && configUrl.protocol != "https") {
                log.error("Configuration URL must use HTTPS protocol")
                throw TalveRoError.InvalidProjectConfig
            }
        } catch (e: MalformedURLException) {
            log.error("Invalid configuration URL format")
            throw TalveRoError.InvalidProjectConfig
        }

        // Validate public key is valid base64 (we'll do full validation during verification)
        try {
            // Only checks that the key decodes as base64; the key itself is first used as a key
            // during signature verification.
            Base64.Default.decode(trimmedPubKey)
        } catch (e: Exception) {
            log.error("Invalid public key format: not valid base64")
            throw TalveRoError.InvalidProjectConfig
        }


        // Detect if configuration changed (under lock)
        val configurationChanged = organizationId != trimmedOrgId ||
            projectId != trimmedProjId ||
            publicKey != trimmedPubKey ||
            configurationURL != configUrl ||
            this.mode != mode

        // Store trimmed values (under lock)
        organizationId = trimmedOrgId
        projectId = trimmedProjId
        publicKey = trimmedPubKey
        this.configurationURL = configUrl
        this.mode = mode
        // Set only after every validation has passed; any failed check throws before this, leaving
        // the earlier configuration in place.
        isInitialized = true

        // Clear cache if configuration changed (prevent stale data)
        if (configurationChanged) {
            // The cache is only kept when all five settings are the same as before, so a payload
            // signed under an old key or project is never returned after a reconfiguration.
            cachedConfig = null
            log.info("Configuration changed - cache cleared")
        }

        log.info("TalveRo configured successfully")

        // Launched without waiting; the preload acquires the lock once setup releases it
        preloadConfigurationInBackground()
    }

    /**
     * Gets the TalveRo payload using chain fallback strategy.
     *
     * Tries each URL in the chain once per pass (custom → CDN → backup).
     * Up to 2 passes total: if all URLs fail in pass 1, a retry pass fires immediately.
     * Falls back to stale cache after both passes exhaust. Throws if no cache exists.
     */
    suspend fun getPayload(): TalveRoPayload = mutex.withLock {
        if (!isInitialized) {
            log.error("TalveRo configuration not initialized - call setup() first")
            throw TalveRoError.InvalidProjectConfig
        }

        val orgId = checkNotNull(organizationId) { "SDK internal error: organizationId is null after initialization" }
        val projId = checkNotNull(projectId) { "SDK internal error: projectId is null after initialization" }
        val pubKey = checkNotNull(publicKey) { "SDK internal error: publicKey is null after initialization" }

        // Under Mutex lock — atomic read
        val cachedSnapshot = cachedConfig
        // A fresh cache entry is returned without any network access; an expired one falls through
        // to fetching but is kept for the final fallback.
        if (cachedSnapshot != null && !isCacheExpired(cachedSnapshot.timestamp)) {
            log.debug("Cache hit (age: ${System.currentTimeMillis() - cachedSnapshot.timestamp}ms)")
            return@withLock cachedSnapshot.payload
        }

        // Build URL chain — constant across all passes for this set of params
        val fallbackCache = cachedSnapshot
        val urlChain = buildUrlChain(orgId, projId, configurationURL)

        // Two passes over the whole chain with no delay between them, so one getPayload call makes
        // at most 2 × chain length fetch attempts (8 with a custom URL, 6 without), all while
        // holding the mutex.
        for (pass in 1..TalveRoConstants.CHAIN_PASS_COUNT) {
            log.debug("Starting chain pass $pass/${TalveRoConstants.CHAIN_PASS_COUNT}")

            // Attempt every URL in the chain once per pass
            for ((index, url) in urlChain.withIndex()) {
                try {
                    log.debug("Attempting URL (pass $pass, position $index): $url")

                    val response = HttpClient.fetchFromUrl(url, log, orgId, projId)
                    val payload = parseAndValidateConfiguration(response, pubKey)
                    // The timestamp is taken when the payload is stored, not from the payload, so
                    // the 10-minute window counts from the successful fetch.
                    cachedConfig = CachedConfiguration(payload, System.currentTimeMillis())
                    log.info("URL succeeded: $url")
                    return@withLock payload
                } catch (e: TalveRoError.ConfigurationValidationFailed) {
                    // Hard stop — a URL returned invalid signed content.
                    // Falling back to the next URL would mask an active issue.
                    log.error("Validation failed — hard stop: ${e.message}")
                    // Rethrown so no later URL or pass is tried and the stale cache is not served;
                    // only validation failures stop the chain, while every other exception moves
                    // on to the next URL.
                    throw e
                } catch (e: Exception) {
                    // Network failure, non-200, timeout — try next URL in chain
                    log.debug("URL failed (pass $pass, position $index): ${e.javaClass.simpleName} — ${e.message}")
                }
            }

            log.debug("All URLs failed in pass $pass")
        }

        // All URLs failed in both passes — use stale cache if available
        if (fallbackCache != null) {
            // Integer division truncates, so an entry 1,999 ms old is logged as 1s.
            val ageSeconds = (System.currentTimeMillis() - fallbackCache.timestamp) / 1000
            log.info("All passes exhausted, falling back to stale cache (age: ${ageSeconds}s)")
            return@withLock fallbackCache.payload
        }

        log.error("No cache available and all CDN URLs failed")
        // Reached only on a first fetch, or after a configuration change, when every URL failed in
        // both passes.
        throw TalveRoError.ErrorFetchingPinningInfo
    }

    /**
     * Builds the ordered URL chain for fetching.
     *
     * Custom URL is tried first when configured. The CDNs follow.
     * Constant across all passes for a given set of parameters.
     */
    private fun buildUrlChain(
        orgId: String,
        projId: String,
        customUrl: URL?
    ): List<URL> = buildList {
        // A custom URL goes first so it is tried before the built-in CDN hosts, which are always
        // appended in this fixed order.
        customUrl?.let { add(it) }
        add(HttpClientCommon.buildCdnUrl("https://cdn.config-service.example", orgId, projId))
        add(HttpClientCommon.buildCdnUrl("https://cdn.config-mobile.example", orgId, projId))
        add(HttpClientCommon.buildCdnUrl("https://backup-cdn.config-service.example", orgId, projId))
    }

    internal fun parseAndValidateConfiguration(configurationResponse: String, publicKey: String): TalveRoPayload {
        val (header, payload, signature) = HttpClientCommon.parseConfigurationResponse(configurationResponse, log)

        val headerJson = HttpClientCommon.decodeComponent(header, log)
        val configurationHeader = JsonParser.parseConfigurationHeader(headerJson, log)

        // The header is checked before the signature so a token claiming any algorithm other than
        // ES256 is rejected without being verified.
        if (configurationHeader.alg != "ES256" || configurationHeader.typ != "JWT") {
            log.error("Invalid Configuration header: alg=${configurationHeader.alg}, typ=${configurationHeader.typ}")
            throw TalveRoError.ConfigurationValidationFailed
        }

        val isSignatureValid = CryptoUtils.verifyConfigurationSignature(
            header, payload, signature, publicKey, log
        )

        if (!isSignatureValid) {
            log.error("Configuration signature verification failed")
            throw TalveRoError.ConfigurationValidationFailed
        }

        // The payload is decoded only after the signature over header and payload has been
        // confirmed.
        val payloadJson = HttpClientCommon.decodeComponent(payload, log)
        val talveRoPayload = JsonParser.parseTalveRoPayload(payloadJson, log)

        // Converted to seconds because iat and nbf are compared as Unix seconds.
        val currentTime = System.currentTimeMillis() / 1000
        // An iat in the future is treated as invalid signed content, which triggers the hard stop
        // in getPayload rather than trying the next URL.
        if (currentTime < talveRoPayload.iat) {
            log.error("Configuration payload iat verification failed")
            throw TalveRoError.ConfigurationValidationFailed
        }

        // A payload whose nbf is still ahead of the device clock is rejected the same way, even
        // when its signature is valid.
        if (currentTime < talveRoPayload.nbf) {
            log.error("Configuration payload nbf verification failed")
            throw TalveRoError.ConfigurationValidationFailed
        }

        log.debug("Configuration validation successful.")

        return talveRoPayload
    }

    private fun isCacheExpired(timestamp: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        val age = currentTime - timestamp
        // An entry exactly CONFIG_CACHE_DURATION_MS old still counts as fresh because expiry uses
        // a strict greater-than.
        val expired = age > TalveRoConstants.CONFIG_CACHE_DURATION_MS

        if (expired) {
            log.debug("Cache expired: age=${age}ms, max=${TalveRoConstants.CONFIG_CACHE_DURATION_MS}ms")
        }

        return expired
    }

    /**
     * Preloads configuration in background after successful setup
     * Does not throw exceptions - failures are logged only
     */
    private fun preloadConfigurationInBackground() {
        // Runs on the IO scope and calls getPayload, which takes the same mutex that setup holds
        // while launching this, so the preload only starts fetching after setup has returned.
        applicationScope.launch {
            try {
                log.debug("Starting background configuration preload")
                getPayload()
                log.debug("Background configuration preload completed successfully")
            } catch (e: TalveRoError.ErrorFetchingPinningInfo) {
                log.debug("Background preload failed (network issue): ${e.message} - will retry on first verification")
            } catch (e: TalveRoError.ConfigurationValidationFailed) {
                log.error("Background preload failed (validation error): ${e.message} - check configuration")
            } catch (e: TalveRoError.InvalidProjectConfig) {
                log.error("Background preload failed (config error): ${e.message}")
            } catch (e: CancellationException) {
                log.debug("Background preload cancelled")
                // Rethrown so the coroutine is still cancelled; catching it like the other errors
                // would hide cancellation from the scope.
                throw e
            } catch (e: TimeoutCancellationException) {
                log.debug("Background preload timed out - will retry on first verification")
            } catch (e: Exception) {
                log.error("Background preload failed unexpectedly: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }
}
