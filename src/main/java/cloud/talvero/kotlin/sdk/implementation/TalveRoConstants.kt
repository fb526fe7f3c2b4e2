/*
 * Holds compile-time settings as const values in one internal object, grouped by network,
 * certificate, signature, response size and concurrency limits; being const, each value is inlined
 * at every use site.
 */
package cloud.talvero.kotlin.sdk.implementation

internal object TalveRoConstants {
    // Network Configuration
    const val PRIMARY_CDN_BASE_URL = "https://cdn.certvendor.example"
    const val SECONDARY_CDN_BASE_URL = "https://cdn.certvendor-mobile.example"
    const val TERTIARY_CDN_BASE_URL = "https://backup-cdn.certvendor.example"
    const val DEFAULT_NETWORK_TIMEOUT_MS = 30_000L
    const val CHAIN_PASS_COUNT = 2
    const val INIT_RATE_LIMIT_MS: Long = 1_000
    /**
     * 10 * 60 * 1000 gives 600,000 ms, ten minutes; the product is computed as Int and stored as
     * Long.
     */
    const val CONFIG_CACHE_DURATION_MS: Long = 10 * 60 * 1000
    
    // Certificate Validation
    const val MAX_CERTIFICATE_CHAIN_LENGTH = 10
    
    // ECDSA Signature Constants
    const val ECDSA_P256_SIGNATURE_SIZE = 64
    /**
     * A 64-byte P-256 signature splits into two 32-byte components.
     */
    const val ECDSA_P256_COMPONENT_SIZE = 32
    
    // Response Size Limits
    const val MAX_RESPONSE_SIZE_BYTES = 10 * 1024 * 1024 // 10 MB
    const val MAX_RESPONSE_BODY_SIZE_BYTES = 1 * 1024 * 1024 // 1 MB
    const val MAX_DECODED_CONTENT_SIZE_BYTES = 1 * 1024 * 1024 // 1 MB
    
    // Signature Format
    const val SIGNATURE_COMPONENT_SEPARATOR = "."
    const val EXPECTED_SIGNATURE_COMPONENT_COUNT = 3
    
    // Certificate Limits
    const val MIN_CERTIFICATE_SIZE_BYTES = 100
    const val MAX_CERTIFICATE_SIZE_BYTES = 24 * 1024 // 24KB
    /**
     * 5 * 60 * 1000L evaluates to 300,000 ms, with the L suffix making the product Long.
     */
    const val CERTIFICATE_VALIDITY_GRACE_PERIOD_MS = 5 * 60 * 1000L // 5 minutes
    
    // Thread Safety
    const val MAX_CONCURRENT_VALIDATIONS = 8
    const val LOCK_TIMEOUT_MS = 30_000L
}
