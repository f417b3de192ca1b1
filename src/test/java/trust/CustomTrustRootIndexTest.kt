package trust

import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import okhttp3.tls.HeldCertificate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CustomTrustRootIndexTest {
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("root").build()
    private val leaf = HeldCertificate.Builder().signedBy(root).commonName("leaf").build()
    private val stranger = HeldCertificate.Builder().commonName("stranger").build()
    private val forged = HeldCertificate.Builder().commonName("root").build()

    /** Answers the anchor that signed a certificate, null for another issuer and throws for a bad signature, as a platform trust manager does. */
    class AnchorLookup(private val anchor: X509Certificate) : X509TrustManager {
        fun findTrustAnchorByIssuerAndSignature(cert: X509Certificate): TrustAnchor? {
            if (cert.issuerX500Principal != anchor.subjectX500Principal) return null
            cert.verify(anchor.publicKey)
            return TrustAnchor(anchor, null)
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(anchor)
    }

    @Test fun findsTheTrustedIssuerAndYieldsNullWhenTheLookupFindsNoneOrThrows() {
        val lookup = AnchorLookup::class.java.getMethod("findTrustAnchorByIssuerAndSignature", X509Certificate::class.java)
        val index = CustomTrustRootIndex(AnchorLookup(root.certificate), lookup)
        assertEquals(root.certificate, index.findByIssuerAndSignature(leaf.certificate))
        assertNull(index.findByIssuerAndSignature(stranger.certificate))
        assertNull(index.findByIssuerAndSignature(forged.certificate))
    }
}
