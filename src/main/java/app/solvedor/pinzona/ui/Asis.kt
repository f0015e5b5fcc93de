package app.solvedor.pinzona.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.solvedor.pinzona.instalador.Equipo
import app.solvedor.pinzona.instalador.Opciones
import app.solvedor.pinzona.instalador.Paso
import app.solvedor.pinzona.instalador.Vecina
import app.solvedor.pinzona.mikrotik.Encontrado

import java.io.File

/**
 * Estado del asistente. Vive en un objeto para que persista fuera de la composición
 * mientras dura el trabajo.
 */
object Asis {
    // Entrada
    var paso by mutableStateOf(PasoAsistente.CONECTAR)
    var ip by mutableStateOf(System.getProperty("pz.redLocal") ?: "192.168.88.1")
    var usuario by mutableStateOf("admin")
    /**
     * Cleared by reiniciar, unlike ip and usuario, which stay filled in for the next run.
     */
    var clave by mutableStateOf("")
    var equipo: Equipo? by mutableStateOf(null)
    // Configuración
    var o by mutableStateOf(Opciones())
    var nombreWifi by mutableStateOf("")
    var entiendo by mutableStateOf(false)       // confirmación del usuario
    // Progreso
    val pasos = mutableStateListOf<Paso>()
    var mensaje by mutableStateOf("")
    /**
     * Starts at 0, and reiniciar sets it back to 0.
     */
    var fase by mutableIntStateOf(0)
    var claveFinal by mutableStateOf("")
    var ocupado by mutableStateOf(false)
    var error: String? by mutableStateOf(null)
    var encontrados: List<Encontrado>? by mutableStateOf(null)
    // Opcionales
    var guardarAdmin by mutableStateOf(true)
    var noCompartir by mutableStateOf(true)
    var filtroAdultos by mutableStateOf(false)
    var filtroPirateria by mutableStateOf(false)
    var avanzado by mutableStateOf(false)
    // Ver la clave del Wi-Fi en el paso final; visible por defecto.
    var verClave by mutableStateOf(true)
    // Documentación que deja el técnico: texto + archivo con los datos del equipo
    var fichaTecnica: String? by mutableStateOf(null)
    var archivoDatos: File? by mutableStateOf(null)
    // Respaldo opcional
    var macsTexto by mutableStateOf("")
    var vecinas: List<Vecina>? by mutableStateOf(null)
    var modoPaso by mutableIntStateOf(0)
    // Avisos del modo técnico, acumulados a lo largo del trabajo.
    val avisosTecnico = mutableStateListOf<String>()
    // Router secundario; null = desactivado.
    var expansora: String? by mutableStateOf(null)
    // Marca del router secundario.
    var expansoraMarca by mutableStateOf("TP-Link")

    /**
     * Returns the wizard to the first step and clears session data. The connection target (ip,
     * usuario), options (o), nombreWifi, guardarAdmin, avanzado, verClave, the backup fields and
     * expansoraMarca keep their values across runs.
     */
    fun reiniciar() {
        // Disables the secondary router, matching its initial null.
        expansora = null; modoPaso = 0
        paso = PasoAsistente.CONECTAR; equipo = null; clave = ""
        pasos.clear(); entiendo = false; error = null; fase = 0
        // noCompartir goes back to true and both filters go back to false, the same values they
        // start with.
        mensaje = ""; avisosTecnico.clear(); noCompartir = true
        filtroAdultos = false; filtroPirateria = false
        // Drops the technician's record so it is not shown for the next device.
        fichaTecnica = null; archivoDatos = null
    }
}
