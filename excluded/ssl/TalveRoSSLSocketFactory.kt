/*
 * Builds a TLS socket factory whose server checks run through TalveRoTrustManager, wrapped around
 * the platform's default X509 trust manager. create() loads the default trust managers and picks
 * the system one by class name. It wraps that manager and initializes a TLS SSLContext, whose
 * socket factory becomes the delegate. Each connecting createSocket overload takes a socket from
 * the delegate. If it is an SSLSocket, the overload records the target hostname in
 * TalveRoTrustManager's thread-local slot and returns the socket wrapped in TalveRoSocketWrapper,
 * so the handshake must run on the thread that created the socket.
 */
package cloud.talvero.kotlin.sdk.ssl

import cloud.talvero.kotlin.sdk.implementation.TalveRoSocketWrapper
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * SSLSocketFactory implementation for TalveRo certificate validation
 */
class TalveRoSSLSocketFactory(
    private val delegate: SSLSocketFactory,
    private val talveRoTrustManager: TalveRoTrustManager
) : SSLSocketFactory() {

    companion object {
        /**
         * Known system trust manager classes, used to pick the platform's
         * default trust manager to wrap.
         */
        private val TRUSTED_TRUST_MANAGER_CLASSES = setOf(
            "android.security.net.config.RootTrustManager",
            "com.android.org.conscrypt.TrustManagerImpl",
            "com.android.org.conscrypt.OpenSSLX509TrustManager",
            "sun.security.ssl.X509TrustManagerImpl",
            "sun.security.provider.certpath.X509TrustManagerImpl",
            "com.ibm.jsse2.X509TrustManagerImpl",
            "com.ibm.security.cert.X509TrustManagerImpl",
            "com.sun.net.ssl.internal.ssl.X509TrustManagerImpl"
        )

        /**
         * Finds the default X509TrustManager from system trust managers
         */
        private fun findDefaultSystemTrustManager(trustManagers: Array<TrustManager>): X509TrustManager {
            // First, try to find an exact match with known trusted classes
            trustManagers.filterIsInstance<X509TrustManager>().forEach { trustManager ->
                val className = trustManager.javaClass.name
                // The exact-name pass covers every X509TrustManager before any prefix match is
                // tried, so a listed class wins even if an unlisted one comes earlier in the
                // array.
                if (className in TRUSTED_TRUST_MANAGER_CLASSES) {
                    return trustManager
                }
            }
            
            // If no exact match, accept a trust manager from the same package as a known class
            trustManagers.filterIsInstance<X509TrustManager>().forEach { trustManager ->
                val className = trustManager.javaClass.name
                // The fallback compares package prefixes. For
                // "com.android.org.conscrypt.TrustManagerImpl" the prefix is
                // "com.android.org.conscrypt", so any class whose name starts with that text is
                // accepted, subpackages included.
                if (TRUSTED_TRUST_MANAGER_CLASSES.any { trustedClass -> 
                    className.startsWith(trustedClass.substringBeforeLast("."))
                }) {
                    return trustManager
                }
            }
            
            // No trusted trust managers found
            throw IllegalStateException("No X509TrustManager available")
        }
        
        fun create(): TalveRoSSLSocketFactory {
            try {
                // Get the default trust manager factory
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the platform's default trust material, so
                // the wrapped manager keeps system CA trust.
                trustManagerFactory.init(null as KeyStore?)
                
                // Find the default system trust manager
                val defaultTrustManager = findDefaultSystemTrustManager(trustManagerFactory.trustManagers)
                
                // Wrap the default trust manager
                val talveRoTrustManager = TalveRoTrustManager(defaultTrustManager)
                
                // Create SSLContext with our trust manager
                val sslContext = SSLContext.getInstance("TLS")
                // Key managers are null, so this context presents no client certificate. The
                // wrapper is the only trust manager, so every server chain passes through both its
                // system and TalveRo checks.
                sslContext.init(null, arrayOf(talveRoTrustManager), SecureRandom())
                
                // The same trust manager is kept beside the factory so trustManager() can hand it
                // out, for clients that need the factory and manager as a pair.
                return TalveRoSSLSocketFactory(sslContext.socketFactory, talveRoTrustManager)
            } catch (e: Exception) {
                // Any failure surfaces as an unchecked RuntimeException with the cause attached,
                // including the IllegalStateException thrown when no system trust manager matches.
                throw RuntimeException("Failed to create TalveRoSSLSocketFactory", e)
            }
        }
    }

    /**
     * Get the TalveRoTrustManager instance used by this SSLSocketFactory
     */
    fun trustManager(): X509TrustManager {
        // When the factory is built by create(), this is the same instance installed in the
        // SSLContext, so its validation cache is shared with sockets from this factory.
        return talveRoTrustManager
    }
    
    override fun createSocket(): Socket {
        // Unconnected sockets are returned as-is, with no hostname recorded and no wrapper. The
        // server check then finds no hostname unless one was set on the handshaking thread
        // beforehand.
        return delegate.createSocket()
    }
    
    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        // Only SSLSocket results get the hostname and the wrapper; any other socket type is passed
        // through unchanged.
        if (socket is SSLSocket) {
            // Set hostname for validation
            TalveRoTrustManager.setHostname(host)
            return TalveRoSocketWrapper(socket, host)
        }
        return socket
    }
    
    override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localHost, localPort)
        if (socket is SSLSocket) {
            // Set hostname for validation
            TalveRoTrustManager.setHostname(host)
            return TalveRoSocketWrapper(socket, host)
        }
        return socket
    }
    
    override fun createSocket(host: java.net.InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        if (socket is SSLSocket) {
            // InetAddress.hostName may do a reverse lookup when the address was created without a
            // name. The recorded hostname can then differ from the name the caller dialed, or be
            // the IP text.
            val hostname = host.hostName
            // Set hostname for validation
            TalveRoTrustManager.setHostname(hostname)
            return TalveRoSocketWrapper(socket, hostname)
        }
        return socket
    }
    
    override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        if (socket is SSLSocket) {
            val hostname = address.hostName
            // Set hostname for validation
            TalveRoTrustManager.setHostname(hostname)
            return TalveRoSocketWrapper(socket, hostname)
        }
        return socket
    }
    
    /**
     * When TLS is layered over an existing socket, the caller's host string is used for
     * validation, not the address s is connected to.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(s, host, port, autoClose)
        if (socket is SSLSocket) {
            // Set hostname for validation
            TalveRoTrustManager.setHostname(host)
            return TalveRoSocketWrapper(socket, host)
        }
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }
}
