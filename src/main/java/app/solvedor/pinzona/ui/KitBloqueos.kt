package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Rt

/** Sin router elegido muestra cómo conectar uno y devuelve true: la pantalla no sigue. */
@Composable
fun NecesitaRouter(): Boolean {
    if (Rt.cfg != null) return false
    Candado(Icons.Filled.Router, Pz.blue, "Primero conecta un router",
        listOf("Agrega tu MikroTik en Routers (o escógelo si ya está) y vuelve aquí.")) {
        Boton("Ir a Routers", Icons.Filled.Router) { Nav.actual = Pantalla.Routers }
    }
    return true
}

/** El último error al leer el router elegido, si lo hay. */
@Composable
fun ErrorRouter() {
    Rt.error?.let { Aviso(it, Tipo.MAL, Modifier.padding(bottom = 12.dp)) }
}

/**
 * Sin PinZona Master, o con la prueba de [opcion] ya gastada, muestra la oferta (precio, prueba,
 * computadoras) y devuelve true: la pantalla no sigue. [opcion] es una clave de [Master.OPCIONES].
 */
@Composable
fun BloqueoMaster(opcion: String): Boolean {
    val e = Master.estado
    if (Master.permitido && e?.quedan(opcion) != 0) return false
    val nombre = Master.OPCIONES[opcion] ?: opcion
    Candado(Icons.Filled.Lock, Pz.gold, "$nombre es de PinZona Master", listOfNotNull(
        Master.agotado ?: e?.texto,
        e?.let { "Cuesta ${it.precioTexto}, y vale para ${it.maxPcs} computadoras." },
        e?.takeIf { it.pruebaDisponible }?.let { "Puedes probarlo gratis ${it.diasPrueba} días." },
    ))
    return true
}

/** Tarjeta de una pantalla cerrada: ícono en círculo, título, renglones y una acción. */
@Composable
private fun Candado(icono: ImageVector, color: Color, titulo: String, lineas: List<String>, accion: @Composable () -> Unit = {}) {
    Tarjeta(Modifier.fillMaxWidth().padding(bottom = 12.dp), 20.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
                Icon(icono, null, Modifier.size(22.dp), tint = color)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(titulo, color = Pz.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                lineas.forEach { Text(it, color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp)) }
            }
            Spacer(Modifier.width(14.dp))
            accion()
        }
    }
}
