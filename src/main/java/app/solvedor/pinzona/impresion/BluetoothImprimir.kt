/*
 * Sends raw ticket bytes to a Bluetooth COM port on Windows by opening the port's device path as a
 * file. It writes 512-byte chunks, flushing and pausing 20 ms after each, so 1300 bytes go out as
 * 512, 512 and 276.
 */
package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema

import java.io.FileOutputStream

/** Manda un ticket por un COM Bluetooth: abre el puerto, escribe por trozos y cierra. */
internal suspend fun imprimirBluetooth(com: String, bytes: ByteArray) {
    if (!Sistema.esWindows) throw IllegalArgumentException("La impresora Bluetooth directa es para Windows. En Mac instálala como impresora del sistema.")
    try {
        FileOutputStream("\\\\.\\$com").use { out ->
            bytes.toList().chunked(512).forEach { chunk ->
                out.write(chunk.toByteArray()); out.flush(); Thread.sleep(20)
            }
        }
    } catch (e: Exception) {
        // The log line below is written only when the write succeeds.
        throw Exception("No se pudo imprimir por $com: revisa que la impresora esté prendida, cerca y emparejada (${e.message}).")
    }
    Bitacora.anotar("Impreso por Bluetooth $com (${bytes.size} bytes)")
}
