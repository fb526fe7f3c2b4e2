package cloud.talvero.kotlin.sdk.ssl

import cloud.talvero.kotlin.sdk.TalveRo
import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.utils.CryptoUtils
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager

/**
 * Custom X509TrustManager that wraps the system's default trust manager and adds
 * TalveRo certificate pinning validation.
 * 
 * Standard validation is delegated to the system trust manager, so its trust
 * configuration stays in effect.
 */
class TalveRoTrustManager(private val defaultTrustManager: X509TrustManager) : X509TrustManager {

    companion object {
        // Use ThreadLocal to store hostname for validation since X509TrustManager doesn't provide it directly
        private val hostnameThreadLocal = ThreadLocal<String?>()
        
        /**
         * Sets the hostname for the current thread's validation context.
         * 
         * @param hostname The hostname for certificate pinning validation
         */
        fun setHostname(hostname: String) {
            hostnameThreadLocal.set(hostname)
        }
        
        /**
         * Clears the hostname from the current thread's validation context.
         */
        fun clearHostname() {
            hostnameThreadLocal.remove()
        }
        
        /**
         * Removes the current thread's hostname once SSL operations on this thread are done.
         */
        fun cleanup() {
            hostnameThreadLocal.remove()
        }
    }
    
    // Cache for certificate validation results
    private val validationCache = mutableMapOf<String, Boolean>()
    /**
     * Once the cache holds 100 entries, the oldest entries are evicted.
     */
    private val cacheMaxSize = 100
    
    /**
     * Validates client certificates - delegates to the system trust manager
     */
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }
    
    /**
     * Validates server certificates using the default system validation
     * followed by TalveRo validation
     */
    override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
        // Ensure we have a valid certificate chain
        if (chain == null || chain.isEmpty()) {
            // The chain is rejected before delegating, so chain[0] below always exists.
            throw CertificateException("Certificate chain is null or empty")
        }
        
        // First, delegate to the default system trust manager
        try {
            // The platform check runs first, so TalveRo validation only sees chains the platform
            // already accepts.
            defaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // If system trust manager rejects the certificate, we stop here
            throw e
        }
        
        // Get hostname from validation context
        val hostname = getHostnameFromContext()
            ?: throw CertificateException("No hostname available for TalveRo validation")
        
        // Perform TalveRo validation
        try {
            val leafCert = chain[0]
            
            // Check cache first
            val cachedResult = getCachedValidationResult(hostname, leafCert)
            if (cachedResult != null) {
                if (!cachedResult) {
                    // A cached failure rejects the chain without calling TalveRo again until the
                    // entry is evicted.
                    throw CertificateException("TalveRo validation failed (cached result)")
                }
                return
            }
            
            try {
                // This call blocks the handshake thread until TalveRo returns.
                TalveRo.verifyBlocking(hostname, leafCert)
                cacheValidationResult(hostname, leafCert, true)
            } catch (e: TalveRoError) {
                // Failures are cached as well as successes, so repeated handshakes to a rejected
                // host fail fast.
                cacheValidationResult(hostname, leafCert, false)
                throw e
            }
            
        } catch (e: TalveRoError) {
            // TalveRoError is wrapped because the TLS stack expects a CertificateException from
            // this method.
            throw CertificateException("TalveRo validation failed", e)
        } finally {
            // Clean up hostname from context
            clearHostnameIfSet()
        }
    }
    
    /**
     * Returns the list of accepted CA certificates from the default system trust manager
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultTrustManager.acceptedIssuers
    }
    
    /**
     * Converts an X509Certificate to PEM format string
     */
    private fun convertToPem(certificate: X509Certificate): String {
        val derBytes = certificate.encoded
        val base64Encoded = Base64.getEncoder().encodeToString(derBytes)
        
        val pemBuilder = StringBuilder()
        pemBuilder.append("-----BEGIN CERTIFICATE-----\n")
        
        // Split the base64 string into lines of 64 characters
        val lineLength = 64
        for (i in base64Encoded.indices step lineLength) {
            val endIndex = minOf(i + lineLength, base64Encoded.length)
            pemBuilder.append(base64Encoded.substring(i, endIndex)).append("\n")
        }
        
        pemBuilder.append("-----END CERTIFICATE-----")
        return pemBuilder.toString()
    }
    
    /**
     * Gets the hostname from the current validation context
     */
    private fun getHostnameFromContext(): String? {
        return hostnameThreadLocal.get()
    }
    
    /**
     * Gets cached validation result if available
     */
    private fun getCachedValidationResult(hostname: String, certificate: X509Certificate): Boolean? {
        // The key combines hostname and certificate hash, so the same certificate is validated
        // separately for each host.
        val cacheKey = "$hostname:${CryptoUtils.sha256(certificate)}"
        return synchronized(validationCache) {
            validationCache[cacheKey]
        }
    }
    
    /**
     * Caches validation result
     */
    private fun cacheValidationResult(hostname: String, certificate: X509Certificate, result: Boolean) {
        val cacheKey = "$hostname:${CryptoUtils.sha256(certificate)}"
        synchronized(validationCache) {
            // Remove the earliest inserted entries if cache is full
            if (validationCache.size >= cacheMaxSize) {
                // mutableMapOf keeps insertion order, so take() returns the oldest keys. At size
                // 100 this removes one key, and the insert brings the size back to 100.
                val keysToRemove = validationCache.keys.take(validationCache.size - cacheMaxSize + 1)
                keysToRemove.forEach { validationCache.remove(it) }
            }
            validationCache[cacheKey] = result
        }
    }
    
    /**
     * Helper method to clear hostname if it was set
     */
    private fun clearHostnameIfSet() {
        if (hostnameThreadLocal.get() != null) {
            hostnameThreadLocal.remove()
        }
    }
}
