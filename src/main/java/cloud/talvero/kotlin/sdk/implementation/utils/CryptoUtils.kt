package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Cryptographic utilities for certificate and signature operations.
 *
 * This object provides secure cryptographic operations including SHA-256 hashing,
 * SPKI (Subject Public Key Info) extraction, JWS signature verification, FIDO JWS
 * verification with WebAuthn support, and domain sanitization.
 */
@OptIn(ExperimentalEncodingApi::class)
internal object CryptoUtils {

    /**
     * Computes the SHA-256 hash of a certificate's DER-encoded bytes.
     *
     * @param certificate The X.509 certificate
     * @param log Optional logger for error reporting
     * @return Base64-encoded SHA-256 hash of the certificate
     * @throws TalveRoError.InvalidServerCert if certificate encoding fails or SHA-256 is unavailable
     */
    fun sha256(certificate: X509Certificate, log: TalveRoLog? = null): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            // The hash covers the whole DER certificate, so any change to the certificate changes
            // this pin. The SPKI pins change only when the key changes.
            val hash = digest.digest(certificate.encoded)
            Base64.encode(hash)
        } catch (e: NoSuchAlgorithmException) {
            log?.error("SHA-256 algorithm not available: ${e.message}")
            throw TalveRoError.InvalidServerCert
        } catch (e: CertificateEncodingException) {
            log?.error("Failed to encode certificate: ${e.message}")
            throw TalveRoError.InvalidServerCert
        }
    }

    /**
     * Computes the SHA-512 hash of a certificate's DER-encoded bytes.
     *
     * @param certificate The X.509 certificate
     * @param log Optional logger for error reporting
     * @return Base64-encoded SHA-512 hash of the certificate
     * @throws TalveRoError.InvalidServerCert if certificate encoding fails or SHA-512 is unavailable
     */
    fun sha512(certificate: X509Certificate, log: TalveRoLog? = null): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-512")
            val hash = digest.digest(certificate.encoded)
            Base64.encode(hash)
        } catch (e: NoSuchAlgorithmException) {
            log?.error("SHA-512 algorithm not available: ${e.message}")
            throw TalveRoError.InvalidServerCert
        } catch (e: CertificateEncodingException) {
            log?.error("Failed to encode certificate: ${e.message}")
            throw TalveRoError.InvalidServerCert
        }
    }

    /**
     * Extracts the SPKI (Subject Public Key Info) from an X.509 certificate by parsing ASN.1 DER structure.
     *
     * This method manually parses the DER-encoded certificate following RFC 5280 to locate and extract
     * the SPKI field from the TBSCertificate structure.
     *
     * @param certificate The X.509 certificate
     * @param log Optional logger for error reporting
     * @return DER-encoded SPKI bytes
     * @throws TalveRoError.InvalidServerCert if parsing fails
     */
    fun extractSPKI(certificate: X509Certificate, log: TalveRoLog? = null): ByteArray {
        return try {
            val certBytes = certificate.encoded
            // The explicit return leaves the function from inside the try. A null result becomes
            // an exception, which the catch turns into InvalidServerCert.
            return parseSPKIFromCertificate(certBytes)
                ?: throw Exception("Failed to extract SPKI from certificate")
        } catch (e: Exception) {
            log?.error("Failed to extract SPKI from certificate: ${e.message}")
            throw TalveRoError.InvalidServerCert
        }
    }

    /**
     * Computes the SHA-256 hash of a certificate's SPKI.
     *
     * @param certificate The X.509 certificate
     * @param log Optional logger for error reporting
     * @return Base64-encoded SHA-256 hash of the certificate's SPKI
     * @throws TalveRoError.InvalidServerCert if SPKI extraction or hashing fails
     */
    fun spkiSha256(certificate: X509Certificate, log: TalveRoLog? = null): String {
        return try {
            val spki = extractSPKI(certificate, log)
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(spki)
            Base64.encode(hash)
        } catch (e: NoSuchAlgorithmException) {
            log?.error("SHA-256 algorithm not available: ${e.message}")
            throw TalveRoError.InvalidServerCert
        } catch (e: Exception) {
            log?.error("Failed to compute SPKI SHA-256: ${e.message}")
            throw TalveRoError.InvalidServerCert
        }
    }

    /**
     * Computes the SHA-512 hash of a certificate's SPKI.
     *
     * @param certificate The X.509 certificate
     * @param log Optional logger for error reporting
     * @return Base64-encoded SHA-512 hash of the certificate's SPKI
     * @throws TalveRoError.InvalidServerCert if SPKI extraction or hashing fails
     */
    fun spkiSha512(certificate: X509Certificate, log: TalveRoLog? = null): String {
        return try {
            val spki = extractSPKI(certificate, log)
            val digest = MessageDigest.getInstance("SHA-512")
            val hash = digest.digest(spki)
            Base64.encode(hash)
        } catch (e: NoSuchAlgorithmException) {
            log?.error("SHA-512 algorithm not available: ${e.message}")
            throw TalveRoError.InvalidServerCert
        } catch (e: Exception) {
            log?.error("Failed to compute SPKI SHA-512: ${e.message}")
            throw TalveRoError.InvalidServerCert
        }
    }

    /**
     * Parses an X.509 certificate to extract the SPKI field from the TBSCertificate structure.
     *
     * X.509 Certificate Structure (RFC 5280):
     * ```
     * Certificate ::= SEQUENCE {
     *     tbsCertificate       TBSCertificate,
     *     signatureAlgorithm   AlgorithmIdentifier,
     *     signatureValue       BIT STRING
     * }
     *
     * TBSCertificate ::= SEQUENCE {
     *     version         [0]  EXPLICIT Version DEFAULT v1,
     *     serialNumber         CertificateSerialNumber,
     *     signature            AlgorithmIdentifier,
     *     issuer               Name,
     *     validity             Validity,
     *     subject              Name,
     *     subjectPublicKeyInfo SubjectPublicKeyInfo,  ← We want this
     *     ...
     * }
     *
     * SubjectPublicKeyInfo ::= SEQUENCE {
     *     algorithm         AlgorithmIdentifier,
     *     subjectPublicKey  BIT STRING
     * }
     * ```
     *
     * @param certData The DER-encoded X.509 certificate bytes
     * @return DER-encoded SPKI bytes, or null on parse failure
     */
    private fun parseSPKIFromCertificate(certData: ByteArray): ByteArray? {
        var index = 0

        // The outer Certificate SEQUENCE is entered, not skipped. Its length is read only to move
        // past the length bytes, so the next byte is the TBSCertificate tag.
        if (index >= certData.size || certData[index] != 0x30.toByte()) return null
        index++
        parseLength(certData, index)?.let { (_, newIndex) ->
            index = newIndex
        } ?: return null
        // TBSCertificate is also entered rather than skipped, because the SPKI lies inside it.
        if (index >= certData.size || certData[index] != 0x30.toByte()) return null
        index++
        parseLength(certData, index)?.let { (_, newIndex) ->
            index = newIndex
        } ?: return null
        // The version field is optional and only appears as a context-specific [0] tag (0xA0). A
        // v1 certificate leaves it out, so the serial number INTEGER comes directly next.
        if (index < certData.size && certData[index] == 0xA0.toByte()) {
            index = skipExplicitTag(certData, index) ?: return null
        }
        index = skipInteger(certData, index) ?: return null
        index = skipSequence(certData, index) ?: return null
        // The four sequences skipped here are, in order, signature AlgorithmIdentifier, issuer,
        // validity and subject. Their order is fixed by the certificate structure, so the SPKI
        // always follows the fourth.
        index = skipSequence(certData, index) ?: return null
        index = skipSequence(certData, index) ?: return null
        index = skipSequence(certData, index) ?: return null
        val spkiStart = index
        if (index >= certData.size || certData[index] != 0x30.toByte()) return null
        index++
        val (spkiLength, contentStart) = parseLength(certData, index) ?: return null

        // The number of length bytes is recovered from how far parseLength advanced: contentStart
        // minus the tag position minus the single tag byte. With a short-form length such as 0x59
        // this is 1, giving 1 + 1 + 89 = 91 bytes in total.
        val lengthBytes = contentStart - spkiStart - 1
        // The copied range covers the tag, the length bytes and the content, so the result is the
        // complete SubjectPublicKeyInfo element that SPKI pins hash. For a long-form length 82 01
        // 22, this is 1 + 3 + 290 = 294 bytes.
        val totalSPKILength = 1 + lengthBytes + spkiLength

        if (spkiStart + totalSPKILength > certData.size) return null

        return certData.copyOfRange(spkiStart, spkiStart + totalSPKILength)
    }

    /**
     * Parses a DER length field.
     *
     * DER Length Encoding:
     * - Short form (0-127): Length in single byte
     * - Long form (128+): First byte indicates number of length bytes, followed by big-endian length value
     *
     * @param data The byte array containing the DER-encoded data
     * @param startIndex The index to start parsing from
     * @return Pair of (length value, next index) or null on parse failure
     */
    private fun parseLength(data: ByteArray, startIndex: Int): Pair<Int, Int>? {
        if (startIndex >= data.size) return null

        var index = startIndex
        val firstByte = data[index].toInt() and 0xFF
        index++

        return when {
            // Short form means the high bit is clear, and the byte itself is the length, from 0 to
            // 127.
            firstByte and 0x80 == 0 -> {
                firstByte to index
            }
            else -> {
                val numLengthBytes = firstByte and 0x7F

                // A length of 0x80 (zero length bytes) is rejected, and so is any length needing
                // more than four bytes. Lengths that run past the end of the data are rejected as
                // well. The four-byte limit keeps the shifted value within an Int.
                if (numLengthBytes == 0 || numLengthBytes > 4 || index + numLengthBytes > data.size) {
                    return null
                }

                var length = 0
                repeat(numLengthBytes) {
                    // The length bytes are big-endian. For example, 82 01 22 reads two bytes and
                    // gives (0x01 shl 8) or 0x22 = 290.
                    length = (length shl 8) or (data[index].toInt() and 0xFF)
                    index++
                }

                length to index
            }
        }
    }

    /**
     * Skips an ASN.1 SEQUENCE by reading its tag and length.
     *
     * @param data The byte array containing the DER-encoded data
     * @param startIndex The index to start parsing from
     * @return Index after the SEQUENCE, or null on parse failure
     */
    private fun skipSequence(data: ByteArray, startIndex: Int): Int? {
        if (startIndex >= data.size || data[startIndex] != 0x30.toByte()) return null

        var index = startIndex + 1
        val (length, newIndex) = parseLength(data, index) ?: return null
        index = newIndex

        // The end of the element must not run past the buffer. Callers can therefore hand the
        // returned index straight to the next skip.
        if (index + length > data.size) return null
        return index + length
    }

    /**
     * Skips an ASN.1 INTEGER by reading its tag, length, and value.
     *
     * @param data The byte array containing the DER-encoded data
     * @param startIndex The index to start parsing from
     * @return Index after the INTEGER, or null on parse failure
     */
    private fun skipInteger(data: ByteArray, startIndex: Int): Int? {
        if (startIndex >= data.size || data[startIndex] != 0x02.toByte()) return null

        var index = startIndex + 1
        val (length, newIndex) = parseLength(data, index) ?: return null
        index = newIndex

        if (index + length > data.size) return null
        return index + length
    }

    /**
     * Skips an ASN.1 explicit tag ([0] EXPLICIT).
     *
     * @param data The byte array containing the DER-encoded data
     * @param startIndex The index to start parsing from
     * @return Index after the explicit tag, or null on parse failure
     */
    private fun skipExplicitTag(data: ByteArray, startIndex: Int): Int? {
        // The tag byte itself is not checked here. The caller only calls this after it has seen
        // 0xA0.
        if (startIndex >= data.size) return null

        var index = startIndex + 1
        val (length, newIndex) = parseLength(data, index) ?: return null
        index = newIndex

        if (index + length > data.size) return null
        return index + length
    }

    /**
     * Verifies a configuration JWS signature using the provided public key.
     *
     * This method automatically detects whether the JWS is a standard JWS or FIDO JWS
     * based on the header's 'fido' field, and routes to the appropriate verification method:
     *
     * **Standard JWS Detection:**
     * - If header does NOT contain 'fido' field (or has 'fido: false')
     * - Uses standard ECDSA P-256 signature verification via [verifyStandardJWS]
     *
     * **FIDO JWS Detection:**
     * - If header contains 'fido: true'
     * - Uses WebAuthn signature verification via [verifyFIDOJWS]
     *
     * This implementation supports:
     * - Standard JWS: Direct ECDSA P-256 signature verification of "header.payload"
     * - FIDO JWS: WebAuthn-based verification with challenge, authenticatorData, and clientDataJSON
     *
     * @param header The base64url-encoded JWS header
     * @param payload The base64url-encoded JWS payload
     * @param signature The base64url-encoded ECDSA signature (raw format, 64 bytes for P-256)
     * @param publicKeyBase64 The Base64-encoded public key in SPKI/X.509 format
     * @param log Logger for reporting verification errors
     * @return `true` if signature is valid, `false` if invalid or cannot be verified
     */
    fun verifyConfigurationSignature(
        header: String,
        payload: String,
        signature: String,
        publicKeyBase64: String,
        log: TalveRoLog
    ): Boolean {
        // Blank inputs are refused before any decoding, so these cases return false without
        // throwing.
        if (header.isBlank() || payload.isBlank() || signature.isBlank() || publicKeyBase64.isBlank()) {
            log.error("Invalid input parameters for signature verification")
            return false
        }

        return try {
            val headerJson = HttpClientCommon.decodeComponent(header, log)
            val headerData = JsonParser.parseConfigurationHeader(headerJson, log)

            // Only an explicit true selects the FIDO path. A header with no fido value, or with
            // false, is checked as a standard JWS.
            val isFIDO = headerData.fido == true

            if (isFIDO) {
                log.debug("Detected FIDO JWS, using WebAuthn verification")
                verifyFIDOJWS(header, payload, signature, publicKeyBase64, log)
            } else {
                log.debug("Standard JWS verification")
                verifyStandardJWS(header, payload, signature, publicKeyBase64, log)
            }
        } catch (e: Exception) {
            log.error("Configuration signature verification failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Verifies a standard JWS signature using ECDSA P-256.
     *
     * @param header The base64url-encoded JWS header
     * @param payload The base64url-encoded JWS payload
     * @param signature The base64url-encoded ECDSA signature (64 bytes: r || s)
     * @param publicKeyBase64 The Base64-encoded public key in SPKI/X.509 format
     * @param log Logger for reporting verification errors
     * @return `true` if signature is valid, `false` if invalid or cannot be verified
     */
    private fun verifyStandardJWS(
        header: String,
        payload: String,
        signature: String,
        publicKeyBase64: String,
        log: TalveRoLog
    ): Boolean {
        return try {
            val publicKeyBytes = Base64.decode(publicKeyBase64)

            if (publicKeyBytes.isEmpty()) {
                log.error("Public key bytes are empty after decoding")
                return false
            }

            // The signing input is the header and payload exactly as they were received, still
            // base64url-encoded and joined with '.'. Decoding and re-encoding them would change
            // the bytes that were signed.
            val signingInput = "$header.$payload".toByteArray()

            val signatureBytes = Base64.decode(addBase64Padding(signature))

            // ES256 raw signatures are exactly 64 bytes. Any other size is refused here, before
            // rawEcdsaToDer would throw on its require check.
            if (signatureBytes.size != TalveRoConstants.ECDSA_P256_SIGNATURE_SIZE) {
                log.error("Invalid ECDSA signature size: ${signatureBytes.size}, expected 64")
                return false
            }

            val derSignature = rawEcdsaToDer(signatureBytes)

            val keyFactory = KeyFactory.getInstance("EC")
            val publicKeySpec = X509EncodedKeySpec(publicKeyBytes)
            val publicKey = keyFactory.generatePublic(publicKeySpec)

            val ecdsaVerifier = Signature.getInstance("SHA256withECDSA")
            ecdsaVerifier.initVerify(publicKey)
            ecdsaVerifier.update(signingInput)
            val result = ecdsaVerifier.verify(derSignature)

            log.debug("Standard JWS signature verification completed: $result")
            result
        } catch (e: Exception) {
            log.error("Standard JWS verification failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Verifies a FIDO JWS signature using WebAuthn.
     *
     * FIDO JWS signatures contain WebAuthn-specific data:
     * - signature: ECDSA signature over authenticatorData || clientDataHash
     * - authenticatorData: FIDO authenticator data blob
     * - clientDataJSON: WebAuthn client data with challenge
     *
     * Verification steps:
     * 1. Parse FIDO signature components (signature, authenticatorData, clientDataJSON)
     * 2. Decode clientDataJSON and validate challenge matches "header.payload" signing input
     * 3. Compute clientDataHash = SHA-256(clientDataJSON)
     * 4. Concatenate signedData = authenticatorData || clientDataHash
     * 5. Verify ECDSA signature over signedData using provided public key
     *
     * @param header The base64url-encoded JWS header
     * @param payload The base64url-encoded JWS payload
     * @param signature The base64url-encoded FIDO signature JSON object
     * @param publicKeyBase64 The Base64-encoded public key in SPKI/X.509 format
     * @param log Logger for reporting verification errors
     * @return `true` if FIDO signature is valid, `false` if invalid or cannot be verified
     */
    private fun verifyFIDOJWS(
        header: String,
        payload: String,
        signature: String,
        publicKeyBase64: String,
        log: TalveRoLog
    ): Boolean {
        return try {
            val signatureJson = HttpClientCommon.decodeComponent(signature, log)

            // ignoreUnknownKeys only affects decoding into classes. parseToJsonElement keeps every
            // key, and only the fields read below are used.
            val json = Json(builderAction = CryptoUtilsVerifyFIDOJWSJsonClosure)
            val webAuthnData = json.parseToJsonElement(signatureJson).jsonObject

            val type = webAuthnData["type"]?.jsonPrimitive?.content
            if (type != "webauthn") {
                log.error("Invalid FIDO JWS signature type: $type")
                return false
            }

            val signatureArray = webAuthnData["signature"]?.jsonArray
            val authenticatorDataArray = webAuthnData["authenticatorData"]?.jsonArray
            val clientDataJSONArray = webAuthnData["clientDataJSON"]?.jsonArray
            val originalSigningInput = webAuthnData["signingInput"]?.jsonPrimitive?.content

            if (signatureArray == null || authenticatorDataArray == null || clientDataJSONArray == null || originalSigningInput == null) {
                log.error("Missing required fields in FIDO JWS signature")
                return false
            }

            // The byte fields arrive as JSON arrays of numbers. toByte keeps the low 8 bits, so
            // 255 and -1 both become 0xFF.
            val signatureBytes = signatureArray.map { it.jsonPrimitive.int.toByte() }.toByteArray()
            val authenticatorDataBytes = authenticatorDataArray.map { it.jsonPrimitive.int.toByte() }.toByteArray()
            val clientDataJSONBytes = clientDataJSONArray.map { it.jsonPrimitive.int.toByte() }.toByteArray()

            val expectedSigningInput = "$header.$payload"
            // The embedded signingInput must equal this JWS's own header.payload. A valid FIDO
            // signature copied from another configuration is then refused.
            if (originalSigningInput != expectedSigningInput) {
                log.error("FIDO signing input mismatch")
                return false
            }

            val clientDataJSON = String(clientDataJSONBytes)
            val clientData = json.parseToJsonElement(clientDataJSON).jsonObject
            val challengeB64 = clientData["challenge"]?.jsonPrimitive?.content

            if (challengeB64 == null) {
                log.error("Invalid clientDataJSON in FIDO signature")
                return false
            }

            // The challenge in clientDataJSON is base64url without padding, so it is normalised
            // before decoding. Its decoded text must also equal header.payload. This ties the
            // authenticator's signature to this exact configuration.
            val challengeBytes = Base64.decode(addBase64Padding(challengeB64))
            val challengeString = String(challengeBytes)
            if (challengeString != expectedSigningInput) {
                log.error("FIDO challenge does not match JWS signing input")
                return false
            }

            // The hash covers the raw clientDataJSON bytes exactly as sent. A re-serialised copy
            // of the parsed object could hash differently.
            val clientDataHash = MessageDigest.getInstance("SHA-256").digest(clientDataJSONBytes)

            // Following WebAuthn, the signed message is authenticatorData followed by
            // SHA-256(clientDataJSON). The verifier then hashes that message again with SHA-256.
            val signedData = authenticatorDataBytes + clientDataHash

            val publicKeyBytes = Base64.decode(publicKeyBase64)
            val keyFactory = KeyFactory.getInstance("EC")
            val publicKeySpec = X509EncodedKeySpec(publicKeyBytes)
            val publicKey = keyFactory.generatePublic(publicKeySpec)

            val signatureVerifier = Signature.getInstance("SHA256withECDSA")
            signatureVerifier.initVerify(publicKey)
            signatureVerifier.update(signedData)
            val result = signatureVerifier.verify(signatureBytes)

            log.debug("FIDO WebAuthn signature verification completed: $result")

            if (result) {
                log.info("FIDO JWS successfully verified using WebAuthn")
            }

            result
        } catch (e: Exception) {
            log.error("FIDO JWS verification failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Adds Base64 padding to a base64url-encoded string for standard Base64 decoding.
     *
     * Base64 strings should have a length that is a multiple of 4. This method converts
     * base64url encoding (RFC 4648 Section 5) to standard Base64 and adds the necessary
     * padding characters ('=') to ensure correct decoding.
     *
     * Conversion steps:
     * 1. Replace '-' with '+' (base64url to base64)
     * 2. Replace '_' with '/' (base64url to base64)
     * 3. Add '=' padding to make length a multiple of 4
     *
     * @param base64url The Base64url-encoded string (may have '-', '_' and no padding)
     * @return Standard Base64 string with padding for use with Base64.decode()
     */
    fun addBase64Padding(base64url: String): String {
        // An empty input is rejected with an exception, not decoded to empty bytes. Callers rely
        // on their own try/catch to turn this into a false result.
        if (base64url.isEmpty()) throw IllegalArgumentException("Base64url string cannot be empty")

        val base64 = base64url
            .replace('-', '+')
            .replace('_', '/')

        // The outer % 4 makes a length already divisible by 4 get no padding. Lengths of 6, 7 and
        // 8 get 2, 1 and 0 '=' characters.
        val padding = (4 - base64.length % 4) % 4

        return base64 + "=".repeat(padding)
    }

    /**
     * Converts a raw ECDSA signature (IEEE P1363 format) to DER format (RFC 3279).
     *
     * JWS uses raw ECDSA signatures where r and s are concatenated as fixed-length
     * big-endian integers. This method converts to DER format required by Java's Signature API.
     *
     * **Input Format (Raw):**
     * - 64 bytes total for P-256: r (32 bytes) || s (32 bytes)
     * - Each component is big-endian, zero-padded to 32 bytes
     *
     * **Output Format (DER):**
     * ```
     * 30 <total-length>
     *   02 <r-length> <r-bytes>
     *   02 <s-length> <s-bytes>
     * ```
     *
     * @param rawSignature Raw ECDSA signature bytes (64 bytes for P-256)
     * @return DER-encoded signature bytes
     */
    private fun rawEcdsaToDer(rawSignature: ByteArray): ByteArray {
        require(rawSignature.size == TalveRoConstants.ECDSA_P256_SIGNATURE_SIZE) { "ECDSA P-256 signature must be exactly 64 bytes, got ${rawSignature.size}" }
        // Raw JWS ES256 signatures are r followed by s, each a fixed 32 bytes. Java's
        // SHA256withECDSA verifier needs the DER SEQUENCE form instead.
        val r = rawSignature.sliceArray(0 until TalveRoConstants.ECDSA_P256_COMPONENT_SIZE)
        val s = rawSignature.sliceArray(TalveRoConstants.ECDSA_P256_COMPONENT_SIZE until rawSignature.size)
        val rDer = encodeDerInteger(r)
        val sDer = encodeDerInteger(s)
        val sequenceLength = rDer.size + sDer.size
        // Each INTEGER is at most 2 + 33 bytes, so the two together are at most 70. That always
        // fits the single-byte short-form length written below.
        require(sequenceLength <= 0x7F) { "DER sequence length exceeds short form limit: $sequenceLength > 127" }
        val der = ByteArray(2 + sequenceLength)
        der[0] = 0x30
        der[1] = sequenceLength.toByte()
        rDer.copyInto(der, destinationOffset = 2)
        sDer.copyInto(der, destinationOffset = 2 + rDer.size)
        return der
    }

    /**
     * Encodes a raw integer (big-endian bytes) as a DER INTEGER.
     *
     * DER INTEGER encoding rules:
     * 1. Strip leading zero bytes (but keep at least 1 byte)
     * 2. If high bit is set, prepend 0x00 byte (to avoid negative interpretation)
     * 3. Encode as: 02 <length> <value-bytes>
     *
     * @param value Raw big-endian integer bytes (32 bytes for P-256)
     * @return DER INTEGER encoded bytes
     */
    private fun encodeDerInteger(value: ByteArray): ByteArray {
        require(value.isNotEmpty()) { "Integer value cannot be empty" }
        var start = 0
        while (start < value.size && value[start] == 0.toByte()) {
            start++
        }
        // An all-zero component still has to be a one-byte INTEGER holding zero, because DER does
        // not allow an empty content.
        if (start == value.size) {
            return byteArrayOf(0x02, 0x01, 0x00)
        }
        val trimmed = value.sliceArray(start until value.size)
        // Byte is signed in Kotlin, so a negative value means the high bit is set. DER would read
        // that as a negative integer, so a 0x00 byte is put in front.
        val needsLeadingZero = trimmed[0] < 0
        val contentLength = if (needsLeadingZero) trimmed.size + 1 else trimmed.size
        require(contentLength <= 0x7F) { "DER integer length exceeds short form limit: $contentLength > 127" }
        val der = ByteArray(2 + contentLength)
        der[0] = 0x02
        der[1] = contentLength.toByte()
        if (needsLeadingZero) {
            der[2] = 0x00
            trimmed.copyInto(der, destinationOffset = 3)
        } else {
            trimmed.copyInto(der, destinationOffset = 2)
        }
        return der
    }

    /**
     * Sanitizes a domain name for safe use in HTTP requests.
     *
     * This method performs critical security validation and normalization:
     * - Validates domain is not blank
     * - Converts to lowercase (domains are case-insensitive, but we canonicalize to prevent bypass)
     * - Trims whitespace
     * - Removes `https://` or `http://` scheme prefixes
     * - Strips ports, paths, query strings, and fragments
     * - Validates result is not blank
     * - Checks for suspicious patterns (like "..")
     *
     * Security considerations:
     * - **Case normalization**: Prevents bypass like "Example.com" vs "example.com"
     * - **Path traversal detection**: Checks for ".." sequences
     * - **Injection prevention**: Strips dangerous URL components (query, fragment)
     *
     * Examples:
     * - `"https://example.com"` → `"example.com"`
     * - `"EXAMPLE.COM"` → `"example.com"`
     * - `"HTTP://API.EXAMPLE.COM:8080/path?query=1"` → `"api.example.com"`
     *
     * @param domain The domain to be sanitized
     * @return The sanitized domain
     * @throws IllegalArgumentException if domain is invalid or contains suspicious patterns
     */
    fun sanitizeDomain(domain: String): String {
        require(domain.isNotBlank()) { "Domain cannot be blank" }

        var sanitized = domain

        sanitized = sanitized.lowercase()

        sanitized = sanitized.trim()

        sanitized = when {
            sanitized.startsWith("https://") -> sanitized.substring(8)
            sanitized.startsWith("http://") -> sanitized.substring(7)
            else -> sanitized
        }

        // The port is cut first, and cutting at the first ':' also removes any later path, query
        // or fragment. For "api.example.com:8080/path?q=1" this leaves "api.example.com".
        val portIndex = sanitized.indexOf(':')
        if (portIndex != -1) {
            sanitized = sanitized.take(portIndex)
        }

        // Because each later cut only shortens the string, the order of the '/', '?' and '#' cuts
        // does not change the result.
        val pathIndex = sanitized.indexOf('/')
        if (pathIndex != -1) {
            sanitized = sanitized.take(pathIndex)
        }

        val queryIndex = sanitized.indexOf('?')
        if (queryIndex != -1) {
            sanitized = sanitized.take(queryIndex)
        }

        val fragmentIndex = sanitized.indexOf('#')
        if (fragmentIndex != -1) {
            sanitized = sanitized.take(fragmentIndex)
        }

        // A second trim removes whitespace that sat before a port, path, query or fragment, for
        // example "example.com /x".
        sanitized = sanitized.trim()

        require(sanitized.isNotBlank()) { "Domain is blank after sanitization" }

        // The ".." check runs on the final host only, after everything that was cut off has been
        // removed.
        require(!sanitized.contains("..")) { "Domain contains invalid '..' sequence" }

        return sanitized
    }

    /**
     * Performs a constant-time string comparison to prevent timing attacks.
     *
     * This method compares two strings by converting them to byte arrays and using
     * [MessageDigest.isEqual], which implements constant-time comparison.
     *
     * **Security Rationale:**
     * - Prevents timing side-channel attacks when comparing sensitive values
     * - Execution time does not reveal information about string content
     * - Critical for comparing tokens, nonces, fingerprints, and other sensitive data
     *
     * @param a First string
     * @param b Second string
     * @return `true` if strings are equal, `false` otherwise
     */
    fun secureStringEquals(a: String, b: String): Boolean {
        // Both strings are encoded as UTF-8 bytes before comparing. Strings of different lengths
        // return false.
        val aBytes = a.toByteArray()
        val bBytes = b.toByteArray()

        return MessageDigest.isEqual(aBytes, bBytes)
    }
}
