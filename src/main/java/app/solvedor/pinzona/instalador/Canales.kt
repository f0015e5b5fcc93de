package app.solvedor.pinzona.instalador

import kotlin.math.abs

/**
 * Cálculos con los canales Wi-Fi: conversión entre canal y frecuencia (MHz)
 * y análisis de congestión por canal a partir de las redes vecinas.
 */
object Canales {

    /** Canales candidatos de cada banda. */
    val CANALES_24 = listOf(1, 6, 11)
    val CANALES_5 = listOf(36, 149)

    /** Todos los canales considerados en cada banda. */
    val TODOS_24 = (1..11).toList()
    val TODOS_5 = listOf(36, 40, 44, 48, 149, 153, 157, 161, 165)

    /** Convierte un número de canal a su frecuencia central en MHz. */
    fun mhz(canal: Int): Int = when {
        // Channel 14 is not on the 5 MHz step and is handled on its own. Otherwise channel 6 gives
        // 2407 + 30 = 2437 and channel 36 gives 5000 + 180 = 5180.
        canal <= 14 -> if (canal == 14) 2484 else 2407 + 5 * canal
        else -> 5000 + 5 * canal
    }

    /**
     * Convierte una frecuencia en MHz al número de canal correspondiente.
     * Devuelve 0 si la frecuencia no corresponde a ninguna banda conocida.
     */
    fun canal(mhz: Int): Int = when (mhz) {
        in 2412..2472 -> (mhz - 2407) / 5
        // Frequencies between 2472 and 2484 fall through to else and return 0.
        2484 -> 14
        in 5000..5900 -> (mhz - 5000) / 5
        else -> 0
    }

    /** Peso de una vecina según su potencia: dBm + 100, recortado entre 1 y 70. */
    private fun peso(dbm: Int): Int = (dbm + 100).coerceIn(1, 70)

    /**
     * Ruido estimado por canal candidato de [banda], sumando el peso de las
     * vecinas que se solapan con él.
     *
     * En 2,4 GHz cada vecina a menos de 5 canales cuenta con un peso que
     * decrece con la distancia. En 5 GHz cuentan por completo las vecinas
     * entre el canal y 12 canales por encima.
     */
    fun ruido(banda: Banda, vecinas: List<Vecina>): Map<Int, Int> = when (banda) {
        Banda.B24 -> CANALES_24.associateWith { c ->
            vecinas.filter { it.mhz in 2400..2500 }.sumOf { v ->
                val d = abs(canal(v.mhz) - c)
                // Integer division rounds down. At -60 dBm the weight is 40; two channels away it
                // counts 40 * 3 / 5 = 24, and five or more away it counts 0.
                if (d < 5) peso(v.dbm) * (5 - d) / 5 else 0
            }
        }
        // For candidate 36, neighbours on channels 36 to 48 count in full. For 149, those on 149
        // to 161 count.
        Banda.B5 -> CANALES_5.associateWith { c ->
            vecinas.filter { it.mhz > 5000 && canal(it.mhz) in c..(c + 12) }.sumOf { peso(it.dbm) }
        }
    }

    /** Canal con menos ruido estimado. En empate gana el preferido de la banda. */
    fun mejor(banda: Banda, vecinas: List<Vecina>): Int {
        val r = ruido(banda, vecinas)
        // Ties on equal noise go to this channel.
        val preferido = if (banda == Banda.B24) 6 else 149
        // Sin ruido en ningún canal se usa directamente el preferido.
        return if (r.values.all { it == 0 }) preferido
        else r.entries.minWith(
            compareBy<Map.Entry<Int, Int>> { it.value }
                .thenBy { if (it.key == preferido) 0 else 1 }
        ).key
    }

    /**
     * Cantidad de vecinas que comparten congestión con [canal] en [banda]:
     * en 2,4 GHz las que están a menos de 5 canales, en 5 GHz las del mismo
     * bloque (36–48 o 149–165).
     */
    fun vecinasEn(banda: Banda, canal: Int, vecinas: List<Vecina>): Int = vecinas.count { v ->
        val c = canal(v.mhz)
        when (banda) {
            Banda.B24 -> v.mhz in 2400..2500 && abs(c - canal) < 5
            // Any candidate below 149 is treated as part of the 36–48 block.
            Banda.B5 -> if (v.mhz > 5000) c in (if (canal >= 149) 149..165 else 36..48) else false
        }
    }
}
