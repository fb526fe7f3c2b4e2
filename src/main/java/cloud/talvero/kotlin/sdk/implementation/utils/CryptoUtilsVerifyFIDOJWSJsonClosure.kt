/*
 * Configures a kotlinx.serialization Json builder so decoding ignores unknown keys instead of
 * throwing an error.
 */
package cloud.talvero.kotlin.sdk.implementation.utils

import kotlinx.serialization.json.JsonBuilder

internal object CryptoUtilsVerifyFIDOJWSJsonClosure : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
