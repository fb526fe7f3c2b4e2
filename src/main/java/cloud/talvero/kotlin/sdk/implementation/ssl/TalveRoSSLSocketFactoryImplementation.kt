/*
 * Builds an SSLSocketFactory whose TLS context checks certificates through a TalveRo trust manager
 * layered over the platform's default X509 trust manager, then hands out sockets from that
 * context. create takes the trust managers from the default TrustManagerFactory and picks one,
 * screening it by class name, class loader, package, issuer list and simple name unless lenient
 * mode applies. It wraps the chosen manager in ExtendedTalveRoManager or TalveRoTrustManager and
 * initialises a TLS SSLContext with it. Each socket-creating override asks the delegate for a
 * socket and, when the result is an SSLSocket and the trust manager is a ContextAwareTrustManager,
 * wraps it with the target hostname.
 */
package cloud.talvero.kotlin.sdk.implementation.ssl

import cloud.talvero.kotlin.sdk.implementation.TalveRoImpl
import cloud.talvero.kotlin.sdk.implementation.ssl.trustmanager.ExtendedTalveRoManager
import cloud.talvero.kotlin.sdk.implementation.ssl.trustmanager.TalveRoTrustManager

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

/**
 * The delegate is the socket factory of the SSLContext built in create, and trustManager is the
 * same instance installed in that context. The JvmName annotation makes Java callers see
 * trustManager() instead of getTrustManager().
 */
class TalveRoSSLSocketFactoryImplementation(
    private val delegate: SSLSocketFactory,
    @get:JvmName("trustManager") val trustManager: X509TrustManager
) : SSLSocketFactory() {
    
    companion object {
        /**
         * findDefaultSystemTrustManager uses these fully qualified names in two ways: an exact
         * match in its first pass, and the text before the last dot as a package prefix in its
         * second.
         */
        private val TRUSTED_TRUST_MANAGER_CLASSES = setOf(
            "android.security.net.config.RootTrustManager",
            "com.android.org.conscrypt.TrustManagerImpl", // Conscrypt
            "com.android.org.conscrypt.OpenSSLX509TrustManager", // Conscrypt OpenSSL
            "sun.security.ssl.X509TrustManagerImpl", // Standard JVM (Java/Kotlin desktop)
            "com.sun.net.ssl.X509TrustManager",
            "com.ibm.jsse2.X509TrustManagerImpl", // IBM JVM
            "com.ibm.security.cert.X509TrustManagerImpl", // IBM JVM alternative
            "com.sun.net.ssl.internal.ssl.X509TrustManagerImpl" // Sun internal
        )
        
        /**
         * Probes by reflection and returns false only when the class cannot be loaded.
         */
        private fun isExtendedTrustManagerAvailable(): Boolean {
            return try {
                Class.forName("javax.net.ssl.X509ExtendedTrustManager")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
        
        /**
         * Enhanced security validation for trust manager
         */
        private fun validateTrustManagerSecurity(trustManager: X509TrustManager): Boolean {
            // The checks run in order and the first failing one returns false, so true means every
            // check passed; any exception thrown while checking also yields false.
            return try {
                // Check if the trust manager was loaded by the system classloader
                val classLoader = trustManager.javaClass.classLoader
                // A null class loader, which means the bootstrap loader, skips this check.
                // Otherwise the loader's toString text must contain one of the listed substrings,
                // so a loader whose text contains "app" passes.
                if (classLoader != null) {
                    val classLoaderName = classLoader.toString()
                    // Allow system classloaders, Android's boot class loader among them
                    if (!classLoaderName.contains("system") && 
                        !classLoaderName.contains("bootstrap") &&
                        !classLoaderName.contains("BootClassLoader") &&
                        !classLoaderName.contains("app") &&
                        !classLoaderName.contains("platform")) {
                        return false
                    }
                }
                
                // Verify the trust manager is from a known secure source
                val packageName = trustManager.javaClass.`package`?.name
                // A class with no package information skips this check entirely.
                if (packageName != null && 
                    !packageName.startsWith("sun.security") &&
                    !packageName.startsWith("com.android.org.conscrypt") &&
                    !packageName.startsWith("android.security") &&
                    !packageName.startsWith("com.ibm.jsse2") &&
                    !packageName.startsWith("com.ibm.security")) {
                    return false
                }
                
                // Additional check: ensure the trust manager has system-provided CAs
                val acceptedIssuers = trustManager.acceptedIssuers
                // A manager with no accepted issuers is rejected, for example one built over an
                // empty KeyStore.
                if (acceptedIssuers.isEmpty()) {
                    return false
                }
                
                // Verify it's not a mock or test implementation
                val className = trustManager.javaClass.simpleName
                // Substring matching is case-sensitive and uses the simple name, so
                // "MockTrustManager" is rejected while "mockTrustManager" is not.
                if (className.contains("Mock") || 
                    className.contains("Test") || 
                    className.contains("Fake") ||
                    className.contains("Bypass")) {
                    return false
                }
                
                true
            } catch (e: Exception) {
                // If we can't validate security, reject for safety
                false
            }
        }
        
        /**
         * Enhanced trust manager validation with fallback strategy.
         */
        private fun findDefaultSystemTrustManager(trustManagers: Array<TrustManager>): X509TrustManager {
            // Entries that are not X509TrustManager are dropped; if none remain, both loops are
            // skipped and the method throws.
            val x509TrustManagers = trustManagers.filterIsInstance<X509TrustManager>()
            
            // In lenient mode the first X509 manager in factory order is returned without any
            // class-name or validateTrustManagerSecurity checks.
            if (isLenientMode() && x509TrustManagers.isNotEmpty()) {
                return x509TrustManagers.first()
            }
            
            // First pass: the class name must appear in the set exactly and the manager must also
            // pass validation.
            for (trustManager in x509TrustManagers) {
                val className = trustManager.javaClass.name
                
                // Direct match for known trusted implementations
                if (className in TRUSTED_TRUST_MANAGER_CLASSES) {
                    if (validateTrustManagerSecurity(trustManager)) {
                        return trustManager
                    }
                }
            }
            
            // Second pass, reached only when no exact match validated:
            // "sun.security.ssl.X509TrustManagerImpl" yields the prefix "sun.security.ssl", so any
            // class name starting with that prefix qualifies if it passes validation.
            for (trustManager in x509TrustManagers) {
                val className = trustManager.javaClass.name
                
                val isTrusted = TRUSTED_TRUST_MANAGER_CLASSES.any { trustedClass ->
                    className.startsWith(trustedClass.substringBeforeLast("."))
                }
                
                if (isTrusted && validateTrustManagerSecurity(trustManager)) {
                    return trustManager
                }
            }
            
            // create does not rethrow this as is; being no SecurityException, it is wrapped in a
            // RuntimeException there.
            throw IllegalStateException("No secure X509TrustManager available")
        }
        
        /**
         * Determines if we're in a lenient mode suitable for development/testing
         */
        private fun isLenientMode(): Boolean {
            // Five independent groups of signals are ORed, so any single one makes the result
            // true.
            return try {
                // On a plain JVM these are Java system properties, which stay null unless set with
                // -D or System.setProperty.
                val qemuProperty = System.getProperty("ro.kernel.qemu")
                val hardwareProperty = System.getProperty("ro.hardware")
                val fingerprintProperty = System.getProperty("ro.build.fingerprint")
                val productProperty = System.getProperty("ro.product.model")
                
                val isEmulator = qemuProperty != null ||
                    hardwareProperty?.contains("goldfish") == true ||
                    hardwareProperty?.contains("ranchu") == true ||
                    hardwareProperty?.contains("sdk") == true ||
                    fingerprintProperty?.contains("generic") == true ||
                    fingerprintProperty?.contains("emulator") == true ||
                    productProperty?.contains("sdk") == true ||
                    productProperty?.contains("Emulator") == true
                
                // Check for engineering or userdebug build types
                val isDebugMode = try {
                    // Reflects into android.os.Build; off Android the class lookup throws, and
                    // this group counts as false.
                    val buildClass = Class.forName("android.os.Build")
                    val typeField = buildClass.getDeclaredField("TYPE")
                    val typeValue = typeField.get(null) as String
                    typeValue == "eng" || typeValue == "userdebug"
                } catch (e: Exception) {
                    false
                }
                
                // Check various Build flags for emulator
                val isEmulatorViaBuild = try {
                    // A second, separate reflective read of Build; a missing field or failed
                    // lookup makes only this group false.
                    val buildClass = Class.forName("android.os.Build")
                    val modelField = buildClass.getDeclaredField("MODEL")
                    val productField = buildClass.getDeclaredField("PRODUCT")
                    val deviceField = buildClass.getDeclaredField("DEVICE")
                    
                    val model = modelField.get(null) as? String
                    val product = productField.get(null) as? String
                    val device = deviceField.get(null) as? String
                    
                    model?.contains("Emulator") == true ||
                    model?.contains("sdk") == true ||
                    product?.contains("sdk") == true ||
                    device?.contains("emulator") == true ||
                    device?.contains("generic") == true
                } catch (e: Exception) {
                    false
                }
                
                // Development environment indicators (JVM)
                val javaVmName = System.getProperty("java.vm.name")
                // The VM name is matched only on the substring "JDK", and either Android SDK
                // environment variable being set at all is enough.
                val isDevelopmentEnvironment = javaVmName?.contains("JDK") == true ||
                    System.getProperty("user.name") == "developer" ||
                    System.getenv("ANDROID_SDK_ROOT") != null ||
                    System.getenv("ANDROID_HOME") != null
                
                // Check for explicit development/test mode flag
                val isExplicitLenient = System.getProperty("talvero.lenient.mode") == "true" ||
                    System.getenv("TALVERO_LENIENT_MODE") == "true"
                
                isEmulator || isDebugMode || isDevelopmentEnvironment || isEmulatorViaBuild || isExplicitLenient
            } catch (e: Exception) {
                // If we can't determine, assume lenient
                true
            }
        }
        
        /**
         * Creates a TalveRoSSLSocketFactory whose trust manager wraps the system trust manager
         * with TalveRo validation.
         */
        internal fun create(talveRoImpl: TalveRoImpl): TalveRoSSLSocketFactoryImplementation {
            return try {
                // Create a standard TrustManagerFactory to get system certificate validation
                val algorithm = TrustManagerFactory.getDefaultAlgorithm()
                // The factory is obtained before the algorithm is checked, so an unknown algorithm
                // fails inside getInstance and ends up wrapped in a RuntimeException, while a
                // known but unlisted one reaches the SecurityException below.
                val defaultTrustManagerFactory = TrustManagerFactory.getInstance(algorithm)
                
                // Validate that this is a known secure algorithm
                if (algorithm !in setOf("SunX509", "PKIX", "X509")) {
                    // SecurityException passes through the first catch below unwrapped, unlike
                    // every other failure.
                    throw SecurityException("Unexpected trust manager algorithm: $algorithm")
                }
                
                // A null KeyStore makes the factory fall back to the platform's default CA store,
                // so the chosen manager trusts the system roots.
                defaultTrustManagerFactory.init(null as KeyStore?)
                val trustManagers = defaultTrustManagerFactory.trustManagers
                val defaultTrustManager = findDefaultSystemTrustManager(trustManagers)
                
                // Wrap the system trust manager with TalveRo validation, using the extended
                // variant when the system trust manager supports it
                val talveRoTrustManager: X509TrustManager = if (isExtendedTrustManagerAvailable()) {
                    try {
                        // ExtendedTalveRoManager is used only when the chosen manager really is an
                        // X509ExtendedTrustManager; any reflection failure falls back to the plain
                        // TalveRoTrustManager wrapper.
                        if (Class.forName("javax.net.ssl.X509ExtendedTrustManager").isInstance(defaultTrustManager)) {
                            ExtendedTalveRoManager(defaultTrustManager as X509ExtendedTrustManager, talveRoImpl)
                        } else {
                            TalveRoTrustManager(defaultTrustManager, talveRoImpl)
                        }
                    } catch (e: Exception) {
                        TalveRoTrustManager(defaultTrustManager, talveRoImpl)
                    }
                } else {
                    TalveRoTrustManager(defaultTrustManager, talveRoImpl)
                }
                
                // Create SSL context with platform defaults
                val sslContext = SSLContext.getInstance("TLS")
                // With null key managers no client certificate is offered, and since the wrapped
                // manager is the only trust manager, every handshake on sockets from this factory
                // is checked by it.
                sslContext.init(null, arrayOf(talveRoTrustManager), SecureRandom())
                val sslSocketFactory = sslContext.socketFactory
                
                // Return a wrapper that implements our security requirements
                TalveRoSSLSocketFactoryImplementation(sslSocketFactory, talveRoTrustManager)
                
            } catch (error: SecurityException) {
                // Re-throw security violations
                throw error
            } catch (error: Exception) {
                // Any other failure, including the IllegalStateException from
                // findDefaultSystemTrustManager, is wrapped here with its cause kept.
                throw RuntimeException("Failed to create TalveRoSSLSocketFactory", error)
            }
        }
    }
    
    /**
     * Wrapping depends only on the runtime type of trustManager; when it is not a
     * ContextAwareTrustManager, the SSLSocket is returned exactly as the delegate created it.
     */
    private fun createContextAwareSocket(socket: SSLSocket, hostname: String): Socket {
        return if (trustManager is ContextAwareTrustManager) {
            ContextAwareSSLSocket(socket, hostname, trustManager)
        } else {
            socket
        }
    }
    
    /**
     * This overload has no host argument, so the unconnected socket is never wrapped and carries
     * no hostname.
     */
    override fun createSocket(): Socket {
        return delegate.createSocket()
    }
    
    /**
     * The hostname handed to the wrapper is the host string exactly as the caller gave it.
     */
    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return if (socket is SSLSocket) {
            createContextAwareSocket(socket, host)
        } else {
            socket
        }
    }
    
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localHost, localPort)
        return if (socket is SSLSocket) {
            createContextAwareSocket(socket, host)
        } else {
            socket
        }
    }
    
    /**
     * getHostName can trigger a reverse lookup when the address was created without a name, and
     * the name it returns becomes the hostname the wrapper receives.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return if (socket is SSLSocket) {
            createContextAwareSocket(socket, host.hostName)
        } else {
            socket
        }
    }
    
    /**
     * Same as the other InetAddress overload; the local address and port go to the delegate and
     * play no part in the hostname.
     */
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        return if (socket is SSLSocket) {
            createContextAwareSocket(socket, address.hostName)
        } else {
            socket
        }
    }
    
    /**
     * For layering over an existing socket s, the hostname comes from the caller's host argument,
     * not from whatever s is connected to.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(s, host, port, autoClose)
        return if (socket is SSLSocket) {
            createContextAwareSocket(socket, host)
        } else {
            socket
        }
    }
    
    /**
     * Cipher-suite lists come straight from the delegate, that is, from the SSLContext built in
     * create.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }
    
    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }
}
