package cloud.talvero.kotlin.sdk.implementation.ssl.trustmanager

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoImpl
import cloud.talvero.kotlin.sdk.implementation.ssl.ContextAwareTrustManager
import cloud.talvero.kotlin.sdk.implementation.utils.CryptoUtils
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * TalveRo trust manager implementation
 *
 * Validates the certificate chain with the default trust manager and, when a
 * hostname is given, verifies the leaf certificate against TalveRo pins.
 */
internal class TalveRoTrustManager(
    private val defaultTrustManager: X509TrustManager,
    private val talveRoImpl: TalveRoImpl
) : ContextAwareTrustManager {

    /**
     * Caps the validation cache at 100 hostname and certificate pairs, evicting the least recently
     * used one beyond that.
     */
    private val cacheMaxSize = 100

    // Access-ordered map, evicts the least recently used entry beyond cacheMaxSize
    private val validationCache = object : LinkedHashMap<String, Boolean>(
        cacheMaxSize, 0.75f, true
    ) {
        // Runs after every insert, so the map never exceeds cacheMaxSize entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            return size > cacheMaxSize
        }
    }
    /**
     * Access-ordered LinkedHashMap mutates on get, so every read and write must hold this lock.
     */
    private val cacheLock = Any()

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Client chains go through the default manager only; the null hostname has no effect
        // there.
        checkClientTrusted(chain, authType, null)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, hostname: String?) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Called without a hostname, so pin verification is skipped
        checkServerTrusted(chain, authType, null)
    }

    /**
     * Entry point for callers that know the hostname; a null hostname means only default
     * validation is done.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, hostname: String?) {
        // Security: Certificate chain validation
        if (chain == null || chain.isEmpty()) {
            throw CertificateException("Certificate chain is null or empty")
        }

        // Security: Validate chain length (prevent excessive chains)
        if (chain.size > TalveRoConstants.MAX_CERTIFICATE_CHAIN_LENGTH) {
            throw CertificateException("Certificate chain too long: ${chain.size}")
        }

        // Let the default trust manager validate the certificate chain first
        defaultTrustManager.checkServerTrusted(chain, authType)

        // Pin verification is only possible when the hostname is known
        if (hostname != null) {
            val certificate = chain[0]

            // Check cache first
            val cachedResult = getCachedValidationResult(hostname, certificate)
            if (cachedResult != null) {
                if (!cachedResult) {
                    // A cached failure rejects at once until it is evicted or clearCache runs.
                    throw CertificateException("TalveRo validation failed for hostname: $hostname (cached result)")
                }
                return
            }

            try {
                // Only TalveRoError results are cached; other exceptions propagate without being
                // cached.
                talveRoImpl.verifyBlocking(hostname, certificate)

                // Cache successful result
                cacheValidationResult(hostname, certificate, true)
            } catch (e: TalveRoError) {
                // Cache failed result
                cacheValidationResult(hostname, certificate, false)
                throw CertificateException("TalveRo validation failed for hostname: $hostname", e)
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultTrustManager.acceptedIssuers
    }
    
    /**
     * Gets cached validation result if available
     * @param hostname The hostname
     * @param certificate The certificate
     * @return Cached result or null
     */
    private fun getCachedValidationResult(hostname: String, certificate: X509Certificate): Boolean? {
        return try {
            val certificateHash = CryptoUtils.sha256(certificate, talveRoImpl.log)
            val cacheKey = "$hostname:$certificateHash"
            synchronized(cacheLock) {
                validationCache[cacheKey]
            }
        } catch (e: Exception) {
            // If hashing fails, this reads as a cache miss, forcing full verification.
            null
        }
    }
    
    /**
     * Caches validation result
     * @param hostname The hostname
     * @param certificate The certificate
     * @param result The validation result
     */
    private fun cacheValidationResult(hostname: String, certificate: X509Certificate, result: Boolean) {
        try {
            val certificateHash = CryptoUtils.sha256(certificate, talveRoImpl.log)
            val cacheKey = "$hostname:$certificateHash"
            synchronized(cacheLock) {
                validationCache[cacheKey] = result
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Clears the validation cache
     */
    fun clearCache() {
        synchronized(cacheLock) {
            validationCache.clear()
        }
    }
}
