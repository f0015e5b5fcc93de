/*
 * Shows one card with the sum of conectados across all summaries; an empty list shows 0.
 */
package app.solvedor.pinzona.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.solvedor.pinzona.data.Panel

@Composable
fun ColumnScope.PantallaPanelConectados(lista: List<Panel.Resumen>) {
        Dato(
            titulo = "Conectados ahora",
            valor = lista.sumOf { it.conectados }.toString(),
        )
    }
