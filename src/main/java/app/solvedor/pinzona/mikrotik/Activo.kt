package app.solvedor.pinzona.mikrotik

/** Un cliente conectado ahora al MikroTik. */
data class Activo(
    val usuario: String,
    /** IP del cliente. */
    val ip: String,
    /** MAC del cliente. */
    val mac: String,
    /** Tiempo de la sesión. */
    val tiempo: String,
    /** Lo que le queda del plan, ya formateado como texto; vacío si no se pudo. */
    val queda: String,
    /** Bytes de entrada. 0 si no se pudo. */
    val bytesIn: Long = 0L,
    /** Bytes de salida. 0 si no se pudo. */
    val bytesOut: Long = 0L,
    /** Nombre a mostrar; en blanco si no se sabe. */
    val nombre: String = "",
    /** Bajada del plan; 0 si no se pudo leer. */
    val bajada: Long = 0L,
    /** Subida del plan; 0 si no se pudo leer. */
    val subida: Long = 0L,
)
