package cloud.talvero.kotlin.sdk.implementation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pin of a domain: any of the four Base64 hashes, valid until expiresAt (Unix seconds) when set.
 */
@Serializable
internal data class KeyPin(
    val sha256: String? = null,
    val sha512: String? = null,
    @SerialName("spki_sha256")
    val spkiSha256: String? = null,
    @SerialName("spki_sha512")
    val spkiSha512: String? = null,
    @SerialName("expires_at")
    val expiresAt: Long? = null
) {
    /**
     * Strictly greater than, so a pin still counts during the very second equal to expiresAt.
     */
    fun isExpired(): Boolean = expiresAt != null && System.currentTimeMillis() / 1000 > expiresAt

    /**
     * Blank strings count as absent, so a pin whose hashes are all empty or whitespace is not
     * valid.
     */
    fun hasValidPin(): Boolean =
        listOf(sha256, sha512, spkiSha256, spkiSha512).any { !it.isNullOrBlank() }
}
