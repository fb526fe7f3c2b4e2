package cloud.talvero.kotlin.sdk.implementation.models

import kotlinx.serialization.Serializable

/**
 * Cached configuration data.
 */
@Serializable
internal data class CachedConfiguration(
    val payload: TalveRoPayload,
    val timestamp: Long
)
