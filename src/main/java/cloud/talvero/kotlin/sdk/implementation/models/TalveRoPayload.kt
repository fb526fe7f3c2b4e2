package cloud.talvero.kotlin.sdk.implementation.models

import kotlinx.serialization.Serializable

/**
 * Signed configuration payload; iat and nbf are Unix seconds.
 */
@Serializable
internal data class TalveRoPayload(
    val iat: Long,
    val nbf: Long,
    val domains: List<Domain>
)
