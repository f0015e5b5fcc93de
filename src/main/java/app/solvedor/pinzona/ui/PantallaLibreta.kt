/*
 * Shows a two-tab screen: one tab lists guide cards that expand to show their text, and the other
 * lists the user's own scripts followed by the built-in scripts from Libreta. One `abierta` key
 * holds the open card on both tabs, so at most one card is expanded at a time. Two nullable state
 * values, `editar` and `correr`, open the editor dialog and the run dialog. The editor saves or
 * deletes through Libreta and then reloads `propios`. The run dialog collects `{{NAME}}` values,
 * runs the script in a coroutine and reports the outcome in the `msj` banner.
 */
package app.solvedor.pinzona.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Admin
import app.solvedor.pinzona.data.Libreta
import app.solvedor.pinzona.data.Rt
import kotlinx.coroutines.launch

/**
 * Libreta: guías que se leen sin conexión y scripts para el router,
 * los de PinZona y los propios.
 */
@Composable
fun PantallaLibreta() {
    // 0 selects the guides tab and 1 the scripts tab; this value decides both the header button
    // and the body.
    val pestana = remember { mutableStateOf(0) }
    // Holds a guide's titulo on the guides tab or a script's id on the scripts tab; null means
    // every card is collapsed.
    val abierta = remember { mutableStateOf<String?>(null) }
    // Read once on first composition; it changes only through the explicit reassignments after
    // Guardar and Borrar.
    var propios by remember { mutableStateOf(Libreta.propios()) }
    // A blank `Libreta.Script()` here means the dialog creates a new script, while an existing
    // script means it edits that one.
    var editar by remember { mutableStateOf<Libreta.Script?>(null) }
    var correr by remember { mutableStateOf<Libreta.Script?>(null) }
    // Holds the last copy or run result and its type; nothing on this screen clears it, so it
    // stays until another action replaces it.
    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val portapapeles = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    Pagina {
        Titulo("Libreta", "Guías que se leen sin internet y scripts para el router (los de PinZona y los tuyos).") {
            if (pestana.value == 1) {
                // Guides cannot be created, so this button only appears on the scripts tab.
                Boton("Nuevo script", Icons.Filled.Add) { editar = Libreta.Script() }
            }
        }
        Opciones(listOf(0, 1), pestana.value, { if (it == 0) "Guías para resolver problemas" else "Scripts" }) {
            pestana.value = it
        }
        Spacer(Modifier.height(12.dp))
        msj?.let { (t, tipo) ->
            Aviso(t, tipo, Modifier.padding(bottom = 10.dp))
        }

        if (pestana.value == 0) {
            Libreta.guias.forEach { g ->
                Tarjeta(Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable {
                    // Tapping the open card again closes it, and tapping another card moves
                    // `abierta` to that card.
                    abierta.value = if (abierta.value == g.titulo) null else g.titulo
                }) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.MenuBook, null, tint = Pz.green)
                            Spacer(Modifier.width(10.dp))
                            Text(g.titulo, color = Pz.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Icon(
                                if (abierta.value == g.titulo) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                null, tint = Pz.text2
                            )
                        }
                        AnimatedVisibility(abierta.value == g.titulo) {
                            Text(
                                g.texto, color = Pz.text2, fontSize = 13.5.sp,
                                modifier = Modifier.padding(top = 10.dp),
                                softWrap = true
                            )
                        }
                    }
                }
            }
        } else {
            // The section and its heading are skipped when the user has no scripts of their own.
            if (propios.isNotEmpty()) {
                Seccion("Mis scripts")
                // The user's scripts get an edit callback; the built-in ones below pass null, so
                // FilaScript hides their Editar button.
                propios.forEach { s ->
                    FilaScript(s, abierta.value == s.id, { abierta.value = if (abierta.value == s.id) null else s.id },
                        { portapapeles.setText(AnnotatedString(s.codigo)); msj = "Copiado. Pégalo en Winbox → New Terminal." to Tipo.OK },
                        { correr = s }, { editar = s })
                }
            }
            // Built-in scripts are always listed under this heading, even when the user has no
            // scripts.
            Seccion("Scripts de PinZona")
            Libreta.scripts.forEach { s ->
                FilaScript(s, abierta.value == s.id, { abierta.value = if (abierta.value == s.id) null else s.id },
                    { portapapeles.setText(AnnotatedString(s.codigo)); msj = "Copiado. Pégalo en Winbox → New Terminal." to Tipo.OK },
                    { correr = s }, null)
            }
        }
    }

    // editar o crear un script propio
    editar?.let { s ->
        var t by remember(s) { mutableStateOf(s.titulo) }
        // Keyed on `s`, so the drafts reset to the script's stored values each time a different
        // script is opened.
        var d by remember(s) { mutableStateOf(s.descripcion) }
        var c by remember(s) { mutableStateOf(s.codigo) }
        AlertDialog(onDismissRequest = { editar = null },
            title = { Text(if (s.titulo.isBlank()) "Nuevo script" else "Editar script") },
            text = {
                Column(Modifier.width(620.dp)) {
                    // Typing or pasting past the limit keeps only the first characters: a
                    // 75-character name becomes 60, and a description is capped at 200. The code
                    // field has no limit.
                    Campo("Nombre", t, Modifier.fillMaxWidth(), onChange = { t = it.take(60) })
                    Campo("Para qué sirve", d, Modifier.fillMaxWidth(), onChange = { d = it.take(200) })
                    // The `{{NOMBRE}}` markers written here become the fields shown later in the
                    // run dialog.
                    Campo("Comandos de RouterOS (como en Winbox → New Terminal)", c, Modifier.fillMaxWidth().heightIn(min = 160.dp), lineas = 8,
                        ayuda = "Para pedir un dato al ejecutarlo escribe {{NOMBRE}}, por ejemplo {{MAC}} o {{SITIO}}.", onChange = { c = it })
                }
            },
            confirmButton = {
                Button(onClick = {
                    Libreta.guardar(s.copy(titulo = t.trim(), descripcion = d.trim(), codigo = c.trim()))
                    propios = Libreta.propios(); editar = null
                }, enabled = t.isNotBlank() && c.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(Pz.green)) { Text("Guardar") }
            },
            dismissButton = {
                Row {
                    // Uses the same blank-title test as the dialog title, so a new script has
                    // nothing to delete and gets no Borrar button.
                    if (s.titulo.isNotBlank()) TextButton(onClick = {
                        Libreta.borrar(s.id); propios = Libreta.propios(); editar = null
                    }) { Text("Borrar", color = Pz.danger) }
                    // Cancel drops the drafts without saving, because only Guardar passes them to
                    // Libreta.
                    TextButton(onClick = { editar = null }) { Text("Cancelar", color = Pz.text2) }
                }
            },
            shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo)
    }

    // ejecutar un script en el router activo
    correr?.let { s ->
        val valores = remember(s) { mutableStateMapOf<String, String>() }
        // Prefills the admin user from the active router config and falls back to "admin" when
        // there is no config or its value is blank.
        var u by remember(s) { mutableStateOf(Rt.cfg?.admin?.takeIf { it.isNotBlank() } ?: "admin") }
        var k by remember(s) { mutableStateOf("") }
        var ejecutando by remember(s) { mutableStateOf(false) }
        // Tapping outside the dialog or pressing back is ignored while a run is in progress, so
        // the coroutine can finish and close the dialog itself.
        AlertDialog(onDismissRequest = { if (!ejecutando) correr = null },
            title = { Text("Ejecutar: ${s.titulo}") },
            text = {
                Column(Modifier.width(560.dp)) {
                    // With no router connected, the dialog shows only this warning, and the run
                    // button stays disabled by the same null check.
                    if (Rt.cfg == null)
                        Aviso("Primero conecta un router.", Tipo.MAL)
                    else {
                        Text("En el router ${Rt.cfg!!.nombre} (${Rt.cfg!!.host}).", color = Pz.text2)
                        // Builds a field label from the placeholder name, so MAC_CLIENTE becomes
                        // "Mac cliente". Each value is trimmed as it is typed.
                        s.datos.forEach { nom ->
                            Campo(nom.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() },
                                valores[nom] ?: "", Modifier.fillMaxWidth(), onChange = { valores[nom] = it.trim() })
                        }
                        // The user and key fields appear only when Admin has no stored key. u is
                        // always passed to ejecutar; a blank k goes as null, so the stored key is used.
                        if (!Admin.hayClave) {
                            Campo("Usuario admin", u, Modifier.fillMaxWidth(), onChange = { u = it.trim() })
                            Campo("Clave del admin", k, Modifier.fillMaxWidth(), password = true,
                                onChange = { k = it })
                        }
                        SelectionContainer {
                            // el código con los datos ya escritos en su lugar
                            var codigo = s.codigo
                            // Rebuilt on every recomposition. With datos [MAC] and MAC = "AA:BB",
                            // `{{MAC}}` becomes "AA:BB"; placeholders that are still empty stay
                            // visible as `{{MAC}}`.
                            s.datos.forEach { nom ->
                                valores[nom]?.takeIf { it.isNotBlank() }?.let { codigo = codigo.replace("{{$nom}}", it) }
                            }
                            Text(
                                codigo, color = Pz.text, fontFamily = FontFamily.Monospace, fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    ejecutando = true
                    scope.launch {
                        // The map is copied before the call, so later edits do not affect the run.
                        // A success shows the returned text as OK, and any exception goes through
                        // Rt.mensaje and is shown as MAL.
                        msj = runCatching { Libreta.ejecutar(Libreta.llenar(s, valores.toMap()), u, k.ifBlank { null }) to Tipo.OK }
                            .getOrElse { Rt.mensaje(it) to Tipo.MAL }
                        // The dialog closes whether the run worked or failed, so the result
                        // appears only in the page banner.
                        ejecutando = false
                        correr = null
                    }
                }, enabled = Rt.cfg != null && !ejecutando &&
                        s.datos.all { valores[it]?.isNotBlank() == true },
                    colors = ButtonDefaults.buttonColors(Pz.green)) {
                    // The label switches while `ejecutando` is true, which also disables this
                    // button and Cerrar to stop a second run from starting.
                    Text(if (ejecutando) "Ejecutando..." else "Ejecutar en el router")
                }
            },
            dismissButton = {
                TextButton(onClick = { correr = null }, enabled = !ejecutando) { Text("Cerrar", color = Pz.text2) }
            },
            shape = RoundedCornerShape(8.dp), containerColor = Pz.fondo)
    }
}

/**
 * Draws one script card. Its header toggles the card open, and the open card shows the code with
 * buttons to run it, copy it and, when an edit callback is given, edit it.
 */
@Composable
private fun FilaScript(
    s: Libreta.Script, abierta: Boolean, alTocar: () -> Unit,
    copiar: () -> Unit, ejecutar: () -> Unit, editar: (() -> Unit)?
) {
    Tarjeta(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        // Only the header row handles taps, so selecting text in the code block below does not
        // collapse the card.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(onClick = alTocar)) {
            Icon(Icons.Filled.Code, null, tint = Pz.green)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(s.titulo, color = Pz.text, fontWeight = FontWeight.SemiBold)
                // Shown even when empty, so a script with no description still has a blank second
                // line.
                Text(s.descripcion, color = Pz.text2, fontSize = 13.sp)
            }
            Icon(if (abierta) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = Pz.text2)
        }
        if (abierta) {
            // Lets the user select the code by hand as well as copy it with the button.
            SelectionContainer {
                Text(
                    s.codigo, color = Pz.text, fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp, lineHeight = 16.sp, softWrap = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                        .background(Pz.fondo, RoundedCornerShape(5.dp)).padding(9.dp)
                )
            }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Boton("Ejecutar en el router", Icons.Filled.PlayArrow, onClick = ejecutar)
                Boton2("Copiar", Icons.Filled.ContentCopy, onClick = copiar)
                // A null callback marks a built-in script, which cannot be edited.
                if (editar != null) Boton2("Editar", Icons.Filled.Edit, onClick = editar)
            }
        }
    }
}
