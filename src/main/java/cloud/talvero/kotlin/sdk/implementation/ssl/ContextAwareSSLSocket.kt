/*
 * Wraps an SSLSocket that has already been created, so that after the TLS handshake a trust
 * manager checks the peer chain again, this time together with the hostname the socket was made
 * for. The only state of its own is the hostnameChecked flag. startHandshake runs the wrapped
 * handshake and then that check, and getInputStream and getOutputStream take the same path while
 * the check has not passed, so neither stream is handed out before it. Every other member forwards
 * to the wrapped socket unchanged.
 */
package cloud.talvero.kotlin.sdk.implementation.ssl

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.SocketAddress
import java.security.cert.X509Certificate

import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLException
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket

/**
 * SSLSocket that hands every call to the wrapped socket and, once its handshake is done, gives
 * the peer chain and the hostname the socket was created for to the trust manager.
 */
class ContextAwareSSLSocket(
    private val socket: SSLSocket,
    private val hostname: String,
    private val trustManager: ContextAwareTrustManager
) : SSLSocket() {

    /**
     * Volatile so that the unsynchronized reads in the stream getters see a true written under the
     * lock by another thread. It only goes from false to true, and only after the trust manager
     * accepted the chain.
     */
    @Volatile
    private var hostnameChecked = false

    /**
     * Runs the hostname-aware check once; on failure the socket is closed and the cause kept.
     */
    @Synchronized
    private fun checkHostnameOnce() {
        // A second startHandshake, or a stream getter after an explicit handshake, returns here
        // without asking the trust manager again.
        if (hostnameChecked) return
        try {
            // filterIsInstance keeps the X509Certificate entries in the order the session gives
            // them, so the leaf that the session lists first stays at index 0. If the session has
            // no verified peer, reading peerCertificates throws, and the catch below turns that
            // into a refusal.
            val chain = socket.session.peerCertificates.filterIsInstance<X509Certificate>().toTypedArray()
            // The authType is the leaf key's algorithm, such as "EC" for a P-256 key or "RSA". An
            // empty chain passes "UNKNOWN".
            trustManager.checkServerTrusted(chain, chain.firstOrNull()?.publicKey?.algorithm ?: "UNKNOWN", hostname)
            // This is set only after checkServerTrusted returned normally. On a throw the flag
            // stays false.
            hostnameChecked = true
        } catch (e: Exception) {
            // The catch covers any Exception, so both a refused chain and a failure to read the
            // session close the wrapped socket before the SSLException carrying the original cause
            // is raised.
            socket.close()
            throw SSLException("Server certificate not trusted for $hostname", e)
        }
    }

    /**
     * The check must follow the wrapped handshake, because only then does the session hold the
     * peer chain. If the handshake itself throws, checkHostnameOnce is never reached.
     */
    override fun startHandshake() {
        socket.startHandshake()
        checkHostnameOnce()
    }

    override fun getInputStream(): InputStream {
        // A plain SSLSocket starts its handshake on first I/O by itself, which would skip the
        // hostname check. Starting it here first ensures the stream is returned only after the
        // check passed.
        if (!hostnameChecked) startHandshake()
        return socket.inputStream
    }

    override fun getOutputStream(): OutputStream {
        if (!hostnameChecked) startHandshake()
        return socket.outputStream
    }

    /**
     * Cipher suites, protocols, client-auth flags and SSLParameters are read from and written to
     * the wrapped socket, so they take effect only if set before its handshake, as with any
     * SSLSocket.
     */
    override fun getSupportedCipherSuites(): Array<String> = socket.supportedCipherSuites
    override fun getEnabledCipherSuites(): Array<String> = socket.enabledCipherSuites
    override fun setEnabledCipherSuites(suites: Array<String>) { socket.enabledCipherSuites = suites }
    override fun getSupportedProtocols(): Array<String> = socket.supportedProtocols
    override fun getEnabledProtocols(): Array<String> = socket.enabledProtocols
    override fun setEnabledProtocols(protocols: Array<String>) { socket.enabledProtocols = protocols }
    override fun getSession(): SSLSession = socket.session
    override fun getHandshakeSession(): SSLSession? = socket.handshakeSession
    override fun addHandshakeCompletedListener(listener: HandshakeCompletedListener) = socket.addHandshakeCompletedListener(listener)
    override fun removeHandshakeCompletedListener(listener: HandshakeCompletedListener) = socket.removeHandshakeCompletedListener(listener)
    override fun setUseClientMode(mode: Boolean) { socket.useClientMode = mode }
    override fun getUseClientMode(): Boolean = socket.useClientMode
    override fun setNeedClientAuth(need: Boolean) { socket.needClientAuth = need }
    override fun getNeedClientAuth(): Boolean = socket.needClientAuth
    override fun setWantClientAuth(want: Boolean) { socket.wantClientAuth = want }
    override fun getWantClientAuth(): Boolean = socket.wantClientAuth
    override fun setEnableSessionCreation(flag: Boolean) { socket.enableSessionCreation = flag }
    override fun getEnableSessionCreation(): Boolean = socket.enableSessionCreation
    override fun getSSLParameters(): SSLParameters = socket.sslParameters
    override fun setSSLParameters(params: SSLParameters) { socket.sslParameters = params }
    override fun getApplicationProtocol(): String? = socket.applicationProtocol

    /**
     * Connecting and binding act on the wrapped socket. The state queries below also read it, so
     * callers see its connection state and not that of this wrapper object.
     */
    override fun connect(endpoint: SocketAddress) = socket.connect(endpoint)
    override fun connect(endpoint: SocketAddress, timeout: Int) = socket.connect(endpoint, timeout)
    override fun bind(bindpoint: SocketAddress?) = socket.bind(bindpoint)
    override fun getInetAddress(): InetAddress? = socket.inetAddress
    override fun getLocalAddress(): InetAddress = socket.localAddress
    override fun getPort(): Int = socket.port
    override fun getLocalPort(): Int = socket.localPort
    override fun getRemoteSocketAddress(): SocketAddress? = socket.remoteSocketAddress
    override fun getLocalSocketAddress(): SocketAddress? = socket.localSocketAddress
    override fun setTcpNoDelay(on: Boolean) { socket.tcpNoDelay = on }
    override fun getTcpNoDelay(): Boolean = socket.tcpNoDelay
    override fun setSoLinger(on: Boolean, linger: Int) = socket.setSoLinger(on, linger)
    override fun getSoLinger(): Int = socket.soLinger
    override fun setSoTimeout(timeout: Int) { socket.soTimeout = timeout }
    override fun getSoTimeout(): Int = socket.soTimeout
    override fun setKeepAlive(on: Boolean) { socket.keepAlive = on }
    override fun getKeepAlive(): Boolean = socket.keepAlive
    override fun setSendBufferSize(size: Int) { socket.sendBufferSize = size }
    override fun getSendBufferSize(): Int = socket.sendBufferSize
    override fun setReceiveBufferSize(size: Int) { socket.receiveBufferSize = size }
    override fun getReceiveBufferSize(): Int = socket.receiveBufferSize
    /**
     * Closing forwards to the wrapped socket and leaves hostnameChecked as it is.
     */
    override fun close() = socket.close()
    override fun shutdownInput() = socket.shutdownInput()
    override fun shutdownOutput() = socket.shutdownOutput()
    override fun isConnected(): Boolean = socket.isConnected
    override fun isBound(): Boolean = socket.isBound
    override fun isClosed(): Boolean = socket.isClosed
    override fun isInputShutdown(): Boolean = socket.isInputShutdown
    override fun isOutputShutdown(): Boolean = socket.isOutputShutdown
    /**
     * The hostname is included so log lines show which host the socket was created for.
     */
    override fun toString(): String = "ContextAwareSSLSocket($hostname, $socket)"
}
