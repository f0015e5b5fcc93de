package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.data.PlanRouter
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.ui.Estado

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal fun durTexto(seg: Long?): String {
    if (seg == null) return "—"
    return when {
        // Whole days only from one day up: 172800 gives "2 días", 86400 gives "1 día".
        seg % 86400 == 0L && seg >= 86400 -> "${seg / 86400} ${if (seg == 86400L) "día" else "días"}"
        // 7200 gives "2 h"; 90 seconds falls through to "1 min"? No: 90 is not a multiple of 60,
        // so it goes to Rt.tiempoRos.
        seg % 3600 == 0L -> "${seg / 3600} h"
        seg % 60 == 0L -> "${seg / 60} min"
        else -> Rt.tiempoRos(seg)
    }
}

/** Vigencia del plan en lenguaje claro (en la ficha): cuánto dura, si corre o se pausa, y cuándo
 *  vence. Sin plan o sin segundos → null. */
internal fun vigenciaTexto(plan: PlanRouter?, conTiempo: Boolean): String? {
    // A plan without segundos yields null even if it has other data.
    val seg = plan?.segundos ?: return null
    // The duration is prefixed only when the caller asks, so it is not printed twice on the sheet.
    val dur = if (conTiempo) "${durTexto(seg)}: " else ""
    val frase = when {
        // Corre desde que la ficha se usa.
        plan.corrido == true -> "${dur}el tiempo corre desde que te conectas"
        else -> {
            // Caso normal: se pausa al desconectarse, con vencimiento opcional.
            val vence = plan.vence?.let { ". Vence ${durTexto(it)} despues de conectarte" }.orEmpty()
            "${dur}se pausa al desconectarte$vence"
        }
    }
    // The sentence may start with the duration or with the lowercase phrase, so only its first
    // letter is raised.
    return frase.replaceFirstChar { it.uppercase() }
}

/** El dato de UNA ficha, listo para mandarlo a la hoja. */
internal fun datosFicha(cod: String, plan: PlanRouter?, numero: Int): DatosFicha {
    // Uses the local clock at the moment the sheet is built, in 12-hour format, for example
    // "05/03/2024 3:07 PM".
    val fecha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy h:mm a"))
    val c = Estado.ficha // precio en la moneda de la ficha
    return DatosFicha(
        codigo = cod,
        plan = if (plan?.segundos != null) durTexto(plan.segundos) else plan?.bonito.orEmpty(),
        precio = if (plan?.monto != null) c.moneda.texto(plan.montos) else null,
        velocidad = plan?.velocidad?.takeIf { it.isNotBlank() },
        vigencia = vigenciaTexto(plan, !Estado.ficha.verPlan),
        fecha = fecha,
        vendedor = Rt.vendedor,
        numero = numero,
        dns = c.dns,
        clave = Rt.claveDe(cod), // clave de la ficha, si la tiene
    )
}
