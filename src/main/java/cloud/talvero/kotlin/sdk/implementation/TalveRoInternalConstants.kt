package cloud.talvero.kotlin.sdk.implementation

internal object TalveRoInternalConstants {
    // Identification and logging
    const val USER_AGENT_VERSION = "4.0.0"
    const val LOG_TAG = "TalveRo"
    
    // Network Configuration
    const val FETCH_CERTIFICATE_SO_TIMEOUT_MS = 10000 // Socket timeout in milliseconds
}
