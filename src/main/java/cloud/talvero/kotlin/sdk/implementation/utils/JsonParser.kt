/*
 * Turns decoded JSON text into TalveRoPayload and ConfigurationHeader objects through one shared
 * kotlinx.serialization Json instance. Each parser logs success at debug level, and it logs a
 * SerializationException before rethrowing it as an IllegalArgumentException that carries the
 * serializer's message.
 */
package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import cloud.talvero.kotlin.sdk.implementation.models.ConfigurationHeader
import cloud.talvero.kotlin.sdk.implementation.models.TalveRoPayload
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

internal object JsonParser {

    /**
     * Parses TalveRoPayload from JSON.
     */
    fun parseTalveRoPayload(jsonString: String, log: TalveRoLog): TalveRoPayload {
        return try {
            val result = json.decodeFromString<TalveRoPayload>(jsonString)
            log.debug("Successfully parsed TalveRoPayload")
            result
        } catch (e: SerializationException) {
            log.error("Failed to parse TalveRoPayload")
            // Only SerializationException is converted. Other exceptions from decodeFromString
            // propagate unchanged, and callers receive IllegalArgumentException rather than a
            // TalveRoError.
            throw IllegalArgumentException("Invalid TalveRoPayload JSON: ${e.message}")
        }
    }

    /**
     * Parses ConfigurationHeader from header JSON.
     */
    fun parseConfigurationHeader(jsonString: String, log: TalveRoLog): ConfigurationHeader {
        return try {
            val result = json.decodeFromString<ConfigurationHeader>(jsonString)
            log.debug("Successfully parsed header")
            result
        } catch (e: SerializationException) {
            log.error("Failed to parse header")
            // The header parser converts failures the same way as the payload parser, with the
            // message prefixed "Invalid header JSON".
            throw IllegalArgumentException("Invalid header JSON: ${e.message}")
        }
    }

    /**
     * ignoreUnknownKeys lets extra JSON fields pass without failing decoding, and isLenient also
     * accepts relaxed syntax such as unquoted keys and string values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
}
