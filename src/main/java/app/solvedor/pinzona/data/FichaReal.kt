package app.solvedor.pinzona.data

import java.time.LocalDateTime

data class FichaReal(
    val id: String,
    val codigo: String,
    val plan: String,
    val estado: EstadoReal,
    val usado: String,
    val limite: String,
    val usd: Double?,
    val bs: Double?,
    val creada: LocalDateTime?,
    val vendedor: String?,
    val dePinZona: Boolean,
    val montos: Map<Divisa, Double> = buildMap {
        if (usd != null) put(Divisa.USD, usd)
        /**
         * A bs of zero or below is left out of montos, while any non-null usd is kept, including
         * 0.0.
         */
        if (bs != null && bs > 0.0) put(Divisa.VES, bs)
    },
    val clave: String? = null,
    /** El equipo (MAC) que la usa ahora; vacío si no está conectada. */
    val cliente: String = "",
    /** Lo que costó la ficha: la nota `PZ|…` no lo anota, así que es 0. */
    val costo: Double = 0.0,
)
