package app.solvedor.pinzona.mikrotik

/** Formatea un tiempo total en segundos como `[Nd]hh:mm:ss`. */
object TiempoRos {
    /**
     * 90061 s gives "1d01:01:01", and 3599 s gives "00:59:59" with no day part.
     */
    fun tiempo(seg: Long): String {
        val d = seg / 86400
        val r = seg % 86400
        val hms = "%02d:%02d:%02d".format(r / 3600, r % 3600 / 60, r % 60)
        return if (d > 0L) "${d}d$hms" else hms
    }
}
