package cloud.talvero.kotlin.sdk.implementation.models

import kotlinx.serialization.Serializable

/**
 * Configuration header.
 */
@Serializable
internal data class ConfigurationHeader(
    val alg: String,
    val typ: String,
    val kid: String? = null,
    val fido: Boolean? = null
)
