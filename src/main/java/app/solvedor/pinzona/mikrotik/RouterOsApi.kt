package app.solvedor.pinzona.mikrotik

import app.solvedor.pinzona.data.tr
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

/**
 * Cliente mínimo de la API nativa de RouterOS (protocolo binario sobre TCP).
 * Implementa login (incluido el reto MD5), consultas e inserciones bloqueantes,
 * y consultas en lote (`.tag`).
 *
 * Todas las operaciones son bloqueantes. [close] cierra el socket.
 */
class RouterOsApi private constructor(private val socket: Socket) : Closeable {

    private val entrada = BufferedInputStream(socket.getInputStream())
    private val salida = BufferedOutputStream(socket.getOutputStream())

    /** Resultado de una ejecución: filas de `!re` y atributos de la sentencia `!done`. */
    private class Respuesta(val filas: List<Map<String, String>>, val done: Map<String, String>)

    /**
     * Envía [palabras] y lee respuestas hasta el primer `!done`. Las filas `!re` se
     * coleccionan; un `!trap` se guarda y se lanza al llegar el `!done`; un `!fatal`
     * se lanza de inmediato.
     */
    @Synchronized
    private fun ejecutarCrudo(palabras: List<String>): Respuesta {
        // This method and varios both lock the instance, so words and replies from two threads
        // never interleave.
        for (p in palabras) escribirPalabra(p)
        // A zero-length word ends the sentence.
        escribirPalabra("")
        salida.flush()

        val filas = mutableListOf<Map<String, String>>()
        var error: String? = null
        while (true) {
            val oracion = leerOracion()
            // Empty sentences are skipped rather than treated as a reply type.
            if (oracion.isEmpty()) continue
            val tipo = oracion[0]
            val datos = atributos(oracion.drop(1))
            when (tipo) {
                "!re" -> filas += datos
                "!done" -> {
                    // A trap is only remembered here and thrown once the closing !done arrives, so
                    // that command's replies are fully read and the next command starts on a fresh
                    // reply.
                    if (error != null) throw RouterOsError(error)
                    return Respuesta(filas, datos)
                }
                "!trap" -> error = datos["message"] ?: "Error del router"
                "!empty" -> {}
                "!fatal" -> throw RouterOsError(oracion.drop(1).joinToString(" ").ifBlank { tr("El router cerró la conexión") })
            }
        }
    }

    /** Ejecuta [comandos] en ráfagas de [porTanda]: escribe todos los de la tanda (con `.tag`
     *  numerado desde 0 en cada tanda) y lee hasta tener un `!done` por cada tag. Devuelve
     *  resultados EN ORDEN. Cada uno: éxito → `ret` de su `!done`; fallo → mensaje de su
     *  `!trap`. Un `!fatal` aborta toda la ráfaga. Bloqueante. */
    @Synchronized
    fun varios(comandos: List<Pair<String, Map<String, String>>>, porTanda: Int = 50): List<Result<String>> {
        val out = ArrayList<Result<String>>(comandos.size)
        // porTanda must be positive, because chunked rejects 0. An empty comandos returns an empty
        // list.
        for (tanda in comandos.chunked(porTanda)) {
            for ((i, cmd) in tanda.withIndex()) {
                val (ruta, params) = cmd
                escribirPalabra(ruta)
                params.forEach { (k, v) -> escribirPalabra("=$k=$v") }
                // Tags restart at 0 in every batch, so a batch's replies must all be read before
                // the next batch is written.
                escribirPalabra(".tag=$i")
                escribirPalabra("")
            }
            salida.flush()
            // res[] indexada por el tag que devuelve el router.
            val res = arrayOfNulls<Result<String>>(tanda.size)
            val errores = HashMap<Int, String>()
            var faltan = tanda.size
            while (faltan > 0) {
                val o = leerOracion()
                if (o.isEmpty()) continue
                // The .tag word does not start with "=", so atributos skips it; it is searched for
                // separately and may sit anywhere in the sentence.
                val tag = o.firstOrNull { it.startsWith(".tag=") }?.removePrefix(".tag=")?.toIntOrNull()
                val a = atributos(o.drop(1))
                when (o[0]) {
                    "!done" -> if (tag != null && tag in res.indices && res[tag] == null) {
                        res[tag] = errores[tag]?.let { Result.failure(RouterOsError(it)) }
                            ?: Result.success(a["ret"] ?: "")
                        faltan--
                    }
                    "!trap" -> if (tag != null && tag in res.indices) errores[tag] = a["message"] ?: "Error del router"
                    "!fatal" -> throw RouterOsError(o.drop(1).joinToString(" ").ifBlank { tr("El router cerró la conexión") })
                }
            }
            // Once faltan reaches 0, every slot has been filled exactly once.
            for (r in res) out.add(r!!)
        }
        return out
    }

    /** Convierte las palabras `=clave=valor` en un mapa; las demás se ignoran. */
    private fun atributos(palabras: List<String>): Map<String, String> {
        val out = mutableMapOf<String, String>()
        for (w in palabras) {
            if (!w.startsWith("=")) continue
            val i = w.indexOf('=', 1)
            // For example, "=a=b=c" gives key a with value "b=c", and "=flag" gives key flag with
            // an empty value.
            if (i > 0) out[w.substring(1, i)] = w.substring(i + 1) else out[w.substring(1)] = ""
        }
        return out
    }

    /** Escribe una palabra con su longitud (codificación de longitud de RouterOS). */
    private fun escribirPalabra(p: String) {
        val b = p.toByteArray(Charsets.UTF_8)
        escribirLargo(b.size)
        salida.write(b)
    }

    private fun escribirLargo(n: Int) {
        when {
            n < 0x80 -> salida.write(n)
            // For example, n = 200 becomes 0x80C8 and is sent as the bytes 0x80 0xC8.
            n < 0x4000 -> { val v = n or 0x8000; salida.write(v shr 8); salida.write(v and 0xFF) }
            n < 0x200000 -> { val v = n or 0xC00000; salida.write(v shr 16); salida.write((v shr 8) and 0xFF); salida.write(v and 0xFF) }
            // Lengths from 0x200000 up to 0x0FFFFFFF use four bytes with prefix bits 1110. write()
            // keeps only the low 8 bits of each value.
            n < 0x10000000 -> { val v = n or 0xE0000000.toInt(); salida.write(v ushr 24); salida.write((v shr 16) and 0xFF); salida.write((v shr 8) and 0xFF); salida.write(v and 0xFF) }
            else -> { salida.write(0xF0); salida.write(n ushr 24); salida.write((n shr 16) and 0xFF); salida.write((n shr 8) and 0xFF); salida.write(n and 0xFF) }
        }
    }

    /** Lee un byte o falla si la conexión se cerró. */
    private fun leerByte(): Int {
        val b = entrada.read()
        if (b < 0) throw RouterOsError(tr("El router cerró la conexión"))
        return b
    }

    private fun leerLargo(): Int {
        val b0 = leerByte()
        return when {
            (b0 and 0x80) == 0 -> b0
            (b0 and 0xC0) == 0x80 -> ((b0 and 0x3F) shl 8) or leerByte()
            (b0 and 0xE0) == 0xC0 -> ((b0 and 0x1F) shl 16) or (leerByte() shl 8) or leerByte()
            (b0 and 0xF0) == 0xE0 -> ((b0 and 0x0F) shl 24) or (leerByte() shl 16) or (leerByte() shl 8) or leerByte()
            else -> (leerByte() shl 24) or (leerByte() shl 16) or (leerByte() shl 8) or leerByte()
        }
    }

    /** Lee una sentencia/respuesta completa (palabras hasta un largo 0). */
    private fun leerOracion(): List<String> {
        val palabras = mutableListOf<String>()
        while (true) {
            val n = leerLargo()
            if (n == 0) return palabras
            // Only the five-byte form can give a negative value, when the top bit of its first
            // length byte is set.
            if (n < 0) throw RouterOsError("Longitud de palabra inválida")
            // Se lee por bloques: la memoria crece solo con los datos que realmente llegan.
            val trozo = ByteArray(minOf(n, 8192))
            val b = ByteArrayOutputStream(trozo.size)
            var leidos = 0
            while (leidos < n) {
                val r = entrada.read(trozo, 0, minOf(trozo.size, n - leidos))
                if (r < 0) throw RouterOsError(tr("El router cerró la conexión"))
                b.write(trozo, 0, r)
                leidos += r
            }
            palabras += String(b.toByteArray(), Charsets.UTF_8)
        }
    }

    override fun close() {
        // Errors while closing are ignored, so close never throws.
        runCatching { socket.close() }
    }

    companion object {
        /**
         * Conecta y autentica. [tiempoMs] limita tanto la conexión como las lecturas.
         * Lanza [RouterOsError] si las credenciales son inválidas.
         */
        fun conectar(host: String, usuario: String, clave: String, puerto: Int = 8728, tiempoMs: Int = 8000): RouterOsApi {
            val socket = Socket().apply {
                tcpNoDelay = true
                connect(InetSocketAddress(host, puerto), tiempoMs)
                // The timeout is set after connect, so every later read also gives up after
                // tiempoMs.
                soTimeout = tiempoMs
            }
            return conSocket(socket, usuario, clave)
        }

        /** Igual que [conectar] pero con un socket ya conectado. Si el login falla,
         *  cierra el socket y relanza el error. */
        fun conSocket(s: Socket, usuario: String, clave: String): RouterOsApi {
            val api = RouterOsApi(s)
            try {
                api.login(usuario, clave)
                return api
            } catch (e: Exception) {
                // The socket is closed before rethrowing, so a failed login leaves no open
                // connection.
                api.close()
                throw e
            }
        }
    }

    /** Login: primero usuario/clave en claro; si el router responde con un reto, se contesta con MD5. */
    private fun login(usuario: String, clave: String) {
        val respuesta = ejecutarCrudo(listOf("/login", "=name=$usuario", "=password=$clave"))
        // El challenge viene como bytes hex en el atributo "ret" del !done.
        val ret = respuesta.done["ret"]
        if (ret != null) {
            // Flujo antiguo (challenge): MD5(0x00 + clave + challenge) en hex con prefijo 00.
            val challenge = ret.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val md5 = MessageDigest.getInstance("MD5")
            // The leading zero byte matches the "00" that is put in front of the response.
            md5.update(0)
            md5.update(clave.toByteArray(Charsets.UTF_8))
            md5.update(challenge)
            // Each digest byte is written as two lowercase hex digits, so the response is 32
            // characters long.
            val response = md5.digest().joinToString("") { "%02x".format(it) }
            ejecutarCrudo(listOf("/login", "=name=$usuario", "=response=00$response"))
        }
        // Sin "ret": ya quedamos autenticados con la vía en un paso.
    }

    /**
     * Ejecuta [ruta] con [params] (como `=k=v`) y [consulta] (cada elemento se envía con
     * prefijo `?`) y devuelve las filas `!re`.
     */
    fun comando(ruta: String, params: Map<String, String> = emptyMap(), consulta: List<String> = emptyList()): List<Map<String, String>> {
        val palabras = mutableListOf(ruta)
        params.forEach { (k, v) -> palabras += "=$k=$v" }
        consulta.forEach { palabras += "?$it" }
        return ejecutarCrudo(palabras).filas
    }

    /** Ejecuta [ruta] con [params] como `=k=v` y devuelve `ret` del `!done` (p. ej. `/add`). */
    fun agregar(ruta: String, params: Map<String, String>): String {
        val palabras = listOf(ruta) + params.map { (k, v) -> "=$k=$v" }
        // Returns an empty string when the !done carries no ret.
        return ejecutarCrudo(palabras).done["ret"].orEmpty()
    }
}
