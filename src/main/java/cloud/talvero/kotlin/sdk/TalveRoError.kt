package cloud.talvero.kotlin.sdk

/**
 * TalveRo SDK error types
 */
sealed class TalveRoError(message: String) : Exception(message) {
    /**
     * Invalid project configuration
     */
    object InvalidProjectConfig : TalveRoError("Invalid project configuration: organization ID, project ID, and public key must not be empty")

    /**
     * Failed to fetch pinning information
     */
    object ErrorFetchingPinningInfo : TalveRoError("Failed to fetch pinning information from CDN")

    /**
     * Invalid server certificate
     */
    object InvalidServerCert : TalveRoError("Invalid server certificate")

    /**
     * Pin mismatch
     */
    object PinsMismatch : TalveRoError("Certificate pins don't match configured pins")

    /**
     * All pins expired
     */
    object AllPinsExpired : TalveRoError("All configured pins for domain have expired")

    /**
     * Configuration validation failed
     */
    object ConfigurationValidationFailed : TalveRoError("Configuration signature validation failed")

    /**
     * Domain not registered for pinning
     */
    object DomainNotRegistered : TalveRoError("Domain is not registered for pinning and enforcement is enabled")
}
