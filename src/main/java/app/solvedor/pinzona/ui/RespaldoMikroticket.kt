/*
 * Spends one Master use, fetches optional cloud support data, then hands the router work to
 * conAdminMikroticket, which runs it on Dispatchers.IO with the typed admin credentials. Inside,
 * the router is backed up first and pasarse runs only if that backup returned non-null; its steps
 * fill resultado.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.MutableState
import app.solvedor.pinzona.data.Dinero
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.mikrotik.Mikroticket
import kotlinx.coroutines.CoroutineScope

internal suspend fun respaldoMikroticket(
    config: RouterConfig?, revision: Mikroticket.Revision,
    borrarUsadas: MutableState<Boolean>, zona: MutableState<String>,
    trabajando: MutableState<String?>, resultado: MutableState<List<String>?>,
    scope: CoroutineScope, error: MutableState<String?>,
    admin: MutableState<String>, clave: MutableState<String>
) {
    // Pasarse gasta un uso de la prueba de PinZona Master (Master.OPCIONES); agotada, no se toca nada.
    runCatching { Master.gastar("mikroticket") }.onFailure { error.value = it.message; trabajando.value = null; return }
    // Datos de soporte opcionales: si la nube no responde, seguimos sin ellos.
    val datos = runCatching { Nube.soporteUsuario(config?.serial ?: "") }.getOrNull()
    // This call launches on scope and returns at once, so respaldoMikroticket finishes before the
    // router work. Anything thrown in the block ends up in error, and trabajando is cleared
    // afterwards either way.
    conAdminMikroticket(config, scope, error, admin, clave, trabajando) { mt ->
        if (mt.respaldar() == null) throw Exception(
            "No se pudo guardar el respaldo del router. No se cambió nada. Revisa que el usuario tenga todos los permisos.")
        // The last callback writes each value it receives into trabajando, so progress text
        // replaces the busy state while pasarse runs.
        val pasos = mt.pasarse(
            revision,
            { nombre -> Rt.scriptCorrido(nombre, asegurar = true) },
            borrarUsadas.value,
            { nombre -> Rt.scriptCorrido(nombre) },
            datos,
            zona.value,
            Dinero.principal.marca,
            { usd -> Dinero.notaVenta(usd, Dinero.principal) },
            { trabajando.value = it }).pasos
        // Reached only when both respaldar and pasarse succeed; the backup line always comes
        // first, ahead of the returned steps.
        resultado.value = listOf("Respaldo guardado en el router (pz-antes-de-mikroticket)") + pasos
    }
}
