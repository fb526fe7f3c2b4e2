package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import java.net.URI
import java.net.URL
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Internal HTTP helpers for TalveRo service communication.
 * Builds the JWS configuration URL on the TalveRo CDN and validates and parses its responses.
 */
internal object HttpClientCommon {

    /**
     * Builds the CDN URL for configuration download.
     * @param baseUrl The base URL for the TalveRo service
     */
    fun buildCdnUrl(baseUrl: String, organizationId: String, projectId: String): URL {
        // Input validation to prevent path traversal and injection attacks
        require(organizationId.isNotBlank()) { "Organization ID cannot be blank" }
        require(projectId.isNotBlank()) { "Project ID cannot be blank" }

        // Reject path traversal attempts
        require(!organizationId.contains("../")) { "Organization ID contains path traversal" }
        require(!projectId.contains("../")) { "Project ID contains path traversal" }

        // Reject query parameters and fragments
        require(!organizationId.contains("?")) { "Organization ID contains query parameters" }
        require(!projectId.contains("?")) { "Project ID contains query parameters" }
        require(!organizationId.contains("#")) { "Organization ID contains fragments" }
        require(!projectId.contains("#")) { "Project ID contains fragments" }

        // Validate characters (alphanumeric, hyphens, underscores only)
        val validPattern = "^[a-zA-Z0-9_-]+$".toRegex()
        require(organizationId.matches(validPattern)) { "Invalid organization ID format" }
        require(projectId.matches(validPattern)) { "Invalid project ID format" }

        // Both IDs are limited to letters, digits, '-' and '_' by this point, so they cannot add
        // path segments, a query or a fragment. baseUrl is inserted unchecked, and a trailing
        // slash on it gives a double slash.
        val urlString = "$baseUrl/$organizationId/$projectId/jws.b64"
        return try {
            // URI.create rejects malformed strings where the URL constructor would not. Any
            // failure, such as a missing scheme in baseUrl, becomes IllegalArgumentException
            // without the cause.
            URI.create(urlString).toURL()
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid URL format")
        }
    }

    /**
     * Builds the CDN URL for configuration download using default production URL.
     */
    fun buildConfigurationUrl(organizationId: String, projectId: String): URL {
        return buildCdnUrl("https://cdn.talvero.cloud", organizationId, projectId)
    }

    /**
     * Validates HTTP response code according to TalveRo Configuration Protocol.
     */
    fun validateResponseCode(statusCode: Int, log: TalveRoLog) {
        // Only 2xx returns normally. 1xx, 3xx and everything else throw, so redirects are never
        // followed through this check.
        when (statusCode) {
            in 200..299 -> {
                log.debug("HTTP request successful: $statusCode")
                // Success - continue processing
            }

            in 400..499 -> {
                val errorMsg = when (statusCode) {
                    400 -> "Bad Request - Invalid parameters"
                    401 -> "Unauthorized - Authentication failed"
                    403 -> "Forbidden - Access denied"
                    404 -> "Not Found - Configuration not found"
                    429 -> "Too Many Requests - Rate limited"
                    else -> "Client Error"
                }
                log.error("HTTP client error $statusCode: $errorMsg")
                // Every non-2xx status throws the same error. The status text appears only in the
                // log.
                throw TalveRoError.ErrorFetchingPinningInfo
            }

            in 500..599 -> {
                val errorMsg = when (statusCode) {
                    500 -> "Internal Server Error"
                    502 -> "Bad Gateway"
                    503 -> "Service Unavailable"
                    504 -> "Gateway Timeout"
                    else -> "Server Error"
                }
                log.error("HTTP server error $statusCode: $errorMsg")
                throw TalveRoError.ErrorFetchingPinningInfo
            }

            else -> {
                log.error("HTTP request failed with unexpected status code: $statusCode")
                throw TalveRoError.ErrorFetchingPinningInfo
            }
        }
    }

    /**
     * Parses the configuration response according to TalveRo Configuration Protocol.
     * Response format: header_base64.payload_base64.signature_base64
     *
     * @return Triple<String, String, String> - [headerBase64, payloadBase64, signatureBase64]
     */
    fun parseConfigurationResponse(responseBody: String, log: TalveRoLog): Triple<String, String, String> {
        // Input validation
        require(responseBody.isNotEmpty()) { "Response body cannot be empty" }
        // The length is checked before trimming and counts chars, not bytes, so leading or
        // trailing whitespace counts toward the limit.
        require(responseBody.length <= TalveRoConstants.MAX_RESPONSE_BODY_SIZE_BYTES) { "Response body too large" }

        // Trim surrounding whitespace
        val trimmedResponse = responseBody.trim()

        // Reject responses with suspicious characters
        require(!trimmedResponse.contains("\n")) { "Response contains newlines" }
        require(!trimmedResponse.contains("\r")) { "Response contains carriage returns" }
        // Allows only the three base64url parts and their dot separators. Padding '=', '+' and '/'
        // are rejected, so standard base64 with padding fails here. isLetterOrDigit also accepts
        // non-ASCII letters and digits.
        require(trimmedResponse.all { it.isLetterOrDigit() || it in ".-_" }) {
            "Response contains invalid characters"
        }

        // Split by dots - should be exactly 3 parts
        val parts = trimmedResponse.split(TalveRoConstants.SIGNATURE_COMPONENT_SEPARATOR)
        if (parts.size != TalveRoConstants.EXPECTED_SIGNATURE_COMPONENT_COUNT) {
            log.error("Invalid JWT format: expected 3 parts, got ${parts.size}")
            throw TalveRoError.ConfigurationValidationFailed
        }

        val headerBase64 = parts[0]
        val payloadBase64 = parts[1]
        val signatureBase64 = parts[2]

        // Validate individual components
        validateJwtComponent(headerBase64, "header", log)
        validateJwtComponent(payloadBase64, "payload", log)
        validateJwtComponent(signatureBase64, "signature", log)

        log.debug("Successfully parsed JWT components: header=${headerBase64.length} chars, payload=${payloadBase64.length} chars, signature=${signatureBase64.length} chars")
        return Triple(headerBase64, payloadBase64, signatureBase64)
    }

    /**
     * Validates individual JWT component.
     */
    private fun validateJwtComponent(component: String, componentName: String, log: TalveRoLog) {
        if (component.isBlank()) {
            log.error("JWT $componentName is empty")
            throw TalveRoError.ConfigurationValidationFailed
        }

        if (component.length > 50_000) { // 50K limit per component
            log.error("JWT $componentName too long: ${component.length} characters")
            throw TalveRoError.ConfigurationValidationFailed
        }

        // Validate base64url characters
        if (!component.all { it.isLetterOrDigit() || it in "-_" }) {
            log.error("JWT $componentName contains invalid base64url characters")
            throw TalveRoError.ConfigurationValidationFailed
        }
    }

    /**
     * Decodes a base64 JWT component to a JSON string.
     */
    @OptIn(ExperimentalEncodingApi::class, ExperimentalStdlibApi::class)
    fun decodeComponent(component: String, log: TalveRoLog): String {
        // Input validation
        require(component.isNotEmpty()) { "Component cannot be empty" }
        // This limit is twice the per-part limit in validateJwtComponent, so a component from
        // parseConfigurationResponse always passes it.
        require(component.length <= 100_000) { "Component too long" }

        try {
            // Add padding for base64url if needed
            val paddedComponent = CryptoUtils.addBase64Padding(component)

            val decodedBytes = try {
                // Base64.decode is the standard alphabet; addBase64Padding has already turned the
                // base64url characters '-' and '_' into '+' and '/'.
                Base64.decode(paddedComponent)
            } catch (e: Exception) {
                log.error("Invalid base64url format in component")
                throw TalveRoError.ConfigurationValidationFailed
            }

            // Validate decoded bytes aren't empty
            if (decodedBytes.isEmpty()) {
                log.error("Component decodes to empty bytes")
                throw TalveRoError.ConfigurationValidationFailed
            }

            // Guard against extremely large decoded content
            if (decodedBytes.size > TalveRoConstants.MAX_DECODED_CONTENT_SIZE_BYTES) {
                log.error("Decoded component too large: ${decodedBytes.size} bytes")
                throw TalveRoError.ConfigurationValidationFailed
            }

            val jsonString = try {
                // Kotlin's String(ByteArray, UTF_8) replaces malformed sequences instead of
                // throwing, so this catch does not detect invalid UTF-8.
                String(decodedBytes, Charsets.UTF_8)
            } catch (e: Exception) {
                log.error("Component is not valid UTF-8")
                throw TalveRoError.ConfigurationValidationFailed
            }

            // Validate JSON format
            if (!jsonString.trim().startsWith("{") || !jsonString.trim().endsWith("}")) {
                log.error("Decoded component is not valid JSON format")
                throw TalveRoError.ConfigurationValidationFailed
            }

            log.debug("Successfully decoded component: ${decodedBytes.size} bytes -> ${jsonString.length} chars")
            return jsonString
        } catch (e: TalveRoError) {
            // Rethrows TalveRoError unchanged so the specific failures above are not masked by
            // the generic catch below. Only other exceptions become ConfigurationValidationFailed.
            throw e
        } catch (e: Exception) {
            log.error("Unexpected error decoding component: ${e::class.simpleName}")
            throw TalveRoError.ConfigurationValidationFailed
        }
    }
}
