/*
 * Suplente de la nube de PinZona (stand-in, no es el servidor del fabricante, que no se puede tener).
 * Un solo programa atiende por HTTPS (443) y HTTP (80) los nombres que llama la app: la nube
 * (api, nube, servidor, servicio, avisos, portal y reportes .example: `?a=<accion>`, JSON por POST,
 * X-PZ-Token o Authorization: Bearer), updates.example, galeria.example, speed.cloudflare.com,
 * upgrade.mikrotik.com, connectivitycheck.gstatic.com, las páginas de bajada de Winbox (mikrotik.com,
 * download.mikrotik.com) y la de RustDesk (github.com); nube.example/portal/ da los archivos del portal. Guarda estado de verdad en un archivo JSON:
 * cuentas con clave en hash, sesiones, códigos por correo (el "correo" es su registro: el código se
 * imprime ahí), routers, vendedores, soporte con adjuntos, traspasos, avisos, PCs de Master y pagos.
 * Cobros y tienda contestan "sin pagar" (plan Básica; un pago reportado queda pendiente); las
 * licencias (canjear, master_pc, master_usar) siempre se niegan.
 *
 * La app se apunta aquí solo con opciones de la JVM (ver README):
 *   -Djdk.net.hosts.file=stubs/nube/hosts  -Djavax.net.ssl.trustStore=stubs/nube/confianza.jks
 * El certificado propio (nube.p12, clave "pinzona") y su almacén de confianza se hicieron así
 * (SAN = los nombres de abajo, con lugar para las páginas de Winbox y las fuentes de tasas):
 *   keytool -genkeypair -alias nube -keyalg EC -groupname secp256r1 -startdate 2000/01/01 -validity 73000
 *     -dname "CN=PinZona nube suplente" -ext SAN=dns:api.example,dns:nube.example,dns:servidor.example,
 *     dns:servicio.example,dns:avisos.example,dns:portal.example,dns:reportes.example,dns:galeria.example,
 *     dns:updates.example,dns:speed.cloudflare.com,dns:upgrade.mikrotik.com,dns:connectivitycheck.gstatic.com,
 *     dns:mikrotik.com,dns:download.mikrotik.com,dns:bcv.org.ve,dns:www.bcv.org.ve,dns:dolarapi.com,
 *     dns:ve.dolarapi.com,dns:p2p.binance.com,dns:github.com -keystore nube.p12 -storetype PKCS12 -storepass pinzona
 *   keytool -exportcert -alias nube -keystore nube.p12 -storepass pinzona -file nube.cer
 *   keytool -importcert -noprompt -alias nube -file nube.cer -keystore confianza.jks -storetype JKS -storepass pinzona
 * (github.com entró después con `keytool -selfcert -alias nube -startdate 2000/01/01 -validity 73000 -ext SAN=…` sobre la
 * misma llave, así el puente firmado por ella sigue valiendo; luego -exportcert y, en confianza.jks, -delete e -importcert.)
 * Como el BCV de verdad, www.bcv.org.ve no manda su certificado intermedio: su hoja (bcv.p12, SAN bcv.org.ve y
 * www.bcv.org.ve) la firma "PinZona puente suplente" (puente.cer, hecho con -ext bc:c y firmado con la llave nube), y
 * solo se manda la hoja; la app llega por el puente de `-Dpz.puenteBcv` (TasasRedTrustManager).
 */
package stubs.nube

import app.solvedor.pinzona.mikrotik.PlantillaPortal
import app.solvedor.pinzona.mikrotik.PortalConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import org.json.JSONArray
import org.json.JSONObject

/** La nube suplente: [arrancar] la pone a escuchar en [direccion]; [parar] la apaga. */
class NubeSuplente(
    private val archivo: File,
    val direccion: InetAddress = InetAddress.getLoopbackAddress(),
    private val puertoHttps: Int = 443,
    private val puertoHttp: Int? = 80,
    private val llaves: File = File("stubs/nube/nube.p12"),
    private val salida: PrintStream = System.out,
) {
    /** Lo que la nube anotó (su "correo" y sus avisos), línea por línea. */
    val registro: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val d: JSONObject = if (archivo.exists()) JSONObject(archivo.readText()) else JSONObject(INICIAL)
    private val adjuntos = File(archivo.absoluteFile.parentFile, "adjuntos")
    private var servidores = listOf<HttpServer>()
    private var hilos: ExecutorService? = null
    private val azar = SecureRandom()

    /** Error que la nube contesta como {ok:false, error}. */
    private class Rechazo(m: String, val codigo: Int = 400) : Exception(m)
    private class Parte(val archivo: String?, val tipo: String?, val datos: ByteArray)

    /** Qué atiende cada nombre. */
    private val sitios: Map<String, (HttpExchange) -> Unit> = buildMap {
        for (n in listOf("api", "nube", "servidor", "servicio", "avisos", "portal", "reportes")) put("$n.example", ::api)
        put("nube.example") { ex -> if (ex.requestURI.path.startsWith("/portal/")) portal(ex) else api(ex) }
        put("updates.example", ::actualizacion)
        put("galeria.example") { ex -> archivoFijo(ex, "/plantillas-portal.json", d.getJSONArray("galeria").toString()) }
        put("upgrade.mikrotik.com") { ex ->
            val v = d.getJSONObject("routeros").optString(ex.requestURI.path.removePrefix("/routeros/"))
            if (v.isEmpty()) enviar(ex, 404, "no".toByteArray(), "text/plain") else enviar(ex, 200, v.toByteArray(), "text/plain")
        }
        put("speed.cloudflare.com", ::velocidad)
        put("connectivitycheck.gstatic.com") { ex -> enviar(ex, 204, ByteArray(0)) }
        put("mikrotik.com", ::paginaWinbox)
        put("download.mikrotik.com", ::bajadaWinbox)
        // El RustDesk de Windows que baja la ayuda remota: un texto que no es RustDesk (su huella no es la que pide la app).
        put("github.com") { ex ->
            if (ex.requestURI.path != "/rustdesk/rustdesk/releases/download/1.5.3/rustdesk-1.5.3-x86_64.exe") enviar(ex, 404, "no".toByteArray(), "text/plain")
            else enviar(ex, 200, "RustDesk 1.5.3 de la nube suplente de PinZona: no es RustDesk.\n".repeat(2000).toByteArray(), "application/octet-stream")
        }
        // Las fuentes de las tasas de Bs, con los números de "tasas" en datos.json.
        put("www.bcv.org.ve", ::paginaBcv); put("bcv.org.ve", ::paginaBcv)
        put("ve.dolarapi.com") { ex ->
            val f = ex.requestURI.path.removePrefix("/v1/dolares/")
            val v = tasas().optDouble(f).takeIf { !it.isNaN() } ?: return@put enviar(ex, 404, "no".toByteArray(), "text/plain")
            archivoFijo(ex, "/v1/dolares/$f", JSONObject().put("fuente", f).put("nombre", f.replaceFirstChar { it.uppercase() })
                .put("compra", JSONObject.NULL).put("venta", JSONObject.NULL).put("promedio", v).put("fechaActualizacion", LocalDateTime.now().toString()).toString())
        }
        put("p2p.binance.com") { ex ->
            val q = JSONObject(ex.requestBody.readBytes().decodeToString())
            // The request's tradeType and page are never read, so buy and sell searches, and every
            // page, get the same first prices. Binance's P2P search returns different ads for each
            // side and each page.
            val precios = tasas().getJSONArray("binance").let { a -> List(a.length()) { a.getDouble(it) } }.take(q.optInt("rows", 10))
            archivoFijo(ex, "/bapi/c2c/v2/friendly/c2c/adv/search", JSONObject().put("code", "000000").put("success", true).put("total", precios.size)
                .put("data", JSONArray(precios.map { JSONObject().put("adv", JSONObject().put("asset", q.optString("asset")).put("fiatUnit", q.optString("fiat"))
                    .put("tradeType", "SELL").put("price", "%.2f".format(Locale.US, it))) })).toString())
        }
    }

    fun arrancar(): NubeSuplente {
        val ctx = SSLContext.getInstance("TLS")
        val ks = KeyStore.getInstance("PKCS12").apply { llaves.inputStream().use { load(it, CLAVE) } }
        KeyStore.getInstance("PKCS12").apply { File(llaves.absoluteFile.parentFile, "bcv.p12").inputStream().use { load(it, CLAVE) } }
            .let { b -> ks.setKeyEntry("bcv", b.getKey("bcv", CLAVE), CLAVE, b.getCertificateChain("bcv")) }
        ctx.init(arrayOf(LlavePorNombre(KeyManagerFactory.getInstance("SunX509").apply { init(ks, CLAVE) }.keyManagers[0] as X509ExtendedKeyManager)), null, null)
        val h = Executors.newCachedThreadPool { r -> Thread(r, "nube").apply { isDaemon = true } }
        val lista = mutableListOf<HttpServer>()
        try {
            lista += HttpsServer.create(InetSocketAddress(direccion, puertoHttps), 50).apply { httpsConfigurator = HttpsConfigurator(ctx) }
            puertoHttp?.let { lista += HttpServer.create(InetSocketAddress(direccion, it), 50) }
        } catch (e: Exception) { lista.forEach { it.stop(0) }; h.shutdown(); throw e }
        for (s in lista) { s.executor = h; s.createContext("/", ::atender); s.start() }
        servidores = lista; hilos = h
        anotar("escuchando en ${direccion.hostAddress} (https $puertoHttps, http ${puertoHttp ?: "-"}); datos en $archivo")
        return this
    }

    fun parar() { servidores.forEach { it.stop(0) }; hilos?.shutdownNow(); servidores = emptyList() }

    /** Escribe el archivo de hosts que manda cada nombre atendido a [direccion]. */
    fun escribirHosts(f: File) {
        f.absoluteFile.parentFile.mkdirs()
        f.writeText("# Nube suplente de PinZona (stubs/nube): nombres que atiende\n" +
            sitios.keys.joinToString("\n") { "${direccion.hostAddress} $it" } + "\n")
    }

    private fun atender(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        try {
            sitios[host]?.invoke(ex) ?: enviar(ex, 404, "no".toByteArray(), "text/plain")
        } catch (e: Exception) {
            anotar("falla con $host${ex.requestURI}: $e")
            runCatching { enviar(ex, 500, JSONObject().put("ok", false).put("error", "Falla de la nube").toString().toByteArray()) }
        } finally { ex.close() }
    }

    private fun enviar(ex: HttpExchange, codigo: Int, cuerpo: ByteArray, tipo: String = "application/json; charset=utf-8") {
        ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        if (cuerpo.isNotEmpty()) ex.responseBody.use { it.write(cuerpo) }
    }

    private fun archivoFijo(ex: HttpExchange, ruta: String, texto: String) =
        if (ex.requestURI.path == ruta) enviar(ex, 200, texto.toByteArray()) else enviar(ex, 404, "no".toByteArray(), "text/plain")

    /** nube.example/portal/?f=<archivo>&n=&fr=&ay=&c1=&fo=&ac=&p=&h=: ese archivo del portal con los datos del
     *  cliente, hecho con la plantilla de la app (PlantillaPortal), como lo baja el router con /tool/fetch. */
    private fun portal(ex: HttpExchange) {
        val q = consulta(ex.requestURI.rawQuery)
        val b = PortalConfig()
        val cfg = PortalConfig(negocio = q["n"] ?: b.negocio, frase = q["fr"] ?: b.frase, ayuda = q["ay"] ?: b.ayuda,
            colorPrincipal = q["c1"] ?: b.colorPrincipal, colorFondo = q["fo"] ?: b.colorFondo, colorAcento = q["ac"] ?: b.colorAcento,
            pruebaGratis = q["p"] != "0", hechoConPinZona = q["h"] != "0")
        val texto = PlantillaPortal.archivos(cfg)[q["f"]] ?: return enviar(ex, 404, "no".toByteArray(), "text/plain")
        enviar(ex, 200, texto.toByteArray(), "text/html; charset=utf-8")
    }

    /** updates.example: /version-desktop.json es "version" de datos.json; los instaladores que nombra (un texto que no es
     *  PinZona), con su largo para que la app cuente el avance. */
    private fun actualizacion(ex: HttpExchange) {
        val v = d.getJSONObject("version")
        if (ex.requestURI.path == "/version-desktop.json") return enviar(ex, 200, v.toString().toByteArray())
        val url = "https://updates.example" + ex.requestURI.path
        if (listOf("windows", "mac", "mac_intel").none { v.optString(it) == url }) return enviar(ex, 404, "no".toByteArray(), "text/plain")
        enviar(ex, 200, "Instalador de PinZona ${v.optString("version")} de la nube suplente: no es PinZona.\n".repeat(2000).toByteArray(), "application/octet-stream")
    }

    /** La página del BCV: el dólar en su recuadro id="dolar" y la "Fecha Valor" de hoy, como la publica el banco. */
    private fun paginaBcv(ex: HttpExchange) {
        val hoy = java.time.LocalDate.now()
        val fecha = hoy.format(DateTimeFormatter.ofPattern("EEEE, dd MMMM  yyyy", Locale("es", "VE"))).split(' ').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        val dolar = "%.8f".format(Locale("es", "VE"), tasas().getDouble("bcv"))
        if (ex.requestURI.path != "/") return enviar(ex, 404, "no".toByteArray(), "text/plain")
        enviar(ex, 200, """<html><body><div id="dolar" class="col-sm-12 col-xs-12 "><div class="field-content"><div class="row recuadrotsmc"><div class="col-sm-6 col-xs-6"><span> USD</span></div>
            <div class="col-sm-6 col-xs-6 centrado"><strong> $dolar </strong> </div></div></div></div>
            <div class="pull-right dinpro center"> Fecha Valor: <span class="date-display-single" property="dc:date" datatype="xsd:dateTime" content="${hoy}T00:00:00-04:00">$fecha</span></div></body></html>""".toByteArray(), "text/html; charset=utf-8")
    }

    private fun tasas() = d.optJSONObject("tasas") ?: JSONObject(INICIAL).getJSONObject("tasas").also { d.put("tasas", it) }

    /** speed.cloudflare.com/__down?bytes=N: N bytes en cero (hasta 100 MB). */
    private fun velocidad(ex: HttpExchange) {
        val n = consulta(ex.requestURI.rawQuery)["bytes"]?.toLongOrNull()?.coerceIn(0, 100_000_000) ?: 0
        ex.sendResponseHeaders(200, if (n == 0L) -1 else n)
        val b = ByteArray(65536)
        ex.responseBody.use { o -> var falta = n; while (falta > 0) { val k = minOf(falta, 65536L).toInt(); o.write(b, 0, k); falta -= k } }
    }

    /** mikrotik.com/download/winbox/: enlaza los paquetes de la Winbox de datos.json ("winbox"). */
    private fun paginaWinbox(ex: HttpExchange) = archivoFijo(ex, "/download/winbox/", PAQUETES_WINBOX.joinToString("\n") {
        "<a href=\"https://download.mikrotik.com/routeros/winbox/${d.getString("winbox")}/$it\">$it</a>"
    })

    /**
     * download.mikrotik.com/routeros/winbox/<v>/<paquete>[.sha256]: el paquete (un WinBox.exe de texto, que no es
     * Winbox ni lleva la firma de MikroTik, comprimido en los .zip) y su huella.
     */
    private fun bajadaWinbox(ex: HttpExchange) {
        val (v, nombre) = ex.requestURI.path.removePrefix("/routeros/winbox/").split('/').let { it.first() to it.last() }
        val paquete = nombre.removeSuffix(".sha256")
        if (v != d.getString("winbox") || paquete !in PAQUETES_WINBOX) return enviar(ex, 404, "no".toByteArray(), "text/plain")
        var datos = "WinBox $v de la nube suplente de PinZona: no es Winbox.\n".toByteArray()
        if (paquete.endsWith(".zip")) datos = java.io.ByteArrayOutputStream().also { b ->
            java.util.zip.ZipOutputStream(b).use { z -> z.putNextEntry(java.util.zip.ZipEntry("WinBox.exe").apply { time = 0 }); z.write(datos) }
        }.toByteArray()
        if (nombre == paquete) enviar(ex, 200, datos, "application/octet-stream")
        else enviar(ex, 200, "${MessageDigest.getInstance("SHA-256").digest(datos).joinToString("") { "%02x".format(it) }}  $paquete\n".toByteArray(), "text/plain")
    }

    /** Solo para pruebas, desde el mismo proceso: el nivel del plan que contestan las cuentas (p. ej. "pro"). */
    fun ponerPlan(nivel: String) = synchronized(d) { d.getJSONObject("plan").put("nivel", nivel).put("plan", nivel).put("plan_id", nivel)
        .put("max_vendedores", when (nivel) { "basica" -> 0; "pro" -> 2; else -> -1 }); guardar() }

    /** Solo para pruebas, desde el mismo proceso: el WhatsApp de soporte que da la configuración. */
    fun ponerWhatsapp(tel: String) = synchronized(d) { d.getJSONObject("config").put("whatsapp", tel); guardar() }

    /** Solo para pruebas, desde el mismo proceso: la versión de la app que publica updates.example, con sus instaladores. */
    fun ponerVersion(version: String, codigo: Int, minima: Int = 0) = synchronized(d) {
        d.put("version", JSONObject().put("version", version).put("versionCode", codigo).put("minima", minima)
            .put("notas", "• Versión $version de la nube suplente").put("novedades", JSONArray().put("Versión $version de la nube suplente"))
            .put("windows", "https://updates.example/PinZona-$version.exe").put("mac", "https://updates.example/PinZona-$version.dmg")
            .put("mac_intel", "https://updates.example/PinZona-$version-intel.dmg")); guardar()
    }

    private fun consulta(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    // ── la API: ?a=<accion> ───────────────────────────────────────────────────────────────────────
    private fun api(ex: HttpExchange) {
        val q = consulta(ex.requestURI.rawQuery)
        val accion = q["a"].orEmpty()
        val cuerpo = ex.requestBody.readBytes()
        val token = ex.requestHeaders.getFirst("X-PZ-Token")
            ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        var codigo = 200
        val r: Any = try {
            synchronized(d) { accion(accion, q, cuerpo, token, ex).also { guardar() } }
        } catch (e: Rechazo) {
            codigo = e.codigo; JSONObject().put("ok", false).put("error", e.message)
        }
        anotar("$accion -> $codigo")
        if (r is ByteArray) enviar(ex, codigo, r, "application/octet-stream")
        else enviar(ex, codigo, (r as JSONObject).apply { if (codigo < 400) put("ok", true) }.toString().toByteArray())
    }

    private fun accion(a: String, q: Map<String, String>, cuerpo: ByteArray, token: String?, ex: HttpExchange): Any {
        val p = if (a == "soporte_enviar") JSONObject() else runCatching { JSONObject(String(cuerpo, Charsets.UTF_8)) }.getOrElse { JSONObject() }
        val c: JSONObject by lazy { cuentaDe(token) ?: throw Rechazo("Tu sesión terminó. Entra otra vez.", 401) }
        val yo by lazy { c.getInt("id") }
        return when (a) {
            // Cuenta y sesión
            "registro" -> {
                val correo = p.optString("correo").trim().lowercase()
                if (p.optString("nombre").isBlank() || '@' !in correo) throw Rechazo("Escribe tu nombre y un correo válido.")
                claveValida(p.optString("clave"))
                var cu = porCorreo(correo)
                if (cu?.optBoolean("verificada") == true) throw Rechazo("Ese correo ya tiene cuenta. Entra con tu clave.")
                if (cu == null) { cu = JSONObject().put("id", nuevoId("cuentas")).put("creada", ahora()); lista("cuentas").put(cu) }
                for (k in listOf("nombre", "negocio", "telefono")) cu.put(k, p.optString(k).trim())
                cu.put("correo", correo).put("clave", hashClave(p.optString("clave"))).put("verificada", false)
                mandarCodigo(cu, "registro")
                JSONObject().put("verificar", true)
            }
            "entrar" -> {
                val cu = porCorreo(p.optString("correo"))
                if (cu == null || !claveBien(p.optString("clave"), cu.getString("clave"))) throw Rechazo("Correo o clave incorrectos.")
                if (!cu.optBoolean("verificada")) { mandarCodigo(cu, "registro"); JSONObject().put("verificar", true) }
                else sesionNueva(cu, p)
            }
            "entrar_social" -> throw Rechazo("Entrar con Google no está disponible. Entra con tu correo y clave.")
            "verificar" -> {
                val cu = porCorreo(p.optString("correo")) ?: throw Rechazo("No hay cuenta con ese correo.")
                usarCodigo(cu, p.optString("codigo"), "registro")
                cu.put("verificada", true); sesionNueva(cu, p)
            }
            "reenviar" -> {
                val cu = porCorreo(p.optString("correo")) ?: throw Rechazo("No hay cuenta con ese correo.")
                val para = if (p.optString("para") == "clave") "clave" else "registro"
                if (para == "registro" && cu.optBoolean("verificada")) throw Rechazo("Esa cuenta ya está verificada. Entra con tu clave.")
                mandarCodigo(cu, para)
                JSONObject().put("mensaje", "Te mandamos un código nuevo a ${cu.getString("correo")}.")
            }
            "cambiar_clave_codigo" -> {
                val cu = porCorreo(p.optString("correo")) ?: throw Rechazo("No hay cuenta con ese correo.")
                claveValida(p.optString("clave"))
                usarCodigo(cu, p.optString("codigo"), "clave")
                cu.put("clave", hashClave(p.optString("clave"))).put("verificada", true)
                val ses = d.getJSONObject("sesiones")
                ses.keySet().toList().filter { ses.getJSONObject(it).getInt("cuenta") == cu.getInt("id") }.forEach { ses.remove(it) }
                sesionNueva(cu, p)
            }
            "salir" -> { token?.let { d.getJSONObject("sesiones").remove(sha(it)) }; JSONObject() }
            "yo" -> JSONObject().put("cuenta", cuentaJson(c)).put("config", d.getJSONObject("config"))
            "config" -> JSONObject(d.getJSONObject("config").toString())
            "cuenta_telefono" -> { c.put("telefono", p.optString("telefono").trim()); JSONObject() }
            "borrar_cuenta" -> {
                if (!claveBien(p.optString("clave"), c.getString("clave"))) throw Rechazo("La clave no es correcta.")
                quitar("cuentas") { it.getInt("id") == yo }
                for (n in listOf("routers", "vendedores", "mensajes", "alertas", "pcs", "pagos")) quitar(n) { it.optInt("cuenta") == yo }
                quitar("traspasos") { it.getInt("de") == yo || it.getInt("a") == yo }
                val ses = d.getJSONObject("sesiones")
                ses.keySet().toList().filter { ses.getJSONObject(it).getInt("cuenta") == yo }.forEach { ses.remove(it) }
                JSONObject().put("mensaje", "Tu cuenta y sus datos se borraron.")
            }
            "push_registrar" -> { c.put("push", p.optString("token")); JSONObject() }
            // Licencias: siempre se niegan. Cobros y tienda: sin pagar.
            "canjear" -> throw Rechazo("Ese código de licencia no es válido.")
            "master_usar" -> throw Rechazo("Compra PinZona Master para seguir usando esta función.")
            "master_pc" -> {
                val pc = objetos("pcs").firstOrNull { it.getInt("cuenta") == yo && it.optString("pc") == p.optString("pc") }
                    ?: JSONObject().put("cuenta", yo).put("pc", p.optString("pc")).also { lista("pcs").put(it) }
                pc.put("nombre", p.optString("nombre")).put("visto", ahora())
                JSONObject().put("master", JSONObject(d.getJSONObject("master").toString()))
                    .put("pcs", JSONArray(objetos("pcs").filter { it.getInt("cuenta") == yo }.map { JSONObject(it.toMap()).apply { remove("cuenta") } }))
                    .put("mensaje", "Esta computadora no tiene PinZona Master.")
            }
            "master_pc_quitar" -> { quitar("pcs") { it.getInt("cuenta") == yo && it.optString("pc") == p.optString("pc") }; JSONObject() }
            "play_comprar" -> JSONObject().put("activa", false).put("cuenta", cuentaJson(c))
                .put("mensaje", "Google Play no confirmó la compra. Tu plan sigue en Básica.")
            "prueba_activar" -> throw Rechazo("La prueba gratis no está disponible para esta cuenta.")
            "fichas_permiso" -> {
                val tope = d.getJSONObject("plan").optInt("fichas_mes", -1)
                val usadas = fichasUsadas(c) + p.optInt("cantidad")
                if (tope >= 0 && usadas > tope) throw Rechazo("Llegaste al tope de $tope fichas del mes de tu plan.")
                c.put("fichas", JSONObject().put("mes", mes()).put("usadas", usadas))
                JSONObject().put("quedan", if (tope < 0) -1 else tope - usadas)
            }
            "pago_cotizar" -> {
                val cf = d.getJSONObject("config")
                val plan = objetos("config", "planes").firstOrNull { it.optString("id") == p.optString("plan") }
                    ?: throw Rechazo("Ese plan no existe.")
                val usd = plan.optDouble(if (p.optString("periodo") == "anio") "precio_anio" else "precio_mes")
                val binance = "binance" in p.optString("metodo")
                JSONObject().put("monto_usd", usd).put("tasa", cf.getDouble("tasa"))
                    .put("monto_bs", Math.round(usd * cf.getDouble("tasa") * 100) / 100.0).put("segundos", 900)
                    .put("auto", cf.optBoolean("cobro_auto")).put("digitos", cf.optInt("cobro_digitos", 6))
                    .put("monto_usdt", if (binance) usd else 0.0).put("binance", binance)
            }
            "pago_reportar" -> {
                val pago = JSONObject().put("id", nuevoId("pagos")).put("cuenta", yo).put("estado", "pendiente").put("creado", ahora())
                for (k in p.keySet()) if (k != "captura") pago.put(k, p.get(k))
                pago.put("con_captura", p.optString("captura").isNotEmpty())
                lista("pagos").put(pago)
                anotar("PAGO ${pago.getInt("id")} de la cuenta $yo: ${p.optString("plan")} ${p.optString("periodo")} por ${p.optString("metodo")}, queda pendiente")
                JSONObject().put("aprobado", false).put("esperando", false).put("pago_id", pago.getInt("id"))
                    .put("mensaje", "Recibimos tu reporte de pago. Queda pendiente de revisión.")
            }
            "pago_estado" -> {
                val pago = objetos("pagos").firstOrNull { it.getInt("cuenta") == yo && it.getInt("id") == p.optInt("id") }
                    ?: throw Rechazo("No encontramos ese pago.")
                JSONObject().put("estado", pago.getString("estado")).put("mensaje", "Tu pago sigue pendiente de revisión.")
            }
            "admin_cobro_recibido", "admin_cobro_latido", "admin_binance_pendientes", "admin_binance_ajustes",
            "admin_binance_clasificar", "admin_cobro_prueba" -> { c; throw Rechazo("Solo para el administrador de PinZona.", 403) }
            // Routers
            "routers" -> JSONArray(objetos("routers").filter { it.getInt("cuenta") == yo }.map { r ->
                JSONObject(r.toMap()).apply { remove("cuenta"); remove("aviso"); remove("zona"); remove("soporte") }
                    .put("vendedor_id", JSONObject.NULL).put("vendedor", "")
            }).let { JSONObject().put("routers", it) }
            "router_guardar" -> {
                val mios = objetos("routers").filter { it.getInt("cuenta") == yo }
                var r = mios.firstOrNull { p.optString("serial").isNotBlank() && it.optString("serial") == p.optString("serial") }
                    ?: mios.firstOrNull { p.optString("serial").isBlank() && it.optString("host") == p.optString("host") }
                if (r == null) {
                    val tope = d.getJSONObject("plan").optInt("max_routers", 1)
                    if (tope >= 0 && mios.size >= tope) throw Rechazo("Tu plan guarda $tope router(s) en la nube. Pásate a Pro para guardar más.")
                    r = JSONObject().put("id", nuevoId("routers")).put("cuenta", yo).put("puerto", 8728).put("tunel", "")
                    lista("routers").put(r)
                }
                for (k in listOf("nombre", "host", "modelo", "version", "serial", "identidad", "puerto", "tunel", "zona", "cred"))
                    if (p.has(k)) r.put(k, p.get(k))
                JSONObject()
            }
            "router_borrar" -> { quitar("routers") { it.getInt("cuenta") == yo && it.getInt("id") == p.optInt("id") }; JSONObject() }
            "aviso_router_token" -> {
                val r = objetos("routers").firstOrNull { it.getInt("cuenta") == yo && it.optString("serial") == p.optString("serial") }
                    ?: objetos("routers").firstOrNull { it.getInt("cuenta") == yo && it.optString("host") == p.optString("host") }
                    ?: throw Rechazo("Ese router no está guardado en tu cuenta.")
                if (r.optString("aviso").length != 32) r.put("aviso", hex(16))
                JSONObject().put("token", r.getString("aviso"))
            }
            "soporte_usuario" -> {
                // Cada router guardado en la cuenta tiene su usuario de soporte: se hace la primera vez que se pide.
                val s = objetos("routers").firstOrNull { it.getInt("cuenta") == yo && it.optString("serial") == p.optString("serial") }?.let { r ->
                    r.optJSONObject("soporte") ?: JSONObject().put("usuario", "pz-soporte").put("grupo", "pz-soporte")
                        .put("politica", "read,write,test,api,!policy").put("direccion", "").put("clave", hex(8)).also { r.put("soporte", it) }
                }
                if (s == null) JSONObject().put("hay", false) else JSONObject(s.toString()).put("hay", true)
            }
            // Vendedores
            "vendedores" -> JSONObject().put("max", d.getJSONObject("plan").optInt("max_vendedores", -1))
                .put("vendedores", JSONArray(objetos("vendedores").filter { it.getInt("cuenta") == yo }.map { v ->
                    JSONObject(v.toMap()).apply { remove("cuenta"); remove("clave") }.put("hechos", 0)
                }))
            "vendedor_guardar" -> {
                val mios = objetos("vendedores").filter { it.getInt("cuenta") == yo }
                if (p.optString("usuario").isBlank()) throw Rechazo("Escribe el usuario del vendedor.")
                if (mios.any { it.optString("usuario") == p.optString("usuario") && (!p.has("id") || it.getInt("id") != p.getInt("id")) })
                    throw Rechazo("Ya hay un vendedor con ese usuario.")
                val v = if (p.has("id")) mios.firstOrNull { it.getInt("id") == p.getInt("id") } ?: throw Rechazo("Ese vendedor ya no está.")
                else {
                    val tope = d.getJSONObject("plan").optInt("max_vendedores", -1)
                    if (tope >= 0 && mios.size >= tope) throw Rechazo(if (tope == 0) "Los vendedores son del plan Pro." else "Tu plan permite $tope vendedores.")
                    if (p.optString("clave").isEmpty()) throw Rechazo("Escribe la clave del vendedor.")
                    JSONObject().put("id", nuevoId("vendedores")).put("cuenta", yo).put("ultimo_acceso", JSONObject.NULL).also { lista("vendedores").put(it) }
                }
                for (k in listOf("nombre", "usuario", "activo", "routers", "permisos")) if (p.has(k)) v.put(k, p.get(k))
                if (p.optString("clave").isNotEmpty()) v.put("clave", hashClave(p.getString("clave")))
                JSONObject()
            }
            "vendedores_cerrar" -> {
                val mios = objetos("vendedores").filter { it.getInt("cuenta") == yo }
                if (p.optBoolean("suspender")) mios.forEach { it.put("activo", false) }
                JSONObject().put("cerradas", 0)   // los vendedores no entran a esta nube: no hay sesiones que cerrar
            }
            "vendedor_borrar" -> { quitar("vendedores") { it.getInt("cuenta") == yo && it.getInt("id") == p.optInt("id") }; JSONObject() }
            // Soporte
            "soporte_mensajes" -> {
                val l = objetos("mensajes").filter { it.getInt("cuenta") == yo && it.getInt("id") > p.optInt("desde") }
                val r = JSONArray(l.map { m -> JSONObject(m.toMap()).apply { remove("cuenta"); remove("archivo") }.put("hay_archivo", m.has("archivo")) })
                l.filter { it.optString("de") == "soporte" }.forEach { it.put("leido", true) }
                JSONObject().put("mensajes", r).put("whatsapp", d.getJSONObject("config").optString("whatsapp"))
            }
            "soporte_pendientes" -> {
                val l = objetos("mensajes").filter { it.getInt("cuenta") == yo }
                JSONObject().put("sin_leer", l.count { it.optString("de") == "soporte" && !it.optBoolean("leido") })
                    .put("ultimo", l.maxOfOrNull { it.getInt("id") } ?: 0)
            }
            "soporte_enviar" -> {
                val partes = multipart(ex, cuerpo)
                val texto = partes["texto"]?.let { String(it.datos, Charsets.UTF_8) }.orEmpty()
                val m = JSONObject().put("id", nuevoId("mensajes")).put("cuenta", yo).put("de", "usuario").put("texto", texto)
                    .put("creado", ahora()).put("leido", false)
                partes["archivo"]?.let { f ->
                    adjuntos.mkdirs(); File(adjuntos, "${m.getInt("id")}").writeBytes(f.datos)
                    m.put("archivo", "${m.getInt("id")}").put("nombre", f.archivo).put("peso", f.datos.size)
                        .put("tipo", f.tipo.orEmpty().substringBefore('/').ifEmpty { "archivo" })
                }
                lista("mensajes").put(m)
                anotar("SOPORTE de la cuenta $yo: $texto" + (if (partes.containsKey("llamada")) " (pide llamada)" else ""))
                JSONObject().put("id", m.getInt("id"))
            }
            "soporte_archivo" -> {
                val m = objetos("mensajes").firstOrNull { it.getInt("cuenta") == yo && it.getInt("id") == q["id"]?.toIntOrNull() && it.has("archivo") }
                    ?: throw Rechazo("No hay archivo.", 404)
                File(adjuntos, m.getString("archivo")).readBytes()
            }
            // Traspasos de routers entre cuentas
            "router_pasar_ver" -> {
                val a = porDestino(p.optString("destino"))
                if (a?.getInt("id") == yo) throw Rechazo("Esa es tu propia cuenta.")
                JSONObject().put("ver", JSONObject().put("a", JSONObject().put("nombre", a?.optString("nombre").orEmpty())
                    .put("negocio", a?.optString("negocio").orEmpty()).put("tiene_cuenta", a != null)))
            }
            "router_pasar_pedir" -> {
                val a = porDestino(p.optString("destino")) ?: throw Rechazo("Esa persona no tiene cuenta en PinZona.")
                if (a.getInt("id") == yo) throw Rechazo("Esa es tu propia cuenta.")
                val r = p.optJSONObject("router") ?: objetos("routers").firstOrNull { it.getInt("cuenta") == yo && it.optString("serial") == p.optString("serial") }
                    ?.let { JSONObject(it.toMap()).apply { remove("id"); remove("cuenta"); remove("aviso") } }
                    ?: throw Rechazo("Ese router no está guardado en tu cuenta.")
                lista("traspasos").put(JSONObject().put("id", nuevoId("traspasos")).put("de", yo).put("a", a.getInt("id"))
                    .put("router", r).put("copia", p.optInt("copia")).put("datos", p.optJSONArray("datos") ?: JSONArray()).put("creado", ahora()))
                anotar("AVISO a la cuenta ${a.getInt("id")}: ${c.optString("nombre")} te quiere pasar el router ${r.optString("nombre")}")
                JSONObject().put("mensaje", "Listo. ${a.optString("nombre")} tiene que aceptar el router.")
            }
            "router_traspasos" -> {
                val l = objetos("traspasos")
                JSONObject().put("recibidos", JSONArray(l.filter { it.getInt("a") == yo }.map { t ->
                    val de = objetos("cuentas").firstOrNull { it.getInt("id") == t.getInt("de") }
                    JSONObject().put("id", t.getInt("id")).put("router", nombreRouter(t)).put("copia", t.optInt("copia"))
                        .put("de_nombre", de?.optString("nombre").orEmpty()).put("de_negocio", de?.optString("negocio").orEmpty())
                })).put("enviados", JSONArray(l.filter { it.getInt("de") == yo }.map { t ->
                    val a = objetos("cuentas").firstOrNull { it.getInt("id") == t.getInt("a") }
                    JSONObject().put("id", t.getInt("id")).put("router", nombreRouter(t))
                        .put("a_nombre", a?.optString("nombre").orEmpty()).put("a_correo", a?.optString("correo").orEmpty())
                }))
            }
            "router_traspaso_responder" -> {
                val t = objetos("traspasos").firstOrNull { it.getInt("a") == yo && it.getInt("id") == p.optInt("id") }
                    ?: throw Rechazo("Ese traspaso ya no está.")
                quitar("traspasos") { it.getInt("id") == t.getInt("id") }
                val r = t.getJSONObject("router"); val serial = r.optString("serial")
                if (p.optInt("aceptar") != 1) return JSONObject().put("mensaje", "Rechazaste el router.")
                quitar("routers") { it.getInt("cuenta") == yo && serial.isNotBlank() && it.optString("serial") == serial }
                lista("routers").put(JSONObject(r.toString()).put("id", nuevoId("routers")).put("cuenta", yo))
                if (t.optInt("copia") != 1) quitar("routers") { it.getInt("cuenta") == t.getInt("de") && it.optString("serial") == serial }
                JSONObject().put("mensaje", "Listo: el router ya está en tu cuenta.").put("tarjeta", t.getJSONArray("datos")).put("router", serial)
            }
            "router_traspaso_cancelar" -> {
                if (objetos("traspasos").none { it.getInt("de") == yo && it.getInt("id") == p.optInt("id") }) throw Rechazo("Ese traspaso ya no está.")
                quitar("traspasos") { it.getInt("id") == p.optInt("id") }
                JSONObject().put("mensaje", "Cancelaste el traspaso.")
            }
            // Avisos: los manda el router (GET con t=<token de aviso>) y la app los lee
            "router_alerta", "ficha_activada" -> {
                val r = objetos("routers").firstOrNull { q["t"] != null && it.optString("aviso") == q["t"] } ?: throw Rechazo("Token desconocido.", 404)
                val cu = r.getInt("cuenta")
                if (a == "ficha_activada") anotar("PUSH a la cuenta $cu: fichas activadas en ${r.optString("nombre")}: ${q["u"].orEmpty().trim(',')}")
                else {
                    lista("alertas").put(JSONObject().put("cuenta", cu).put("router", r.optString("nombre")).put("tipo", q["e"].orEmpty())
                        .put("detalle", q["d"].orEmpty()).put("creado", ahora()).put("enviada", 1))
                    anotar("PUSH a la cuenta $cu: ${q["e"]} en ${r.optString("nombre")} ${q["d"].orEmpty()}")
                }
                JSONObject()
            }
            "router_alertas" -> JSONObject().put("alertas", JSONArray(objetos("alertas").filter { it.getInt("cuenta") == yo }
                .takeLast(50).reversed().map { JSONObject(it.toMap()).apply { remove("cuenta") } }))
            "wa_avisos" -> {
                val w = c.optJSONObject("wa") ?: JSONObject().put("tel", "").put("activo", false)
                if (p.has("tel")) w.put("tel", p.optString("tel")).put("activo", p.optBoolean("activo"))
                c.put("wa", w); JSONObject(w.toString()).put("servicio", true)
            }
            // Sin WhatsApp de verdad: el mensaje "enviado" queda en su registro.
            "wa_avisos_prueba" -> { val w = c.optJSONObject("wa"); if (w?.optBoolean("activo") != true) throw Rechazo("Prende los avisos por WhatsApp primero.")
                anotar("WHATSAPP a +${w.optString("tel")} (cuenta $yo): aviso de prueba de PinZona")
                JSONObject().put("mensaje", "Te mandamos un WhatsApp de prueba a +${w.optString("tel")}.") }
            // Reportes de fallas
            "reportar_error" -> {
                val rep = JSONObject(p.toMap()).apply { remove("captura") }.put("cuenta", cuentaDe(token)?.getInt("id") ?: JSONObject.NULL).put("creado", ahora())
                lista("reportes").put(rep)
                anotar("REPORTE (${p.optString("tipo")}): ${p.optString("titulo")} ${p.optString("mensaje")}")
                JSONObject()
            }
            else -> throw Rechazo("Acción desconocida: $a", 404)
        }
    }

    // ── ayudas del estado ─────────────────────────────────────────────────────────────────────────
    private fun lista(n: String): JSONArray = d.optJSONArray(n) ?: JSONArray().also { d.put(n, it) }
    private fun objetos(vararg ruta: String): List<JSONObject> {
        val a = if (ruta.size == 1) lista(ruta[0]) else d.getJSONObject(ruta[0]).getJSONArray(ruta[1])
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
    private fun quitar(n: String, si: (JSONObject) -> Boolean) {
        val a = lista(n); for (i in a.length() - 1 downTo 0) if (si(a.getJSONObject(i))) a.remove(i)
    }
    private fun nuevoId(n: String): Int {
        val s = d.optJSONObject("sig") ?: JSONObject().also { d.put("sig", it) }
        return (s.optInt(n, 0) + 1).also { s.put(n, it) }
    }
    private fun porCorreo(correo: String) = objetos("cuentas").firstOrNull { it.optString("correo") == correo.trim().lowercase() }
    private fun porDestino(x: String): JSONObject? {
        val dig = x.filter { it.isDigit() }
        return porCorreo(x) ?: objetos("cuentas").firstOrNull { dig.length >= 7 && it.optString("telefono").filter { c -> c.isDigit() }.endsWith(dig) }
    }
    private fun nombreRouter(t: JSONObject) = t.getJSONObject("router").let { it.optString("nombre").ifBlank { it.optString("serial") } }
    private fun cuentaDe(token: String?): JSONObject? {
        val s = token?.takeIf { it.isNotEmpty() }?.let { d.getJSONObject("sesiones").optJSONObject(sha(it)) } ?: return null
        return objetos("cuentas").firstOrNull { it.getInt("id") == s.getInt("cuenta") }
    }
    private fun sesionNueva(cu: JSONObject, p: JSONObject): JSONObject {
        val t = hex(32)
        d.getJSONObject("sesiones").put(sha(t), JSONObject().put("cuenta", cu.getInt("id")).put("dispositivo", p.optString("dispositivo")).put("creada", ahora()))
        return JSONObject().put("token", t).put("cuenta", cuentaJson(cu))
    }
    private fun cuentaJson(cu: JSONObject) = JSONObject().put("id", cu.getInt("id")).put("es_admin", false)
        .put("nombre", cu.optString("nombre")).put("negocio", cu.optString("negocio"))
        .put("telefono", cu.optString("telefono")).put("correo", cu.optString("correo"))
        .put("estado", JSONObject(d.getJSONObject("plan").toString()).put("fichas_usadas", fichasUsadas(cu)))
    private fun fichasUsadas(cu: JSONObject) = cu.optJSONObject("fichas")?.takeIf { it.optString("mes") == mes() }?.optInt("usadas") ?: 0
    private fun mes() = LocalDateTime.now().toString().take(7)
    private fun ahora() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun mandarCodigo(cu: JSONObject, para: String) {
        val k = (100000 + azar.nextInt(900000)).toString()
        cu.put("codigo", JSONObject().put("valor", k).put("para", para).put("vence", System.currentTimeMillis() + 30 * 60_000))
        anotar("CORREO a ${cu.getString("correo")}: tu código de PinZona es $k")
    }
    private fun usarCodigo(cu: JSONObject, k: String, para: String) {
        val g = cu.optJSONObject("codigo")
        if (g == null || g.optString("para") != para || g.optString("valor") != k.trim() || g.optLong("vence") < System.currentTimeMillis())
            throw Rechazo("El código no es válido o ya venció.")
        cu.remove("codigo")
    }
    private fun claveValida(clave: String) { if (clave.length < 6) throw Rechazo("La clave debe tener al menos 6 caracteres.") }
    private fun hashClave(clave: String, sal: String = hex(16)): String {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val h = f.generateSecret(PBEKeySpec(clave.toCharArray(), sal.toByteArray(), 60000, 256)).encoded
        return "pbkdf2:$sal:" + h.joinToString("") { "%02x".format(it) }
    }
    private fun claveBien(clave: String, guardada: String) = hashClave(clave, guardada.split(':').getOrElse(1) { "" }) == guardada
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun hex(n: Int) = ByteArray(n).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun multipart(ex: HttpExchange, cuerpo: ByteArray): Map<String, Parte> {
        val limite = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (limite.isEmpty()) return emptyMap()
        return String(cuerpo, Charsets.ISO_8859_1).split("--$limite").drop(1).filter { !it.startsWith("--") }.associate { s ->
            val cab = s.substringBefore("\r\n\r\n")
            fun campo(r: String) = Regex(r, RegexOption.IGNORE_CASE).find(cab)?.groupValues?.get(1)
            campo("""\bname="([^"]*)"""").orEmpty() to Parte(campo("""filename="([^"]*)""""), campo("""Content-Type: *(\S+)"""),
                s.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun guardar() {
        archivo.absoluteFile.parentFile.mkdirs()
        val tmp = File(archivo.absoluteFile.parentFile, archivo.name + ".tmp")
        tmp.writeText(d.toString(1)); tmp.renameTo(archivo)
    }

    private fun anotar(s: String) { registro += s; salida.println("[nube] $s") }

    companion object {
        private val CLAVE = "pinzona".toCharArray()
        private val PAQUETES_WINBOX = listOf("WinBox_Windows.zip", "WinBox_Windows_arm64.zip", "WinBox.dmg")

        /**
         * Para las pruebas: arranca en una dirección libre 127.0.x.y (el 443 de 127.0.0.1 puede estar
         * tomado por otra corrida) y escribe el archivo de hosts de `-Djdk.net.hosts.file` (pom: target/nube-hosts).
         */
        fun paraPruebas(dir: File): NubeSuplente {
            val hosts = File(System.getProperty("jdk.net.hosts.file") ?: error("Falta -Djdk.net.hosts.file"))
            repeat(40) {
                val ip = InetAddress.getByAddress(byteArrayOf(127, 0, (1..254).random().toByte(), (1..254).random().toByte()))
                val n = NubeSuplente(File(dir, "datos.json"), ip)
                if (runCatching { n.arrancar() }.isSuccess) return n.also { it.escribirHosts(hosts) }
            }
            error("No hay dirección libre en 127.0.x.y para la nube suplente")
        }

        private val INICIAL = """{"sig":{},"cuentas":[],"sesiones":{},"routers":[],"vendedores":[],"mensajes":[],"traspasos":[],
 "alertas":[],"pcs":[],"pagos":[],"reportes":[],
 "plan":{"nivel":"basica","motivo":"","pro_hasta":null,"dias_restantes":0,"max_routers":1,"lanzamiento":false,"plan":"basica",
  "max_telefonos":1,"max_vendedores":0,"fichas_mes":50,"prueba_disponible":false,"fundador":false,"precio_anio_pro":45,
  "plan_nombre":"Básica","aviso_plan":"","plan_id":"basica"},
 "config":{"lanzamiento":false,"precio_mes":5,"precio_anio":45,"tasa":286.45,"dias_prueba":3,"routers_pro":3,
  "metodos":[{"id":"pago_movil","nombre":"Pago móvil","moneda":"VES","datos":"","recargo":0},
   {"id":"binance","nombre":"Binance Pay","moneda":"USDT","datos":"","recargo":0}],
  "planes":[{"id":"basica","nombre":"Básica","precio":"Gratis","funciones":["1 router","50 fichas al mes"],"precio_mes":0,"precio_anio":0,"nota":""},
   {"id":"pro","nombre":"Pro","precio":"5 $ al mes","funciones":["3 routers","Fichas sin límite","Acceso remoto"],"precio_mes":5,"precio_anio":45,"nota":""},
   {"id":"negocio","nombre":"Negocio","precio":"15 $ al mes","funciones":["Vendedores sin límite"],"precio_mes":15,"precio_anio":100,"nota":""},
   {"id":"ultra","nombre":"Ultra","precio":"25 $ al mes","funciones":["Todo PinZona"],"precio_mes":25,"precio_anio":220,"nota":""}],
  "whatsapp":"","negocio_mes":15,"negocio_anio":100,"fichas_basica":50,"ultra_mes":25,"ultra_anio":220,
  "soporte":{"winbox":false,"solo_tunel":false},"cobro_auto":false,"cobro_digitos":6,"binance_auto":false},
 "master":{"activo":false,"motivo":"","hasta":null,"dias_restantes":null,"prueba_disponible":false,"max_pcs":2,"precio_mes":30,
  "precio_unico":300,"dias_prueba":7,"usos":{},"usos_max":0},
 "version":{"version":"0.1.11","versionCode":40,"minima":0,"notas":"","novedades":[],"windows":"https://updates.example/PinZona-0.1.11.exe",
  "mac":"https://updates.example/PinZona-0.1.11.dmg","mac_intel":"https://updates.example/PinZona-0.1.11-intel.dmg"},
 "tasas":{"bcv":286.4523,"oficial":286.45,"paralelo":341.8,"binance":[340.5,341.2,342.1,343.0]},
 "routeros":{"NEWESTa7.stable":"7.19.4 1752000000","NEWEST6.stable":"6.49.18 1740000000"}, "winbox":"4.0.1",
 "galeria":[{"nombre":"Limón","descripcion":"Verde limón sobre gris oscuro","diseno":{"c1":"#A4E53A","fondo":"#1B1F24",
   "acento":"#FFFFFF","fondoTipo":"color","bloques":[{"t":"LOGO"},{"t":"TITULO","ta":2},{"t":"FRASE"},{"t":"CODIGO"},{"t":"PIE"}]}},
  {"nombre":"Atardecer","descripcion":"Naranja y violeta en degradado","diseno":{"c1":"#FF8A3D","fondo":"#2B1240","acento":"#FFD166",
   "fondoTipo":"degradado","fondo2":"#7A2E4F","bloques":[{"t":"LOGO"},{"t":"TITULO"},{"t":"CODIGO"},{"t":"PRUEBA"},{"t":"MIS_FICHAS"},{"t":"PIE"}]}}]}"""
    }
}

/** Llaves por nombre (SNI): la del BCV para sus nombres, mandando solo su hoja como el banco; la de la nube para el resto. */
private class LlavePorNombre(private val k: X509ExtendedKeyManager) : X509ExtendedKeyManager() {
    override fun chooseEngineServerAlias(t: String?, i: Array<Principal>?, e: SSLEngine?): String? {
        k.chooseEngineServerAlias(t, i, e) ?: return null
        val n = ((e?.handshakeSession as? ExtendedSSLSession)?.requestedServerNames.orEmpty()).filterIsInstance<SNIHostName>()
        return if (n.any { it.asciiName.endsWith("bcv.org.ve") }) "bcv" else "nube"
    }
    override fun getCertificateChain(a: String?): Array<X509Certificate>? = k.getCertificateChain(a)?.let { if (a == "bcv") it.copyOf(1).requireNoNulls() else it }
    override fun getPrivateKey(a: String?): PrivateKey? = k.getPrivateKey(a)
    override fun getClientAliases(t: String?, i: Array<Principal>?): Array<String>? = k.getClientAliases(t, i)
    override fun chooseClientAlias(t: Array<String>?, i: Array<Principal>?, s: Socket?): String? = k.chooseClientAlias(t, i, s)
    override fun getServerAliases(t: String?, i: Array<Principal>?): Array<String>? = k.getServerAliases(t, i)
    override fun chooseServerAlias(t: String?, i: Array<Principal>?, s: Socket?): String? = k.chooseServerAlias(t, i, s)
}

/** Arranca la nube suplente en 127.0.0.1 (443 y 80), con sus datos en stubs/nube/datos.json. */
fun main() {
    val n = NubeSuplente(File("stubs/nube/datos.json")).arrancar()
    n.escribirHosts(File("stubs/nube/hosts"))
    Thread.currentThread().join()
}
