package cloud.talvero.kotlin.sdk

import cloud.talvero.kotlin.sdk.implementation.TalveRoImpl
import cloud.talvero.kotlin.sdk.implementation.ssl.TalveRoSSLSocketFactoryImplementation
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * TalveRo - SSL/TLS Certificate Pinning SDK for Kotlin
 */
class TalveRo private constructor(id: String) {

    internal val _impl = TalveRoImpl(id)

    companion object {
        private val registryLock = ReentrantLock()
        private val registry = mutableMapOf<String, TalveRo>()

        // Created once when the companion loads; every static helper below delegates to this
        // single instance.
        private val defaultInstance = TalveRo("default")

        @JvmStatic
        val default: TalveRo
            get() = defaultInstance

        @JvmStatic
        fun instance(id: String): TalveRo {
            // "default" is reserved because defaultInstance is held outside the registry; allowing
            // it here would create a second, separate instance under the same id.
            if (id == "default") {
                throw IllegalArgumentException("Use TalveRo.default to access the default instance.")
            }
            registryLock.withLock {
                // Blank ids such as "" or "   " are rejected inside the lock, so none is ever
                // stored in the registry.
                if (id.isBlank()) {
                    throw IllegalArgumentException("TalveRo instance Id cannot be empty.")
                }
                // getOrPut under the lock returns the same TalveRo for repeated ids, so
                // concurrent callers never build two instances for one id.
                return registry.getOrPut(id) { TalveRo(id) }
            }
        }

        /** Configure and setup TalveRo SDK with the provided configuration. */
        suspend fun setup(configuration: TalveRoConfiguration) {
            default.setup(configuration)
        }

        /** Verify if the SSL certificate matches the trusted/pinned certificate. */
        suspend fun verify(domain: String, certificate: X509Certificate) {
            default.verify(domain, certificate)
        }

        /** Verify if the SSL certificate matches the trusted/pinned certificate. */
        suspend fun verify(domain: String, certificate: String) {
            default.verify(domain, certificate)
        }

        /** Initiates a connection to the provided domain and automatically fetches its SSL certificate. */
        suspend fun fetchCertificate(host: String, port: Int = 443): String {
            return default.fetchCertificate(host, port)
        }

        /** Sets the logging level for TalveRo operations. */
        fun setLogLevel(level: TalveRoLogLevel) {
            default.setLogLevel(level)
        }

        /** Creates an SSLSocketFactory for connection to server with certificate pinning. */
        fun makeSSLSocketFactory(): SSLSocketFactory {
            return default.makeSSLSocketFactory()
        }

        /** Creates an X509TrustManager for connection to server with certificate pinning. */
        fun makeTrustManager(): X509TrustManager {
            return default.makeTrustManager()
        }

        /** Blocking variant of setup() for non-coroutine contexts. */
        fun setupBlocking(configuration: TalveRoConfiguration) {
            default.setupBlocking(configuration)
        }

        /** Blocking variant of verify() for non-coroutine contexts. */
        fun verifyBlocking(domain: String, certificate: X509Certificate) {
            default.verifyBlocking(domain, certificate)
        }

        /** Blocking variant of verify() for non-coroutine contexts. */
        fun verifyBlocking(domain: String, certificate: String) {
            default.verifyBlocking(domain, certificate)
        }

        /** Blocking variant of fetchCertificate() for non-coroutine contexts. */
        fun fetchCertificateBlocking(host: String, port: Int = 443): String {
            return default.fetchCertificateBlocking(host, port)
        }
    }

    /** Configure and setup TalveRo SDK with the provided configuration. */
    suspend fun setup(configuration: TalveRoConfiguration) {
        _impl.setup(configuration)
    }

    /** Verify if the SSL certificate matches the trusted/pinned certificate. */
    suspend fun verify(domain: String, certificate: X509Certificate) {
        _impl.verify(domain, certificate)
    }

    /** Verify if the SSL certificate matches the trusted/pinned certificate. */
    suspend fun verify(domain: String, certificate: String) {
        _impl.verify(domain, certificate)
    }

    /** Initiates a connection to the provided domain and automatically fetches its SSL certificate. */
    suspend fun fetchCertificate(host: String, port: Int = 443): String {
        require(host.isNotBlank()) { "Host cannot be blank" }
        // Port range is checked before switching to the IO dispatcher, so bad input fails on the
        // calling thread without opening a connection.
        require(port in 1..65535) { "Port must be between 1 and 65535" }
        // The fetch runs on Dispatchers.IO because it performs blocking network I/O.
        return withContext(Dispatchers.IO, TalveRoFetchCertificateClosure(host, port, this))
    }

    /** Sets the logging level for TalveRo operations. */
    fun setLogLevel(level: TalveRoLogLevel) {
        _impl.setLogLevel(level)
    }

    /** Creates an SSLSocketFactory for connection to server with certificate pinning. */
    fun makeSSLSocketFactory(): SSLSocketFactory {
        return TalveRoSSLSocketFactoryImplementation.create(_impl)
    }

    /** Creates an X509TrustManager for connection to server with certificate pinning. */
    fun makeTrustManager(): X509TrustManager {
        // Each call builds a fresh factory and returns its trust manager, bound to the same _impl.
        return TalveRoSSLSocketFactoryImplementation.create(_impl).trustManager
    }

    /** Blocking variant of setup() for non-coroutine contexts. */
    fun setupBlocking(configuration: TalveRoConfiguration) {
        // Checked before runBlocking, which would otherwise hold the calling thread until the
        // suspend call finishes.
        checkNotMainThread("setupBlocking")
        runBlocking { setup(configuration) }
    }

    /** Blocking variant of verify() for non-coroutine contexts. */
    fun verifyBlocking(domain: String, certificate: X509Certificate) {
        checkNotMainThread("verifyBlocking")
        runBlocking { verify(domain, certificate) }
    }

    /** Blocking variant of verify() for non-coroutine contexts. */
    fun verifyBlocking(domain: String, certificate: String) {
        checkNotMainThread("verifyBlocking")
        runBlocking { verify(domain, certificate) }
    }

    /** Blocking variant of fetchCertificate() for non-coroutine contexts. */
    @JvmOverloads
    fun fetchCertificateBlocking(host: String, port: Int = 443): String {
        checkNotMainThread("fetchCertificateBlocking")
        // runBlocking blocks this thread while fetchCertificate itself moves the work onto IO.
        return runBlocking { fetchCertificate(host, port) }
    }

    internal fun formatCertificateToPem(cert: X509Certificate): String {
        val encoder = Base64.getEncoder()
        val base64ByteString = encoder.encodeToString(cert.encoded)
        // PEM body lines are 64 characters; for example, 1000 Base64 characters give 15 full lines
        // and one of 40.
        val base64Cert = base64ByteString.chunked(64).joinToString("\n")
        // appendLine leaves the result ending with a newline after the END marker.
        return buildString {
            appendLine("-----BEGIN CERTIFICATE-----")
            appendLine(base64Cert)
            appendLine("-----END CERTIFICATE-----")
        }
    }

    private fun checkNotMainThread(methodName: String) {
        try {
            // Looper is reached by reflection so the class loads and runs off Android too; without
            // Android the lookup throws ClassNotFoundException and the check is skipped.
            val looperClass = Class.forName("android.os.Looper")
            val getMainLooperMethod = looperClass.getMethod("getMainLooper")
            val myLooperMethod = looperClass.getMethod("myLooper")
            val mainLooper = getMainLooperMethod.invoke(null)
            val myLooper = myLooperMethod.invoke(null)
            // The null check stops the throw when no main looper exists, where two nulls would
            // otherwise compare equal and reject every call from a thread without a looper.
            if (mainLooper != null && mainLooper == myLooper) {
                throw IllegalStateException(
                    """
                    $methodName() cannot be called from the main thread as it blocks execution.

                    This will cause ANR (Application Not Responding) on Android.

                    Recommended solutions:
                      • Kotlin: Use the suspend variant in a coroutine scope:
                        lifecycleScope.launch {
                            talveRoInstance.${methodName.replace("Blocking", "")}(...)
                        }

                      • Java: Use an ExecutorService:
                        executor.execute(() -> talveRoInstance.$methodName(...));
                    """.trimIndent() + "\n"
                )
            }
        } catch (_: ClassNotFoundException) {
            // Not on Android, safe to proceed
        } catch (e: IllegalStateException) {
            // Rethrown so the main-thread error is not swallowed by the generic Exception handler
            // below, which would otherwise let the blocking call proceed on the main thread.
            throw e
        } catch (_: Exception) {
            // Reflection failed, proceed
        }
    }
}
