package cloud.talvero.kotlin.sdk

import cloud.talvero.kotlin.sdk.implementation.TalveRoInternalConstants

import kotlinx.coroutines.CoroutineScope

import java.security.cert.X509Certificate

import javax.net.SocketFactory
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Connects to `host:port`, performs the TLS handshake and returns the server's
 * leaf certificate in PEM form.
 */
internal class TalveRoFetchCertificateClosure(
    private val host: String,
    private val port: Int,
    private val receiver: TalveRo,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        // The default factory checks the chain against the platform trust store, so an untrusted
        // server fails the handshake and ends as InvalidServerCert.
        val factory: SocketFactory = SSLSocketFactory.getDefault()
        var socket: SSLSocket? = null

        try {
            // createSocket connects at once. A refused or unresolvable host throws here and is
            // reported by the generic handler below.
            socket = factory.createSocket(host, port) as SSLSocket
            // Read timeout of 10 seconds for the handshake; connecting itself is not bounded here.
            socket.soTimeout = TalveRoInternalConstants.FETCH_CERTIFICATE_SO_TIMEOUT_MS
            // The handshake is forced here so that the session holds the peer certificates read
            // next.
            socket.startHandshake()

            // Only the first peer certificate, the leaf, is returned; the rest of the chain is
            // discarded.
            val leaf = socket.session.peerCertificates.firstOrNull() as? X509Certificate
            if (leaf == null) {
                receiver._impl.log.error {
                    "No peer certificate found for $host:$port"
                }
                throw TalveRoError.InvalidServerCert
            }

            // Only an X509Certificate reaches this point, so the PEM always holds exactly one
            // certificate.
            return receiver.formatCertificateToPem(leaf)
        } catch (e: TalveRoError) {
            // Rethrown unchanged so a TalveRoError raised above, such as the missing-certificate
            // case, is not logged twice or swapped by the generic handler below.
            throw e
        } catch (e: Exception) {
            receiver._impl.log.error {
                "Failed to fetch certificate from $host:$port - ${e::class.java.simpleName}: ${e.message}"
            }
            // Any connection, timeout or handshake failure surfaces to callers only as
            // InvalidServerCert; the original cause is kept in the log alone.
            throw TalveRoError.InvalidServerCert
        } finally {
            try {
                // Closing errors are swallowed so they never replace the result or the exception
                // already on its way out.
                socket?.close()
            } catch (ignored: Exception) {
                // ignore close errors
            }
        }
    }
}
