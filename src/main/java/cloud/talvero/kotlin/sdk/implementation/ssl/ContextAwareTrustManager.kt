package cloud.talvero.kotlin.sdk.implementation.ssl

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Interface for trust managers that need to verify certificates based on the socket's hostname context.
 *
 * Extends the standard TrustManager interface to allow passing the connection hostname during certificate checks.
 */
interface ContextAwareTrustManager: X509TrustManager {
    /**
     * Same contract as the two-argument check, plus the hostname the socket was opened for; null
     * when no hostname is known.
     */
    @Throws(CertificateException::class)
    fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, hostname: String?)
    @Throws(CertificateException::class)
    fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, hostname: String?)
}
