/*
 * Serializable record pairing a domain with its key pins and a Long serialized under
 * "last_updated".
 */
package cloud.talvero.kotlin.sdk.implementation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class Domain(
    val domain: String,
    @SerialName("last_updated")
    val lastUpdated: Long,
    val pins: List<KeyPin>
)
