package cloud.talvero.kotlin.sdk

import java.net.URL

/**
 * Configuration for TalveRo SDK
 */
data class TalveRoConfiguration(
    /**
     * Organization ID
     */
    val organizationId: String,

    /**
     * Project ID
     */
    val projectId: String,

    /**
     * Public key
     */
    val publicKey: String,

    /**
     * Mode of operation: STRICT or PERMISSIVE
     */
    val mode: TalveRoMode = TalveRoMode.STRICT,

    /**
     * Configuration URL override
     */
    val configurationURL: URL? = null
)
