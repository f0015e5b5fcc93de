/*
 * Encrypts and decrypts strings with AES-GCM under one 32-byte key kept in a file in
 * Sistema.carpeta. Stored text is Base64 of the 12-byte IV followed by the encrypted bytes and
 * tag, so descifrar splits at byte 12.
 */
package app.solvedor.pinzona.data

import app.solvedor.pinzona.Sistema

import java.io.File
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Caja {

    /**
     * A missing key file, or one not exactly 32 bytes long, is replaced by a new random key;
     * earlier text then no longer decrypts and descifrar returns "".
     */
    private val llave: SecretKey by lazy {
        val f = File(Sistema.carpeta, "llave.bin")
        val bytes = if (f.exists() && f.length() == 32L) {
            f.readBytes()
        } else {
            ByteArray(32).also {
                SecureRandom().nextBytes(it)
                f.writeBytes(it)
                proteger(f)
            }
        }
        SecretKeySpec(bytes, "AES")
    }

    // El archivo de la llave lo lee solo este usuario.
    private fun proteger(f: File) {
        // Access is first removed for everyone, then granted to the owner only.
        f.setReadable(false, false)
        f.setReadable(true, true)
        f.setWritable(false, false)
        f.setWritable(true, true)
        if (Sistema.esWindows) {
            // Que el Explorador no lo muestre.
            runCatching {
                ProcessBuilder("attrib", "+H", f.absolutePath).start().waitFor()
            }
        }
    }

    fun cifrar(texto: String): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, llave)
        val cifrado = c.doFinal(texto.toByteArray())
        return Base64.getEncoder().encodeToString(c.iv + cifrado)
    }

    /**
     * Bad Base64, a wrong key or a changed tag all give an empty string instead of an exception.
     */
    fun descifrar(guardado: String): String = runCatching {
        val todo = Base64.getDecoder().decode(guardado)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, llave, GCMParameterSpec(128, todo, 0, 12))
        String(c.doFinal(todo, 12, todo.size - 12))
    }.getOrDefault("")
}
