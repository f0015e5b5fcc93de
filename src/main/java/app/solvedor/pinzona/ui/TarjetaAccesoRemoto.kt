/*
 * Renders the body of the remote-access card inside a column, showing an activation step while
 * config.tunel is blank and a status and deactivation step once it holds an address. Actions run
 * on the supplied scope and talk to the rest of the screen only through three caller-owned states:
 * trabajando gates the action buttons, contacto feeds the status text, and msj holds the notice
 * drawn at the end.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.data.Rt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own, so every result lands in the passed-in states and survives
 * recomposition wherever the caller keeps them.
 */
class TarjetaAccesoRemoto (
    private val config: RouterConfig,
    private val scope: CoroutineScope,
    private val trabajando: MutableState<Boolean>,
    private val contacto: MutableState<Int?>,
    private val msj: MutableState<Pair<String, Tipo>?>
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Maneja este router desde cualquier lugar con internet, sin estar " +
                    "en su WiFi.",
            color = Pz.text2
        )

        // isBlank also treats a whitespace-only address as not configured.
        if (config.tunel.isBlank()) {
            // Paso 1: solo se puede configurar estando en la red local.
            Text(
                "Para activarlo, esta computadora tiene que estar en la red del router.",
                color = Pz.text3, fontSize = 13.sp
            )
            // Enabled only while no action is running and Rt.esPro is true, which keeps double
            // clicks from launching two activations.
            Boton(
                if (trabajando.value) "Activando…" else "Activar acceso remoto",
                Icons.Filled.Public,
                Modifier.padding(top = 10.dp),
                enabled = !trabajando.value && Rt.esPro,
                onClick = remember(scope) {
                    {
                        // The lambda is remembered per scope only, but it reads the states when
                        // clicked, so it always sees their current values.
                        hacer(scope, trabajando, msj, consultaContacto(contacto))
                    }
                }
            )
            // The Pro notice stays hidden when ModoVendedora.activo is set, even for non-Pro
            // users.
            if (!Rt.esPro && !ModoVendedora.activo) {
                Text(
                    "El acceso remoto es de PinZona Pro.",
                    color = Pz.gold, fontSize = 13.sp
                )
            }
        } else {
            // Paso 2: túnel listo — estado de contacto y desactivación.
            val texto = when (val s = contacto.value) {
                // Values from 0 to 120 count as online; above that, minutes come from integer
                // division, so 185 shows "hace 3 min".
                null -> "Revisando…"
                -1 -> "El router todavía no se ha conectado al servidor."
                in 0..120 -> "El router está en línea con el servidor."
                else -> "Última vez en línea hace ${s / 60} min."
            }
            Text(texto, color = Pz.text, modifier = Modifier.padding(top = 6.dp))
            Text(
                "Dirección en la red de PinZona: ${config.tunel}",
                color = Pz.text3, fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Boton2(
                    "Revisar", Icons.Filled.Refresh,
                    onClick = remember(scope) {
                        {
                            // This button ignores trabajando, so it can still be used while an
                            // action is running; the awaited value replaces contacto.
                            scope.launch {
                                contacto.value = Rt.contactoRemoto()
                            }
                        }
                    }
                )
                Boton2(
                    "Desactivar", Icons.Filled.LinkOff,
                    color = Pz.red,
                    enabled = !trabajando.value,
                    onClick = remember(scope) {
                        {
                            // The block's last expression, the text string, is its return value.
                            hacer(scope, trabajando, msj) {
                                Rt.desactivarRemoto()
                                "Acceso remoto desactivado."
                            }
                        }
                    }
                )
            }
        }

        // The notice sits after both steps, so it stays visible across the switch from activation
        // to status.
        msj.value?.let { (texto, tipo) ->
            Aviso(texto, tipo, Modifier.padding(top = 10.dp))
        }
    }
}
