/*
 * Shows a dialog that creates or edits a router plan. It keeps the form, the advanced toggle, the
 * saving flag, the message and the delete confirmation in separate MutableState holders, and
 * reaches them only through the small read and write helpers below. These holders and the
 * callbacks built from them go into DialogoPlanScaffoldArgs. On delete, the confirmation flag is
 * cleared, guardando is set, and RepositorioPanel.eliminarPlan runs on Dispatchers.IO; on failure
 * guardando is cleared and an error message is shown.
 */
package app.solvedor.pinzona.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import app.solvedor.pinzona.data.PlanRouter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialogo para crear o editar un plan.
 */
@Composable
private fun DialogoPlan(
    inicial: PlanRouter?,
    backend: Backend,
    enGrupo: Boolean,
    preciosPorPlan: Boolean,
    onDismiss: () -> Unit,
    onGuardar: (PlanRouter, onDone: () -> Unit) -> Unit,
    onEliminar: ((PlanRouter) -> Unit)?
) {
    // Keyed by plan id and target router, so a new plan (null inicial) gets the fallback key and a
    // default PlanRouter.
    val original = rememberSaved(
        key = PlanRouterClave(inicial?.id_plan ?: 0L, inicial?.router_objetivo ?: ""),
    ) { inicial ?: PlanRouter() }
    val guardar = { mod: PlanRouter, done: () -> Unit -> onGuardar(mod, done) }
    val cerrar = { onDismiss() }
    val scope = rememberCoroutineScope()

    // remember has no key, so the form is built from original once and edits survive
    // recomposition.
    val f = remember { mutableStateOf<PlanForm>(original.toForm()) }
    // Evaluated once. The advanced section starts open only if the plan already has uptimeFinal or
    // onExceed text.
    val avanzado = remember {
        mutableStateOf<Boolean>(readPlanForm(f).uptimeFinal.isNotBlank() || readPlanForm(f).onExceed.isNotBlank())
    }
    val guardando = remember { mutableStateOf<Boolean>(false) }
    val mensaje = remember { mutableStateOf<String>("") }
    val borrar = remember { mutableStateOf<Boolean>(false) }
    val titulo = if (inicial == null) "Nuevo plan" else "Editar plan"

    // Solo digitos; vacio o fuera de rango cuenta como 0.
    fun n(x: String): Long = x.filter { it.isDigit() }.toLongOrNull() ?: 0L

    // Passed only to the save action, which gets the PPPoE case as a flag.
    val esPpp = backend == Backend.PPPOE
    // Reading f.value here ties this composable's recomposition to each form change, and the
    // fields receive that snapshot plus a writer.
    val campos = DialogoPlanCamposArgs(
        backend,
        readPlanForm(f),
        { writePlanForm(f, it) },
        readAvanzado(avanzado),
        { writeAvanzado(avanzado, it) },
        inicial,
        enGrupo,
        preciosPorPlan,
    )
    // While guardando is true, this close callback does nothing.
    val cerrarGuardando = dialogoPlanGuardandoDone(guardando, cerrar)
    val guardarAccion = {
        dialogoPlanSaveAction(scope, guardando, f, esPpp, original, guardar, cerrarGuardando, mensaje)
    }
    val cerrarGuardar = dialogoPlanCloseOrSave(mensaje, guardando, cerrar, guardarAccion)
    // Hides the delete confirmation without touching guardando or the plan.
    val dismissarEliminar = { writeBorrar(borrar, false) }
    val cerrarAccion = dialogoPlanEliminarClosure(borrar, onEliminar)
    val eliminarAccion = dialogoPlanConfirmAction(scope, borrar, guardando, original, cerrar, mensaje)
    DialogoPlanScaffold(
        DialogoPlanScaffoldArgs(
            titulo,
            onDismiss,
            cerrarGuardar,
            inicial,
            readGuardando(guardando),
            { writeBorrar(borrar, true) },
            campos,
            cerrarAccion,
            eliminarAccion,
            readMensaje(mensaje),
            readBorrar(borrar),
            dismissarEliminar,
        ),
    )
}

/**
 * Thin accessors for each holder. Those marked internal can be reached elsewhere in the module,
 * and the rest only from this file.
 */
private fun readEditar(editar: MutableState<PlanRouter?>): PlanRouter? = editar.value

internal fun writeEditar(editar: MutableState<PlanRouter?>, value: PlanRouter?) { editar.value = value }

private fun readNuevo(nuevo: MutableState<Boolean>): Boolean = nuevo.value

internal fun writeNuevo(nuevo: MutableState<Boolean>, value: Boolean) { nuevo.value = value }

internal fun readPlanForm(f: MutableState<PlanForm>): PlanForm = f.value

private fun writePlanForm(f: MutableState<PlanForm>, value: PlanForm) { f.value = value }

internal fun readAvanzado(avanzado: MutableState<Boolean>): Boolean = avanzado.value

private fun writeAvanzado(avanzado: MutableState<Boolean>, value: Boolean) { avanzado.value = value }

internal fun readGuardando(guardando: MutableState<Boolean>): Boolean = guardando.value

internal fun writeGuardando(guardando: MutableState<Boolean>, value: Boolean) { guardando.value = value }

private fun readMensaje(mensaje: MutableState<String>): String = mensaje.value

internal fun writeMensaje(mensaje: MutableState<String>, value: String) { mensaje.value = value }

private fun readBorrar(borrar: MutableState<Boolean>): Boolean = borrar.value

private fun writeBorrar(borrar: MutableState<Boolean>, value: Boolean) { borrar.value = value }

/** Cierra el dialogo solo si no hay un guardado en curso. */
private fun dialogoPlanGuardandoDone(guardando: MutableState<Boolean>, cerrar: () -> Unit): () -> Unit = {
    if (!readGuardando(guardando)) cerrar()
}

/**
 * Builds the delete callback. It clears the confirmation before setting guardando, so the prompt
 * is gone while the delete runs.
 */
private fun dialogoPlanConfirmAction(
    scope: CoroutineScope,
    borrar: MutableState<Boolean>,
    guardando: MutableState<Boolean>,
    original: PlanRouter,
    cerrar: () -> Unit,
    mensaje: MutableState<String>,
): () -> Unit = {
    writeBorrar(borrar, false)
    writeGuardando(guardando, true)
    scope.launch { withContext(Dispatchers.IO) {
        // On success guardando stays true and only cerrar is called.
        try {
            RepositorioPanel.eliminarPlan(original.id_plan, original.router_objetivo)
            cerrar()
        } catch (e: Exception) {
            // guardando is cleared on failure so the close and save actions work again.
            writeGuardando(guardando, false)
            // The failure text comes from recorta(e) and is shown in the dialog.
            writeMensaje(mensaje, recorta(e))
        } } }
}
