package trust

import okhttp3.internal.tls.TrustRootIndex

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

// Finds the trusted issuer of a certificate by reflectively calling a lookup
// method on the trust manager; a failing lookup yields null.
data class CustomTrustRootIndex(
    private val trustManager: X509TrustManager,
    private val findByIssuerAndSignatureMethod: Method,
) : TrustRootIndex {
    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? =
        try {
            val trust = findByIssuerAndSignatureMethod.invoke(trustManager, cert) as TrustAnchor?
            trust?.trustedCert
        } catch (e: IllegalAccessException) {
            throw AssertionError("unable to get issues and signature", e)
        } catch (_: InvocationTargetException) {
            null
        }
}
