package app.solvedor.pinzona.data

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Permisos de un vendedor: si es admin (puede todo), qué módulos puede ver,
 * un tope y, opcional, una fecha de vencimiento.
 */
data class PermisosVendedor(
    val admin: Boolean = false,
    val modulos: Set<String> = setOf("ventas"),
    val tope: Int = 0,
    val vence: String = ""      // fecha "aaaa-mm-dd" en que caducan estos permisos; vacío = no caducan
) {
    /** Días que le quedan a estos permisos, o null si no caducan (o la fecha no se puede leer). */
    val diasParaVencer: Long?
        get() = try {
            // Counts whole days from today to the date, so it turns negative once the date has
            // passed (yesterday gives -1). An empty or malformed date makes the parse throw, which
            // is reported as null.
            ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(vence))
        } catch (e: Throwable) { null }

    /**
     * An admin passes every check, whatever is in the module set.
     */
    fun puede(m: String) = admin || m in modulos

    /**
     * Uses the same keys that de() reads back, so a saved object round-trips.
     */
    fun json() = JSONObject()
        .put("admin", admin)
        .put("modulos", JSONArray(modulos.toList()))
        .put("tope", tope)
        .put("vence", vence)

    companion object {
        /** Los módulos que se le pueden marcar (etiqueta + lo que deja hacer). */
        val MODULOS = listOf(
            "ventas" to (tr("Ver sus ventas") to tr("Lo que vendió él")),
            "ventas_todas" to (tr("Ver todas las ventas") to tr("Las de todo el negocio")),
            "disenar" to (tr("Diseñar la ficha") to tr("Cambiar lo que sale impreso en su teléfono")),
            "planes" to (tr("Planes y precios") to tr("Crear y cambiar planes")),
            "router" to (tr("Herramientas del router") to tr("WiFi, hotspot, equipos conectados…")),
            "agregar" to
                (tr("Configurar MikroTik") to
                    tr("Agrega routers nuevos con acceso remoto; se descuentan de tu licencia")),
        )

        /** Lee los permisos guardados de un vendedor (tolera datos viejos o vacíos). */
        fun de(j: JSONObject?): PermisosVendedor = if (j == null)
            // When an object exists but has no module array, the set stays empty, not "ventas".
            // Any date not exactly ten characters long is dropped to mean no expiry.
            PermisosVendedor()  // sin permisos guardados = solo ventas (el mínimo)
        else PermisosVendedor(
            admin = j.optBoolean("admin"),
            modulos = j.optJSONArray("modulos")?.let { a ->
                (0 until a.length()).map { a.optString(it) }.toSet()
            } ?: emptySet(),
            tope = j.optInt("tope", 0),
            vence = j.optString("vence").let { if (it.length == 10) it else "" },
        )
    }
}
