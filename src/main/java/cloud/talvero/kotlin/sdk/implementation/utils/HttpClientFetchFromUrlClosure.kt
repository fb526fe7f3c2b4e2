package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.TalveRoError
import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoLog

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches a response string from a given URL with strict request settings.
 *
 * @param log The wrapper for logging messages.
 * @param url The [URL] to fetch data from.
 * @param organizationIdHeader Optional value for the organization header.
 * @param projectIdHeader Optional value for the project header.
 */
internal class HttpClientFetchFromUrlClosure(
    private val log: TalveRoLog,
    private val url: URL,
    private val organizationIdHeader: String?,
    private val projectIdHeader: String?,
) : suspend (CoroutineScope) -> String {

    /**
     * @return The response body as a string.
     * @throws TalveRoError.ErrorFetchingPinningInfo if an error occurs.
     */
    @Throws(TalveRoError.ErrorFetchingPinningInfo::class)
    override suspend fun invoke(scope: CoroutineScope): String {
        // Left null until opened so the finally block closes only what was actually created.
        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null
        var inputStream: InputStream? = null

        try {
            log.debug("Opening HTTP connection")

            // Validate DNS resolution before connecting
            HttpClient.validateDnsResolution(url, log)

            // Create and configure the connection
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                // redirects are rejected in validateResponseHeaders
                instanceFollowRedirects = false
                // Both timeouts are in milliseconds: 30000 means 30 seconds to connect and 30
                // seconds per blocking read.
                connectTimeout = TalveRoConstants.DEFAULT_NETWORK_TIMEOUT_MS.toInt()
                readTimeout = TalveRoConstants.DEFAULT_NETWORK_TIMEOUT_MS.toInt()

                // Required headers
                setRequestProperty("Accept", "text/plain, application/octet-stream, */*")
                // The body is decoded directly as UTF-8 text with no decompression step, so the
                // server must not compress it.
                setRequestProperty("Accept-Encoding", "identity") // Prevent compression
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", HttpClient.generateUserAgent())
                setRequestProperty("X-TalveRo-Version", "4.0.0")

                // Add organization and project headers if provided
                organizationIdHeader?.let { setRequestProperty("X-TalveRo-Organization", it) }
                // A null id leaves the header out entirely rather than sending it empty.
                projectIdHeader?.let { setRequestProperty("X-TalveRo-Project", it) }

                // Disables keep-alive reuse, so the disconnect in finally releases the socket
                // instead of pooling it.
                setRequestProperty("Connection", "close")
                setRequestProperty("Authorization", "")

                // Security settings
                doOutput = false
                doInput = true
                // Together with Cache-Control: no-cache, this keeps a stale configuration from
                // being served from a local cache.
                useCaches = false
            }

            // connect() is explicit so that connection failures surface here, before the response
            // code is read.
            connection.connect()
            log.debug("Connection established")

            // Get response code and validate
            val responseCode = connection.responseCode
            // This is -1 when the server sends no Content-Length. The value is passed on to
            // readResponseSafely as is.
            val contentLength = connection.contentLength

            log.debug("HTTP Response received")

            // Validate response code
            HttpClientCommon.validateResponseCode(responseCode, log)

            // Additional header validation
            HttpClient.validateResponseHeaders(connection, log)

            // Read response safely
            val inputStreamToRead = if (responseCode in 200..299) {
                // HttpURLConnection's inputStream throws for error statuses, which is why the
                // stream is chosen by the 2xx range.
                connection.inputStream
            } else {
                // Non-2xx bodies come from errorStream. A null errorStream becomes an IOException,
                // which is reported as ErrorFetchingPinningInfo.
                connection.errorStream ?: throw IOException("No error stream available")
            }
            // Stored separately so the finally block can still close the stream if building the
            // reader fails.
            inputStream = inputStreamToRead
            // The body is always decoded as UTF-8, whatever charset the server declares.
            reader = BufferedReader(InputStreamReader(inputStreamToRead, StandardCharsets.UTF_8))

            // A read stalled beyond the read timeout throws SocketTimeoutException, which is
            // caught below.
            val result = HttpClient.readResponseSafely(reader, contentLength, log)

            log.debug("HTTP GET successful")
            // The finally block still runs after this return and releases the stream and the
            // connection.
            return result
        } catch (e: MalformedURLException) {
            log.error("Invalid URL format")
            // This must stay before the IOException catch because MalformedURLException is a
            // subclass of it. It is the only failure that escapes as IllegalArgumentException
            // instead of TalveRoError.ErrorFetchingPinningInfo.
            throw IllegalArgumentException("Invalid URL: ${e.message}")
        } catch (e: UnknownHostException) {
            log.error("DNS resolution failed")
            // The specific catches differ only in their log message. Each one surfaces the same
            // ErrorFetchingPinningInfo to callers.
            throw TalveRoError.ErrorFetchingPinningInfo
        } catch (e: ConnectException) {
            log.error("Connection refused")
            throw TalveRoError.ErrorFetchingPinningInfo
        } catch (e: SocketTimeoutException) {
            // This covers both a connect timeout and a read timeout, since Java reports both as
            // SocketTimeoutException.
            log.error("Request timeout")
            throw TalveRoError.ErrorFetchingPinningInfo
        } catch (e: ProtocolException) {
            // ProtocolException, UnknownHostException, ConnectException and SocketTimeoutException
            // all extend IOException, so each must stay above that catch.
            log.error("Protocol error")
            throw TalveRoError.ErrorFetchingPinningInfo
        } catch (e: IOException) {
            // This catches the remaining IOExceptions, including the "No error stream available"
            // one thrown for non-2xx responses.
            log.error("I/O error during HTTP request")
            throw TalveRoError.ErrorFetchingPinningInfo
        } catch (e: SecurityException) {
            // SecurityException is unchecked and not an IOException, so it needs its own catch.
            log.error("Security error during HTTP request")
            throw TalveRoError.ErrorFetchingPinningInfo
        } catch (e: Exception) {
            // Exceptions thrown from the catch blocks above are not caught here, so the
            // IllegalArgumentException for a malformed URL still escapes.
            log.error("Unexpected error during HTTP request")
            throw TalveRoError.ErrorFetchingPinningInfo
        } finally {
            // Ensure all resources are properly closed in finally block
            try {
                // Each close sits in its own try so that a failure in one never skips the others.
                // Closing the reader also closes the underlying stream, so the second close is
                // redundant but harmless.
                reader?.close()
            } catch (e: Exception) {
                log.debug("Error closing reader")
            }

            try {
                inputStream?.close()
            } catch (e: Exception) {
                log.debug("Error closing input stream")
            }

            try {
                // The connection is disconnected only after its streams are closed.
                connection?.disconnect()
            } catch (e: Exception) {
                log.debug("Error disconnecting")
            }

            log.debug("HTTP connection resources cleaned up")
        }
    }
}
