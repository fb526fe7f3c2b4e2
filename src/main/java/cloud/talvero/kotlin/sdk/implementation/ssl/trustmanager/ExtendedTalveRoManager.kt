package cloud.talvero.kotlin.sdk.implementation.ssl.trustmanager

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoImpl
import cloud.talvero.kotlin.sdk.implementation.utils.CryptoUtils
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedTrustManager

/**
 * TalveRo trust manager implementation using X509ExtendedTrustManager
 *
 * The socket and engine variants resolve the hostname (SNI or peer host)
 * and perform TalveRo pin verification on top of the default validation.
 */
internal class ExtendedTalveRoManager(
    private val defaultTrustManager: X509ExtendedTrustManager,
    private val talveRoImpl: TalveRoImpl
) : X509ExtendedTrustManager() {

    /**
     * Caps the validation cache at 100 hostname and certificate pairs, so the 101st distinct key
     * drops the least recently read or written one.
     */
    private val cacheMaxSize = 100

    // Access-ordered map, evicts the least recently used entry beyond cacheMaxSize
    private val validationCache = object : LinkedHashMap<String, Boolean>(
        cacheMaxSize, 0.75f, true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            // Runs after every insert, so the map never holds more than cacheMaxSize entries once
            // put returns.
            return size > cacheMaxSize
        }
    }
    /**
     * LinkedHashMap is not thread-safe, and in access order even a get reorders entries, so reads
     * need this lock as well as writes.
     */
    private val cacheLock = Any()

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        defaultTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        socket: Socket?
    ) {
        defaultTrustManager.checkClientTrusted(chain, authType, socket)
    }

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        engine: SSLEngine?
    ) {
        defaultTrustManager.checkClientTrusted(chain, authType, engine)
    }

    /**
     * No socket or engine is given here, so there is no hostname and pins are never checked, only
     * the length and emptiness rules and the default validation.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Validate certificate chain first
        validateCertificateChain(chain)
        
        // No hostname is available here, so only the default validation is performed
        defaultTrustManager.checkServerTrusted(chain, authType)
    }

    /**
     * The order matters: the default manager must accept the chain before pins are checked, so a
     * chain it rejects never reaches verifyBlocking or the cache.
     */
    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        socket: Socket?
    ) {
        // Validate certificate chain first
        val validatedChain = validateCertificateChain(chain)
        
        // Let the default trust manager validate first
        defaultTrustManager.checkServerTrusted(chain, authType, socket)
        
        // Extract hostname from the socket if available
        val sniHostname = extractHostnameFromSocket(socket)
        
        // Perform TalveRo validation with the extracted hostname
        performTalveRoValidation(validatedChain, sniHostname)
    }

    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?,
        authType: String?,
        engine: SSLEngine?
    ) {
        // Validate certificate chain first
        val validatedChain = validateCertificateChain(chain)
        
        // Let the default trust manager validate first
        defaultTrustManager.checkServerTrusted(chain, authType, engine)
        
        // Extract hostname from SSLEngine if available
        val hostname = engine?.peerHost
        
        // Perform TalveRo validation with the extracted hostname
        performTalveRoValidation(validatedChain, hostname)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return defaultTrustManager.acceptedIssuers
    }
    
    /**
     * Validates the certificate chain for security
     * @param chain The certificate chain to validate
     * @return The validated certificate chain
     * @throws CertificateException if the chain is invalid
     */
    private fun validateCertificateChain(chain: Array<out X509Certificate>?): Array<out X509Certificate> {
        // Rejects a missing chain before chain[0] is read later, which would otherwise fail with
        // an index error rather than a CertificateException.
        if (chain == null || chain.isEmpty()) {
            throw CertificateException("Certificate chain is null or empty")
        }
        
        // Validate chain length (prevent excessive chains)
        if (chain.size > TalveRoConstants.MAX_CERTIFICATE_CHAIN_LENGTH) {
            throw CertificateException("Certificate chain too long: ${chain.size}")
        }
        
        return chain
    }
    
    /**
     * Performs TalveRo validation of the leaf certificate for the hostname
     * @param chain The certificate chain to validate
     * @param sniHostname The hostname to validate against (can be null)
     */
    private fun performTalveRoValidation(chain: Array<out X509Certificate>, sniHostname: String?) {
        // Without a hostname, TalveRo validation can't be performed
        if (sniHostname == null) {
            // A null hostname is treated as nothing to pin, so the connection is accepted on
            // default validation alone.
            return
        }
        
        // Only the first certificate is pinned, which is taken to be the leaf.
        val certificate = chain[0]

        // Check cache first
        val cachedResult = getCachedValidationResult(sniHostname, certificate)
        if (cachedResult != null) {
            // A cached false fails at once without calling verifyBlocking again, until it is
            // evicted or clearCache runs.
            if (!cachedResult) {
                throw CertificateException("TalveRo validation failed for hostname: $sniHostname (cached result)")
            }
            return
        }

        try {
            // Only TalveRoError is caught and cached; any other exception from this call
            // propagates uncached, so the next handshake retries.
            talveRoImpl.verifyBlocking(sniHostname, certificate)
            
            // Cache successful result
            cacheValidationResult(sniHostname, certificate, true)
        } catch (e: TalveRoError) {
            // Cache failed result
            cacheValidationResult(sniHostname, certificate, false)
            throw CertificateException("TalveRo validation failed for hostname: $sniHostname", e)
        }
    }
    
    /**
     * Extracts hostname from SSLSocket, preferring the SNI server name
     * @param socket The SSL socket
     * @return Hostname from SNI or remote address, null if not available
     */
    private fun extractHostnameFromSocket(socket: Socket?): String? {
        // Plain sockets carry no SNI or SSL parameters, so they yield no hostname and pinning is
        // skipped.
        if (socket !is SSLSocket) return null
        
        return try {
            // Try to get SNI server name first
            val sslParameters = socket.sslParameters
            val serverNames = sslParameters?.serverNames
            if (serverNames != null && serverNames.isNotEmpty()) {
                val sniServerName = serverNames.first()
                // Only the first server name is used. Its encoded bytes are read as UTF-8, which
                // assumes a host name entry.
                String(sniServerName.encoded, StandardCharsets.UTF_8)
            } else {
                // Fallback to remote address
                val remoteAddress = socket.remoteSocketAddress
                if (remoteAddress is InetSocketAddress) {
                    // hostString returns the literal or resolved name without a reverse lookup, so
                    // an IP address may be returned and pinned against.
                    remoteAddress.hostString
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Any failure while reading the socket yields null, which skips pinning rather than
            // failing the handshake.
            null
        }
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
            // The key joins hostname and leaf hash, so the same certificate served for two
            // hostnames is cached separately.
            val cacheKey = "$hostname:$certificateHash"
            synchronized(cacheLock) {
                validationCache[cacheKey]
            }
        } catch (e: Exception) {
            // If hashing fails, this reads as a cache miss and full verification runs.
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
        // Caching is best effort; a hashing failure here is ignored and the result is simply not
        // stored.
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
