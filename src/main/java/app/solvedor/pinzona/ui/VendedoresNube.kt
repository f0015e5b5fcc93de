package app.solvedor.pinzona.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.data.Nube
import app.solvedor.pinzona.data.PermisosVendedor
import app.solvedor.pinzona.data.RouterNube
import app.solvedor.pinzona.data.VendedorCuenta
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lee de la nube los vendedores con cuenta, el tope del plan y los routers de la cuenta; si falla, lo dice en [msj]. */
internal fun leerVendedoresCuenta(scope: CoroutineScope, lista: MutableState<List<VendedorCuenta>>, max: MutableIntState, msj: MutableState<Pair<String, Tipo>?>, routers: MutableState<List<RouterNube>>) {
    // Both calls share one runCatching. If either one fails, nothing is updated, and the list that
    // did arrive is also dropped.
    scope.launch {
        runCatching { Nube.vendedores() to Nube.routers() }.onSuccess { (v, r) ->
            lista.value = v.first; max.intValue = v.second; routers.value = r
        }.onFailure { e -> msj.value = (e.message ?: "No se pudo") to Tipo.MAL }
    }
}

/** Vendedores con cuenta en la nube: la lista, agregar o editar (permisos y routers), borrar y cerrar sus sesiones. */
@Composable
internal fun VendedoresNube() {
    val scope = rememberCoroutineScope()
    val lista = remember { mutableStateOf<List<VendedorCuenta>>(emptyList()) }
    // -1 means the limit has not been read yet. The plan line stays hidden until a value of 0 or
    // more arrives.
    val max = remember { mutableIntStateOf(-1) }
    val routers = remember { mutableStateOf<List<RouterNube>>(emptyList()) }
    val msj = remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    val nueva = remember { mutableStateOf(false) }
    val editar = remember { mutableStateOf<VendedorCuenta?>(null) }
    val borrar = remember { mutableStateOf<VendedorCuenta?>(null) }
    // Runs once each time this screen enters the composition. The coroutine is started in the
    // remembered scope.
    LaunchedEffect(Unit) { leerVendedoresCuenta(scope, lista, max, msj, routers) }
    if (max.intValue >= 0) Text("Tu plan permite ${max.intValue} vendedores.", color = Pz.text2, fontSize = 13.sp)
    // The list starts empty, so this line also shows while loading and after a failed read.
    if (lista.value.isEmpty()) Text("Todavía no hay vendedores con cuenta.", color = Pz.text3, fontSize = 13.sp)
    lista.value.forEach { v ->
        Fila(v.nombre + if (v.activo) "" else " (suspendido)", "${v.usuario} · último acceso: ${v.ultimoAcceso ?: "nunca"}") {
            // Editing clears nueva and "Nuevo vendedor" clears editar, so at most one form is
            // open.
            TextoBoton("Editar") { editar.value = v; nueva.value = false }
            TextoBoton("Borrar", color = Pz.red) { borrar.value = v }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
        Boton2("Nuevo vendedor", Icons.Filled.PersonAdd) { nueva.value = true; editar.value = null }
        // The true argument passed by the next button is what also suspends the vendors. This one
        // only closes their sessions.
        Boton2("Cerrar sus sesiones") { scope.launch { cerrarSesiones(false, msj, scope, lista, max, routers) } }
        Boton2("Cerrar y suspender a todos", color = Pz.red) { scope.launch { cerrarSesiones(true, msj, scope, lista, max, routers) } }
    }
    msj.value?.let { Aviso(it.first, it.second, Modifier.padding(top = 8.dp)) }
    if (nueva.value || editar.value != null) {
        val v = editar.value
        // Una clave para cada vendedor editado, así el formulario empieza con sus datos.
        key(v?.id) {
            FormVendedor(v, routers.value, cancelar = { nueva.value = false; editar.value = null }) { nombre, usuario, clave, rs, perm ->
                scope.launch { guardarVendedor(v?.id, nombre, usuario, clave, rs, perm, editar, msj, nueva, scope, lista, max, routers) }
            }
        }
    }
    borrar.value?.let { v ->
        Confirmar("¿Borrar a ${v.nombre}?", "Ya no podrá entrar con «${v.usuario}».", "Sí, borrar",
            onConfirmar = { borrar.value = null; scope.launch { borrarVendedor(v, msj, scope, lista, max, routers) } },
            onCancelar = { borrar.value = null })
    }
}

/** Nombre, usuario, clave, permisos y routers de un vendedor (nuevo si [v] es null). */
@Composable
private fun FormVendedor(v: VendedorCuenta?, routers: List<RouterNube>, cancelar: () -> Unit, guardar: (String, String, String, List<Int>, PermisosVendedor) -> Unit) {
    val nombre = remember { mutableStateOf(v?.nombre ?: "") }
    val usuario = remember { mutableStateOf(v?.usuario ?: "") }
    // The password field always starts empty, even when editing. An empty value is what keeps the
    // old password.
    val clave = remember { mutableStateOf("") }
    val perm = remember { mutableStateOf(v?.permisos ?: PermisosVendedor()) }
    // Sin lista propia, todos los routers de la cuenta (cuando llegan de la nube).
    val rs = remember(routers) { mutableStateOf(v?.routers ?: routers.map { it.id }) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(if (v == null) "Nuevo vendedor" else "Editar a ${v.nombre}", color = Pz.text, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Campo("Nombre", nombre.value) { nombre.value = it }
            Campo("Usuario", usuario.value) { usuario.value = it }
            Campo(if (v == null) "Clave" else "Clave nueva (vacía: la misma)", clave.value, password = true) { clave.value = it }
        }
        Casilla("Administrador", "Puede todo, como tú.", perm.value.admin) { perm.value = perm.value.copy(admin = it) }
        // Marking admin only hides the module boxes. The modules already chosen stay in perm and
        // are saved too.
        if (!perm.value.admin) PermisosVendedor.MODULOS.forEach { (m, t) ->
            Casilla(t.first, t.second, m in perm.value.modulos) {
                perm.value = perm.value.copy(modulos = if (it) perm.value.modulos + m else perm.value.modulos - m)
            }
        }
        if (routers.isNotEmpty()) Text("Routers que ve", color = Pz.text2, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        routers.forEach { r ->
            Casilla(r.nombre, r.host, r.id in rs.value) { rs.value = if (it) rs.value + r.id else rs.value - r.id }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            // Name and user are trimmed, but the password is passed exactly as typed.
            Boton("Guardar vendedor") { guardar(nombre.value.trim(), usuario.value.trim(), clave.value, rs.value, perm.value) }
            TextoBoton("Cancelar", color = Pz.text2, onClick = cancelar)
        }
    }
}

/** Una casilla que se marca tocando la fila: título y explicación. */
@Composable
private fun Casilla(titulo: String, sub: String, marcado: Boolean, onChange: (Boolean) -> Unit) {
    // Checkbox gets a null onCheckedChange, so the clickable row is what toggles it.
    Row(Modifier.fillMaxWidth().clickable { onChange(!marcado) }.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(marcado, null, colors = CheckboxDefaults.colors(checkedColor = Pz.green))
        Column {
            Text(titulo, color = Pz.text, fontSize = 14.sp)
            Text(sub, color = Pz.text2, fontSize = 12.sp)
        }
    }
}
