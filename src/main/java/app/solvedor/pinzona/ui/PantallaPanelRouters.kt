/*
 * Card counting online routers out of the total, green only when every one is online.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.solvedor.pinzona.data.Panel

@Composable
fun ColumnScope.PantallaPanelRouters(lista: List<Panel.Resumen>) {
        Dato(
            titulo = "Routers en línea",
            valor = "${lista.count { it.enLinea }} de ${lista.size}",
            color =
                if (lista.all { it.enLinea }) {
                    // An empty list passes all(), so it shows green with "0 de 0".
                    Pz.green
                } else {
                    Pz.red
                },
        )
    }
