package app.solvedor.pinzona.ui

import androidx.compose.runtime.Composable
import app.solvedor.pinzona.data.Respaldos
import java.text.SimpleDateFormat
import java.util.Date

/** Un respaldo del router: nombre, fecha y tamaño; solo un .backup se restaura. */
@Composable
fun FilaRespaldo(a: Respaldos.Archivo, ocupado: Boolean, onRestaurar: () -> Unit) =
    Fila(a.nombre, "${a.fecha} · ${formatearBytes(a.tamano.toLongOrNull() ?: 0)}") {
        // Only .backup files get the restore action; other files are listed only. A size that does
        // not parse as a number shows as "0 B".
        if (a.nombre.endsWith(".backup")) FilitaAccion("Restaurar", COLORES_PINZONA.naranja, ocupado, onRestaurar)
    }

/** 1536 → "1,5 KB". */
fun formatearBytes(b: Long): String = when {
    // 1 shl 20 = 1048576 bytes. For example, 3145728 gives "3,0 MB", with the decimal point
    // swapped for a comma.
    b >= 1 shl 20 -> "%.1f MB".format(b / 1048576.0).replace('.', ',')
    b >= 1 shl 10 -> "%.1f KB".format(b / 1024.0).replace('.', ',')
    else -> "$b B"
}

/** Milisegundos → "dd/MM/yyyy HH:mm". */
fun fechaBonita(ms: Long): String = SimpleDateFormat("dd/MM/yyyy HH:mm").format(Date(ms))
