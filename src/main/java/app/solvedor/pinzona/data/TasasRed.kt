package app.solvedor.pinzona.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * Lecturas de red de las tasas de Bs: el BCV (bcv.org.ve), el dólar oficial y el paralelo de
 * dolarapi.com y el precio de USDT en Binance P2P. Cada una lanza [IOException] si falla.
 */
object TasasRed {

    /** bcv.org.ve no manda su certificado intermedio: con `-Dpz.puenteBcv=<archivo .cer>` (ese intermedio) su
     *  página se valida con [TasasRedTrustManager]: lo normal y, si falla, las anclas de siempre más ese puente. */
    private val puenteBcv: SSLSocketFactory? by lazy {
        // Without the property this is null and bcv() uses the default socket factory. An
        // unreadable file throws here, and bcv() fails with it.
        val extra = System.getProperty("pz.puenteBcv")?.let { f ->
            File(f).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
        } ?: return@lazy null
        // Initialising with a null KeyStore loads the platform's default trust store.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        val normal = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        // The default issuers become trust anchors, which are handed to TasasRedTrustManager
        // together with the extra intermediate.
        val anclas = normal.acceptedIssuers.map { TrustAnchor(it, null) }.toSet()
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(TasasRedTrustManager(normal, anclas, extra)), null) }.socketFactory
    }

    /**
     * Sends a GET, or a JSON POST when cuerpo is given. Any status outside 2xx throws an
     * IOException that names the host, and the connection is always disconnected.
     */
    private fun leer(url: String, cuerpo: String? = null, tls: SSLSocketFactory? = null): String {
        val c = URL(url).openConnection() as HttpURLConnection
        // The custom socket factory only applies to HTTPS connections; plain HTTP ignores it.
        if (tls != null && c is HttpsURLConnection) c.sslSocketFactory = tls
        // Timeouts are 10 s to connect and 15 s to read.
        c.connectTimeout = 10000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "PinZona")
        if (cuerpo != null) {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(cuerpo.toByteArray()) }
        }
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} de ${c.url.host}")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /**
     * Reads the local number format: dots are dropped as thousands separators and the comma
     * becomes the decimal point. For example, "1.234,56" gives 1234.56. Zero, negative or
     * unparsable text throws.
     */
    private fun numero(t: String): Double =
        t.trim().replace(".", "").replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            ?: throw IOException("Tasa ilegible: $t")

    /** El dólar del BCV y la fecha que lo acompaña en su página. */
    fun bcv(): Pair<Double, String> {
        val html = leer("https://www.bcv.org.ve/", tls = puenteBcv)
        // Takes the first number inside <strong> after id="dolar", and the match may span lines.
        val valor = Regex("""id="dolar".*?<strong>\s*([0-9.,]+)\s*</strong>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1) ?: throw IOException("El BCV no trae el dólar")
        // A missing date is not an error; it becomes "" with runs of whitespace collapsed to one
        // space.
        val fecha = Regex("""date-display-single"[^>]*>([^<]+)<""").find(html)?.groupValues?.get(1)?.trim().orEmpty()
            .replace(Regex("\\s+"), " ")
        return numero(valor) to fecha
    }

    /** El promedio de dolarapi.com para [fuente]: "oficial" o "paralelo". */
    fun respaldoVe(fuente: String): Double =
        JSONObject(leer("https://ve.dolarapi.com/v1/dolares/$fuente")).optDouble("promedio", 0.0)
            .takeIf { it > 0 } ?: throw IOException("dolarapi.com no trae el $fuente")

    /** El precio medio de los primeros anuncios de compra de USDT con Bs en Binance P2P. */
    fun binance(): Double {
        // Only the first page of 10 ads is asked for.
        val j = JSONObject(leer("https://p2p.binance.com/bapi/c2c/v2/friendly/c2c/adv/search",
            """{"asset":"USDT","fiat":"VES","tradeType":"BUY","page":1,"rows":10,"payTypes":[]}"""))
        val d = j.optJSONArray("data") ?: throw IOException("Binance no trae anuncios")
        // Ads with no price, or a price that doesn't parse, are skipped rather than failing.
        val precios = (0 until d.length()).mapNotNull { d.optJSONObject(it)?.optJSONObject("adv")?.optString("price")?.toDoubleOrNull() }
        // Plain mean of the prices read; for example, 40.0 and 42.0 give 41.0.
        return precios.takeIf { it.isNotEmpty() }?.average() ?: throw IOException("Binance no trae precios")
    }

    /** La tasa del BCV (o la oficial de respaldo) con de dónde salió, con los nombres de [Tasas.origenBcv]. */
    fun ves(): Pair<Double, String> =
        runCatching { bcv().first to "bcv.org.ve" }.getOrElse { respaldoVe("oficial") to "dolarapi.com (respaldo)" }

    /** La tasa de Binance (o el paralelo de respaldo) con de dónde salió, con los nombres de [Tasas.origenBinance]. */
    fun vesBinance(): Pair<Double, String> =
        runCatching { binance() to "Binance P2P" }.getOrElse { respaldoVe("paralelo") to "paralelo de dolarapi.com (Binance no respondió)" }
}
