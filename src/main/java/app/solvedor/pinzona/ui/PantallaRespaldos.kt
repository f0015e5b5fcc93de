/*
 * Compose screen that lists the configuration backups stored on the router and the copies saved in
 * a local folder, and lets the user create, download or restore them. Remembered state variables
 * decide which list, message and dialog are shown. Every operation goes through hacer. If no admin
 * password is stored, hacer parks the operation in pedir so that the PedirAdmin dialog can run it
 * later with the user and password entered there. After each operation both lists are reloaded.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Admin
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Respaldos
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.listarRouter
import kotlinx.coroutines.launch
import java.io.File

@Composable
fun PantallaRespaldos() {
    val scope = rememberCoroutineScope()
    // A null value means the router list is still loading, so the card shows Puntos. An empty list
    // covers both "no backups" and a failed read.
    var lista by remember { mutableStateOf<List<Respaldos.Archivo>?>(null) }
    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var trabajando by remember { mutableStateOf(false) }
    // Holds the operation that is waiting for admin credentials. While it is non-null, the
    // PedirAdmin dialog is shown.
    var pedir by remember { mutableStateOf<(suspend (String?, String?) -> String)?>(null) }
    var restaurar by remember { mutableStateOf<String?>(null) }
    var pcs by remember { mutableStateOf(Respaldos.enPc()) }
    var restaurarPc by remember { mutableStateOf<File?>(null) }
    // Records whether the first of the two confirmations for a PC restore has been given. Both
    // outcomes of the second dialog reset it, so the next restore starts again at the first
    // dialog.
    var seguro by remember { mutableStateOf(false) }

    /** Lee la lista de respaldos del router. */
    fun leer() = scope.launch {
        // On failure the list becomes empty rather than staying null, so the card stops showing
        // the loading dots and the error message appears above it.
        runCatching { listarRouter() }
            .onSuccess { lista = it }
            .onFailure { msj = Rt.mensaje(it) to Tipo.MAL; lista = emptyList() }
    }

    /**
     * Corre una operación y refresca las dos listas. Si no hay clave del admin
     * guardada, primero la pide; la operación recibe usuario y clave (null si
     * ya estaba guardada).
     */
    fun hacer(f: suspend (usuario: String?, clave: String?) -> String) {
        // Only the operation is saved here: trabajando and msj are left untouched. The operation
        // runs once the dialog supplies credentials.
        if (!Admin.hayClave) { pedir = f; return }
        trabajando = true
        msj = null
        scope.launch {
            // Both arguments are null because the stored admin password is used instead.
            runCatching { f(null, null) }
                .onSuccess { msj = it to Tipo.OK }
                .onFailure { msj = (it.message ?: "No se pudo") to Tipo.MAL }
            // trabajando is cleared before the refresh. leer starts its own coroutine, so the
            // buttons come back without waiting for the router list to reload.
            trabajando = false
            leer()
            pcs = Respaldos.enPc()
        }
    }

    // Keyed on the config id, so switching to another router rereads its list. With no config
    // nothing is read, and lista keeps its previous value.
    LaunchedEffect(Rt.cfg?.id) {
        if (Rt.cfg != null) leer()
    }

    Pagina {
        Titulo(
            "Respaldos",
            "Una copia de la configuración del router, para volver atrás si algo se daña.",
        ) {
            Column(horizontalAlignment = Alignment.End) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Botones de respaldo
                    Boton("Hacer respaldo ahora", enabled = !trabajando) {
                        scope.launch {
                            // Master.gastar runs before the backup itself. If it throws,
                            // runCatching in hacer turns that into an error message and
                            // Respaldos.hacer is never called.
                            hacer { u, k -> Master.gastar("respaldo"); Respaldos.hacer(u, k) }
                        }
                    }
                    Boton2("Traer una copia del router (recomendado)", enabled = !trabajando) {
                        scope.launch {
                            hacer { u, k -> Respaldos.traerDelRouter(u, k) }
                        }
                    }
                }
                Text(
                    "Recomendado: descarga la copia real desde el router, así queda de verdad " +
                        "guardada en la PC (igual que \"Backup\" en su web).",
                    color = COLORES_PINZONA.textoSuave, fontSize = 11.sp, lineHeight = 15.sp,
                    modifier = Modifier.padding(top = 4.dp).widthIn(max = 520.dp)
                )
            }
        }
        // These early returns hide everything below the header. The header's buttons stay visible.
        if (BloqueoMaster("respaldo")) return@Pagina
        if (NecesitaRouter()) return@Pagina
        Aviso(
            if (Admin.hayClave)
                "Con la clave del admin guardada, PinZona hace un respaldo solo cada semana."
            else
                "Guarda la clave del admin (te la pide al hacer el primer respaldo) y PinZona hará un respaldo solo cada semana.",
            Tipo.INFO,
        )
        msj?.let { (t, tipo) ->
            Aviso(t, tipo, Modifier.padding(top = 8.dp))
        }

        Seccion("En el router")
        Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
            // Respaldos que están en el router, con su acción
            val archivos = lista
            when {
                archivos == null -> Puntos(Modifier.padding(8.dp))
                archivos.isEmpty() -> Text(
                    "Todavía no hay respaldos en el router.",
                    color = COLORES_PINZONA.textoSuave, fontSize = 13.sp
                )
                else -> for (a in archivos) {
                    // A click only records the file name. The restore waits for the confirmation
                    // dialog near the end of the function.
                    FilaRespaldo(a, trabajando) { restaurar = a.nombre }
                }
            }
        }

        Seccion("Copias en esta PC")
        Tarjeta(Modifier.fillMaxWidth()) {
            // Respaldos guardados en esta PC, con su acción
            if (pcs.isEmpty()) {
                Text(
                    "Todavía no hay copias guardadas en esta PC.",
                    color = COLORES_PINZONA.textoSuave, fontSize = 13.sp
                )
            } else for (arch in pcs) {
                Fila(
                    arch.name,
                    "${formatearBytes(arch.length())} · ${fechaBonita(arch.lastModified())}",
                ) {
                    // Only files with the rsc extension get a restore action. Other files are
                    // listed with their size and date only.
                    if (arch.extension == "rsc") FilitaAccion(
                        "Restaurar", COLORES_PINZONA.naranja, trabajando
                    ) { restaurarPc = arch }
                }
            }
            Boton2("Abrir la carpeta", Icons.Default.FolderOpen, Modifier.padding(top = 8.dp)) {
                val c = Respaldos.carpeta
                // When Sistema.abrir reports failure, the folder's full path is shown as an info
                // message so the user can open it by hand.
                if (!Sistema.abrir(c)) msj = "Las copias están en ${c.absolutePath}; ábrela con tu explorador de archivos." to Tipo.INFO
            }
        }
    }

    // Pide la clave del admin y luego corre la operación pendiente con ella
    pedir?.let { f ->
        PedirAdmin(
            "hacer el respaldo",
            { u, k ->
                pedir = null
                // Repeats the run-and-refresh steps of hacer, but passes the credentials just
                // entered. pedir is cleared first so the dialog closes.
                trabajando = true
                msj = null
                scope.launch {
                    runCatching { f(u, k) }
                        .onSuccess { msj = it to Tipo.OK }
                        .onFailure { msj = (it.message ?: "No se pudo") to Tipo.MAL }
                    trabajando = false
                    leer()
                    pcs = Respaldos.enPc()
                }
            },
        ) { pedir = null }
    }

    // Restaurar una copia de la PC pide dos confirmaciones
    restaurarPc?.let { f ->
        if (!seguro) {
            // Confirming only advances to the second dialog by setting seguro. The trailing
            // callback drops the pending file.
            Confirmar(
                "¿Restaurar ${f.name} al router?",
                "Se sube a ${Rt.cfg?.nombre ?: "el router"} y lo deja EXACTAMENTE como en ese respaldo: " +
                    "se borra la configuración que tenga ahora (los usuarios se conservan). " +
                    "Se reinicia y queda 1-3 minutos sin internet.",
                "Sí, continuar",
                onConfirmar = { seguro = true },
            ) { restaurarPc = null }
        } else {
            // Both callbacks clear restaurarPc and seguro. The actual restore goes through hacer,
            // so it may still ask for admin credentials.
            Confirmar(
                "Última confirmación",
                "¿Seguro? Esto no se puede deshacer desde PinZona (salvo con otro respaldo).",
                "Restaurar ahora",
                onConfirmar = {
                    restaurarPc = null
                    seguro = false
                    hacer { u, k -> Respaldos.restaurarDesdePc(f, u, k) }
                },
            ) {
                restaurarPc = null
                seguro = false
            }
        }
    }

    // A router-side backup needs a single confirmation. The name is cleared before hacer runs,
    // which closes the dialog.
    restaurar?.let { n ->
        Confirmar(
            "¿Restaurar $n?",
            "El router vuelve a como estaba cuando se hizo ese respaldo y se reinicia " +
                "(1-2 minutos sin internet). Las fichas creadas después se pierden.",
            "Restaurar",
            onConfirmar = {
                restaurar = null
                hacer { u, k -> Respaldos.restaurar(n, u, k) }
            },
        ) { restaurar = null }
    }
}
