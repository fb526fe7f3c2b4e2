/*
 * Builds a User-Agent string from the running platform and provides guard helpers for HTTP
 * fetches. Each platform getter branches on isAndroid: on Android it reads framework values by
 * reflection, elsewhere it reads JVM system properties, and each falls back to a fixed string such
 * as "unknown", so generateUserAgent still yields a complete string when a value is missing.
 * fetchFromUrl runs a request closure on the IO dispatcher. validateDnsResolution,
 * validateResponseHeaders and readResponseSafely are independent checks that throw IOException,
 * UnknownHostException or SecurityException to abort a fetch. The object has no fields, so every
 * call recomputes its values from scratch.
 */
package cloud.talvero.kotlin.sdk.implementation.utils

import cloud.talvero.kotlin.sdk.implementation.TalveRoConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoInternalConstants
import cloud.talvero.kotlin.sdk.implementation.TalveRoLog
import cloud.talvero.kotlin.sdk.implementation.TalveRoPerformanceConstants
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object HttpClient {

    /**
     * Treats the runtime as Android when either the vendor or the runtime name contains "android"
     * in any case. A missing property becomes an empty string, which never matches. The result is
     * not cached, so every getter below repeats this lookup.
     */
    private fun isAndroid(): Boolean {
        val vendor = System.getProperty("java.vendor")?.lowercase() ?: ""
        val runtime = System.getProperty("java.runtime.name")?.lowercase() ?: ""

        return vendor.contains("android") || runtime.contains("android")
    }

    /**
     * Maps the JVM os.name to a short display name by substring match in the order Mac, Windows,
     * Linux. For example "Mac OS X" gives "macOS", and an unmatched name such as "FreeBSD" is
     * returned unchanged.
     */
    private fun getPlatformName(): String {
        return if (isAndroid()) {
            "Android"
        } else {
            val osName = System.getProperty("os.name") ?: "Unknown"
            when {
                osName.contains("Mac", ignoreCase = true) -> "macOS"
                osName.contains("Windows", ignoreCase = true) -> "Windows"
                osName.contains("Linux", ignoreCase = true) -> "Linux"
                else -> osName
            }
        }
    }

    /**
     * Unlike getPlatformName, this returns the raw os.name lowercased, or "unknown" when the
     * property is absent, with no mapping.
     */
    private fun getOsName(): String {
        return if (isAndroid()) {
            "android"
        } else {
            System.getProperty("os.name")?.lowercase() ?: "unknown"
        }
    }

    /**
     * On Android this asks ActivityThread.currentApplication for the running Application and calls
     * getPackageName on it, all by reflection, so the code compiles without Android classes. Any
     * reflective failure, or a null application, yields "unknown".
     */
    private fun getAppId(): String {
        if (isAndroid()) {
            return try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
                val app = currentApplicationMethod.invoke(null)
                val getPackageNameMethod = app?.javaClass?.getMethod("getPackageName")
                (getPackageNameMethod?.invoke(app) as? String) ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }
        }
        // On the JVM, sun.java.command holds the main class or jar followed by its arguments. For
        // example "com.example.Main --port 80" gives "com.example.Main". An empty or absent value
        // splits into blank tokens only, so firstOrNull returns null and the result is "unknown".
        val cmd = System.getProperty("sun.java.command") ?: ""
        return cmd.split(" ").firstOrNull { it.isNotBlank() }?.trim() ?: "unknown"
    }

    /**
     * Parentheses and semicolons separate fields inside the comment part of the string, so app id,
     * version and OS version go through sanitize first. Region needs no sanitizing because
     * getRegion only returns fixed labels.
     */
    internal fun generateUserAgent(): String {
        val appId      = sanitize(getAppId())
        val appVersion = sanitize(getAppVersion())
        val osName     = if (isAndroid()) "Android" else getPlatformName()
        val osVersion  = sanitize(getOsVersion())
        val region     = getRegion()
        val sdkName    = if (isAndroid()) "Android" else "JVM"
        // Example: "TalveRo-JVM-SDK/4.0.0 (app.Main/1.0.0; Linux 6.1; region=Europe)".
        return "TalveRo-$sdkName-SDK/${TalveRoInternalConstants.USER_AGENT_VERSION} ($appId/$appVersion; $osName $osVersion; region=$region)"
    }

    /**
     * Walks Application, then getApplicationContext, then getPackageManager and getPackageName,
     * then getPackageInfo(name, 0), and finally reads the public versionName field, all by
     * reflection. A null from any step after the application throws when the next method is looked
     * up on it. That exception, like a missing class or method, is caught below and turns into
     * "unknown".
     */
    private fun getAppVersion(): String {
        if (isAndroid()) {
            return try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
                val app = currentApplicationMethod.invoke(null)
                if (app != null) {
                    val getContextMethod = app.javaClass.getMethod("getApplicationContext")
                    val context = getContextMethod.invoke(app)
                    val getPackageManagerMethod = context.javaClass.getMethod("getPackageManager")
                    val packageManager = getPackageManagerMethod.invoke(context)
                    val getPackageNameMethod = context.javaClass.getMethod("getPackageName")
                    val packageName = getPackageNameMethod.invoke(context) as String
                    // getPackageInfo is looked up with the primitive int parameter type, because
                    // Int::class.java resolves to int rather than Integer. A lookup with the boxed
                    // type would throw NoSuchMethodException.
                    val getPackageInfoMethod = packageManager.javaClass.getMethod(
                        "getPackageInfo",
                        String::class.java,
                        Int::class.java
                    )
                    val packageInfo = getPackageInfoMethod.invoke(packageManager, packageName, 0)
                    val versionName = packageInfo.javaClass.getField("versionName").get(packageInfo)
                    (versionName as? String) ?: "unknown"
                } else {
                    "unknown"
                }
            } catch (e: Exception) {
                "unknown"
            }
        }
        val cmd = System.getProperty("sun.java.command")?.split(" ")?.firstOrNull()
        return if (cmd != null) "1.0.0" else "unknown"
    }

    /**
     * On Android this reads the static field Build.VERSION.RELEASE, passing null as the instance
     * because the field is static. On the JVM it uses os.version.
     */
    private fun getOsVersion(): String {
        if (isAndroid()) {
            return try {
                val releaseField = Class.forName("android.os.Build\$VERSION").getField("RELEASE")
                (releaseField.get(null) as? String) ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }
        }
        return System.getProperty("os.version") ?: "unknown"
    }

    /**
     * Classifies the default time-zone id by its area prefix only. For example "Europe/Berlin"
     * gives "Europe" and "Atlantic/Reykjavik" also gives "Europe". Ids without a listed prefix,
     * such as "UTC" or "GMT", give "Other".
     */
    private fun getRegion(): String {
        val tzId = TimeZone.getDefault().id
        return when {
            tzId.startsWith("America/") || tzId.startsWith("US/")  ||
            tzId.startsWith("Canada/")  || tzId.startsWith("Brazil/") -> "Americas"
            tzId.startsWith("Europe/")   || tzId.startsWith("Atlantic/") -> "Europe"
            tzId.startsWith("Asia/")     || tzId.startsWith("Australia/") ||
            tzId.startsWith("Pacific/")  || tzId.startsWith("Indian/") -> "Asia-Pacific"
            tzId.startsWith("Africa/") -> "Africa"
            else -> "Other"
        }
    }

    /**
     * Semicolons become commas and parentheses are dropped. For example "a;b(c)" becomes "a,bc".
     */
    private fun sanitize(value: String): String =
        value.replace(";", ",").replace("(", "").replace(")", "")

    /**
     * Switches to Dispatchers.IO, which suspends the caller until the closure finishes, then
     * returns the closure's String result. The two header values are optional and are passed to
     * the closure as given, including null.
     */
    internal suspend fun fetchFromUrl(url: URL, log: TalveRoLog, organizationIdHeader: String? = null, projectIdHeader: String? = null): String {
        return withContext(Dispatchers.IO, HttpClientFetchFromUrlClosure(log, url, organizationIdHeader, projectIdHeader))
    }

    internal fun validateResponseHeaders(connection: HttpURLConnection, log: TalveRoLog) {

        // contentLength is -1 when the server sends no length, which never exceeds the limit
        // below, so responses of unknown length pass this method.
        val contentType = connection.contentType
        val contentLength = connection.contentLength


        // A content type outside the list is only logged, never thrown. Because the lambda also
        // accepts any "text/" prefix, "text/html" passes without a log. A missing Content-Type
        // header skips this check entirely.
        if (contentType != null) {

            // strip parameters such as "; charset=utf-8" from the content type
            val baseContentType = contentType.split(";")[0].trim().lowercase()

            val allowedContentTypes = listOf("text/plain", "application/octet-stream", "application/json", "application/jose", "application/jwt")
            if (!allowedContentTypes.any { baseContentType == it || baseContentType.startsWith("text/") }) {
                log.error("Unexpected content type: $contentType (base: $baseContentType)")
            }
        }

        // limit response to 10MB
        if (contentLength > TalveRoConstants.MAX_RESPONSE_SIZE_BYTES) {
            log.error("Response too large: $contentLength bytes")
            throw IOException("Response too large")
        }

        // Any Location header aborts the fetch, whatever the status code.
        val location = connection.getHeaderField("Location")
        if (location != null) {
            log.error("Unexpected redirect to: $location")
            throw IOException("Unexpected redirect")
        }
    }

    /**
     * Reads the whole body in chunks the size of IO_BUFFER_SIZE. The count of characters read is
     * checked against MAX_RESPONSE_SIZE_BYTES before each append, so the builder never grows past
     * the limit. The limit counts chars, not bytes.
     */
    internal fun readResponseSafely(reader: BufferedReader, expectedLength: Int, log: TalveRoLog): String {
        // expectedLength presizes the builder only when it lies between 1 and the limit. For
        // example -1 (unknown length) or 0 falls back to IO_BUFFER_SIZE.
        val initialCapacity = if (expectedLength in 1..TalveRoConstants.MAX_RESPONSE_SIZE_BYTES) expectedLength else TalveRoPerformanceConstants.IO_BUFFER_SIZE
        val buffer = StringBuilder(initialCapacity)
        val charBuffer = CharArray(TalveRoPerformanceConstants.IO_BUFFER_SIZE)

        var totalCharsRead = 0
        try {
            while (true) {
                val charsRead = reader.read(charBuffer)
                if (charsRead == -1) break

                totalCharsRead += charsRead

                // ensure we don't exceed maximum response size
                if (totalCharsRead > TalveRoConstants.MAX_RESPONSE_SIZE_BYTES) {
                    log.error("Response size exceeds limit: $totalCharsRead > ${TalveRoConstants.MAX_RESPONSE_SIZE_BYTES}")
                    throw IOException("Response exceeds maximum size limit of ${TalveRoConstants.MAX_RESPONSE_SIZE_BYTES} bytes")
                }

                // Only the first charsRead chars are copied, because the rest of charBuffer may
                // still hold data from an earlier, longer read.
                buffer.appendRange(charBuffer, 0, charsRead)
            }

            val response = buffer.toString()

            // final validation
            if (response.isEmpty()) {
                log.error("Empty response received from server")
                throw IOException("Empty response received")
            }
            
            if (expectedLength > 0 && response.length != expectedLength) {
                log.debug("Content length mismatch: expected=$expectedLength, actual=${response.length}")
                // only logged, not treated as an error
            }
            
            log.debug("Successfully read response: ${response.length} characters")
            return response
            
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            log.error("Error reading response: ${e.message}")
            throw IOException("Error reading response: ${e.message}")
        }
    }

    /**
     * Resolves every address of the URL's host and throws SecurityException on the first one that
     * is loopback, link-local, site-local, or in another listed non-public range. A single bad
     * address rejects the host even if its other addresses are public.
     */
    internal fun validateDnsResolution(url: URL, log: TalveRoLog) {
        val hostname = url.host
        
        try {
            // An unresolvable name throws UnknownHostException. The catch below logs it and
            // rethrows it unchanged.
            val addresses = InetAddress.getAllByName(hostname)
            
            if (addresses.isEmpty()) {
                log.error("DNS resolution returned no addresses for: $hostname")
                throw UnknownHostException("No addresses resolved for $hostname")
            }
            
            log.debug("DNS resolved $hostname to ${addresses.size} address(es)")
            
            // validate all resolved IPs to ensure none are private/loopback
            for (address in addresses) {
                val ipAddress = address.hostAddress
                
                log.debug("Validating resolved IP: $ipAddress")
                
                // check for loopback (127.0.0.0/8)
                if (address.isLoopbackAddress) {
                    log.error("DNS resolution to loopback address blocked: $ipAddress")
                    throw SecurityException("DNS resolved to loopback address: $ipAddress")
                }
                
                // check for link-local (169.254.0.0/16)
                if (address.isLinkLocalAddress) {
                    log.error("DNS resolution to link-local address blocked: $ipAddress")
                    throw SecurityException("DNS resolved to link-local address: $ipAddress")
                }
                
                // check for site-local (10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16)
                if (address.isSiteLocalAddress) {
                    log.error("DNS resolution to site-local (private) address blocked: $ipAddress")
                    throw SecurityException("DNS resolved to private address: $ipAddress")
                }
                
                // additional IPv4 checks for better coverage
                if (address is Inet4Address) {
                    // Java bytes are signed, so each octet is masked with 0xFF. For example 192 is
                    // stored as -64, and (-64 and 0xFF) gives 192.
                    val octets = address.address
                    val firstOctet = octets[0].toInt() and 0xFF
                    
                    // check for current network (0.0.0.0/8)
                    if (firstOctet == 0) {
                        log.error("DNS resolved to current network range: $ipAddress")
                        throw SecurityException("DNS resolved to current network: $ipAddress")
                    }
                    
                    // backup checks for private ranges
                    
                    // 10.0.0.0/8
                    if (firstOctet == 10) {
                        log.error("DNS resolved to private network (10.0.0.0/8): $ipAddress")
                        throw SecurityException("DNS resolved to private network: $ipAddress")
                    }
                    
                    // 127.0.0.0/8 (loopback) - backup check
                    if (firstOctet == 127) {
                        log.error("DNS resolved to loopback: $ipAddress")
                        throw SecurityException("DNS resolved to loopback: $ipAddress")
                    }
                    
                    // 169.254.0.0/16 (link-local) - backup check
                    if (firstOctet == 169 && (octets[1].toInt() and 0xFF) == 254) {
                        log.error("DNS resolved to link-local (169.254.0.0/16): $ipAddress")
                        throw SecurityException("DNS resolved to link-local: $ipAddress")
                    }
                    
                    //172.16.0.0/12
                    if (firstOctet == 172) {
                        val secondOctet = octets[1].toInt() and 0xFF
                        if (secondOctet in 16..31) {
                            log.error("DNS resolved to private network (172.16.0.0/12): $ipAddress")
                            throw SecurityException("DNS resolved to private network: $ipAddress")
                        }
                    }
                    
                    //192.168.0.0/16
                    if (firstOctet == 192 && (octets[1].toInt() and 0xFF) == 168) {
                        log.error("DNS resolved to private network (192.168.0.0/16): $ipAddress")
                        throw SecurityException("DNS resolved to private network: $ipAddress")
                    }
                    
                    // multicast 224.0.0.0/4
                    if (firstOctet in 224..239) {
                        log.error("DNS resolved to multicast address: $ipAddress")
                        throw SecurityException("DNS resolved to multicast: $ipAddress")
                    }
                    
                    // reserved 240.0.0.0/4
                    if (firstOctet in 240..255) {
                        log.error("DNS resolved to reserved address: $ipAddress")
                        throw SecurityException("DNS resolved to reserved range: $ipAddress")
                    }
                }
                // check IPv6 addresses
                if (address is Inet6Address) {
                    // IPv6 link-local (fe80::/10)
                    if (address.isLinkLocalAddress) {
                        log.error("DNS resolved to IPv6 link-local address: $ipAddress")
                        throw SecurityException("DNS resolved to IPv6 link-local: $ipAddress")
                    }
                    
                    // IPv6 multicast (ff00::/8)
                    if (address.isMulticastAddress) {
                        log.error("DNS resolved to IPv6 multicast: $ipAddress")
                        throw SecurityException("DNS resolved to multicast: $ipAddress")
                    }
                    
                    // IPv6 loopback (::1)
                    if (address.isLoopbackAddress) {
                        log.error("DNS resolved to IPv6 loopback: $ipAddress")
                        throw SecurityException("DNS resolved to IPv6 loopback: $ipAddress")
                    }
                    
                    //IPv6 unique local (fc00::/7)
                    val bytes = address.address
                    // Masking with 0xFE clears the lowest bit of the first byte, so both 0xFC and
                    // 0xFD compare equal to 0xFC. That covers the whole fc00::/7 block.
                    if (bytes.isNotEmpty() && (bytes[0].toInt() and 0xFE) == 0xFC) {
                        log.error("DNS resolved to IPv6 unique local address: $ipAddress")
                        throw SecurityException("DNS resolved to unique local address: $ipAddress")
                    }
                    
                    if (address.isSiteLocalAddress) {
                        log.error("DNS resolved to IPv6 site-local address: $ipAddress")
                        throw SecurityException("DNS resolved to IPv6 site-local: $ipAddress")
                    }
                }
                
                log.debug("IP address validated successfully: $ipAddress")
            }
            
            log.debug("DNS resolution validation passed for: $hostname")
            
        } catch (e: UnknownHostException) {
            log.error("DNS resolution failed for $hostname: ${e.message}")
            throw e
        } catch (e: SecurityException) {
            throw e
        } catch (e: Exception) {
            log.error("Unexpected error during DNS validation: ${e.javaClass.simpleName}")
            throw IOException("DNS validation failed: ${e.message}")
        }
    }

}
