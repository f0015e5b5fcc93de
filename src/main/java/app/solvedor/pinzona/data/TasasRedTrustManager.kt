package app.solvedor.pinzona.data

import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

// TrustManager que valida normal y, si ese falla, reintenta validando
// con las anclas dadas + el certificado puente extra.
class TasasRedTrustManager(
    private val normal: X509TrustManager,
    private val anclas: Set<TrustAnchor>,
    private val extra: X509Certificate,
) : X509TrustManager {
    override fun getAcceptedIssuers(): Array<X509Certificate> = normal.acceptedIssuers
    override fun checkClientTrusted(c: Array<X509Certificate>, t: String) { normal.checkClientTrusted(c, t) }
    override fun checkServerTrusted(c: Array<X509Certificate>, t: String) {
        // A failed default check is caught here so the second validation can run; a successful one
        // skips it.
        val r = runCatching { normal.checkServerTrusted(c, t) }
        if (r.isSuccess) return
        // Reintento: construir la ruta del certificado hasta una de las anclas,
        // usando como intermedios los certificados recibidos más el puente extra.
        val selector = X509CertSelector().apply { certificate = c[0] }
        val params = PKIXBuilderParameters(anclas, selector).apply {
            // Revocation is not checked during this second path build.
            isRevocationEnabled = false
            addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(c.toList() + extra)))
        }
        // Throws when no path reaches one of the anchors, which rejects the server.
        CertPathBuilder.getInstance("PKIX").build(params)
        // Si construyó la ruta sin excepción, la confiamos (también verificamos vigencia del hoja).
        c[0].checkValidity()
    }
}
