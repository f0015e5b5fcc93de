/*
 * Shows the backups kept on this computer, as read through leerPcs from pcs, and lets the user
 * choose one to restore. Each pick, from a row's button or from the file dialog, goes to
 * setRestaurarPc with restaurarPc, and nothing here restores by itself. Buttons that pick a file
 * are off while leerTrabajando reports work in progress, but the folder button stays on.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.Respaldos

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

// Contenido de la tarjeta con los respaldos guardados en esta computadora.
internal class PantallaRespaldosColumna(
    private val pcs: MutableState<List<File>>,
    private val restaurarPc: MutableState<File>,
    private val trabajando: MutableState<Boolean>,
) {
@Composable
    fun ColumnScope.Contenido() {
        // With an empty list this message is the only row, and the loop below draws nothing.
        if (leerPcs(pcs).isEmpty()) Text("Ninguna todavía.", color = Pz.text2)
        leerPcs(pcs).take(20).forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Description, null, Modifier.size(18.dp), tint = Pz.text2)
                Spacer(Modifier.width(8.dp))
                // Size uses integer division, so 1500 bytes shows 1 KB and anything under 1024
                // bytes shows 0 KB.
                Text("${f.name} · ${f.length() / 1024} KB", Modifier.weight(1f), color = Pz.text, fontSize = 13.sp)
                // The match is case sensitive, so a name ending in .RSC gets no restore button.
                if (f.name.endsWith(".rsc"))
                    TextButton(onClick = { setRestaurarPc(restaurarPc, f) }, enabled = !leerTrabajando(trabajando)) { etiquetaBoton() }
            }
        }
        Boton2("Restaurar otro archivo (.rsc)…", Icons.Default.UploadFile, Modifier.padding(top = 8.dp), enabled = !leerTrabajando(trabajando)) {
            val dialogo = FileDialog(null as Frame?, "Escoge el respaldo (.rsc)", FileDialog.LOAD)
            dialogo.file = "*.rsc"
            dialogo.directory = Respaldos.carpeta.absolutePath
            // A LOAD dialog is modal, so this call blocks until the user closes it.
            dialogo.isVisible = true
            // file is null when the dialog is cancelled, so nothing is picked then.
            dialogo.file?.let { setRestaurarPc(restaurarPc, File(dialogo.directory, it)) }
        }
        Boton2("Abrir la carpeta", Icons.Default.FolderOpen, Modifier.padding(top = 8.dp)) {
            Sistema.abrir(Respaldos.carpeta)
        }
    }
}
