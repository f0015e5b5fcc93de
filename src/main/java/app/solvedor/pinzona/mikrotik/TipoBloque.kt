/*
 * Lists block kinds, each with a display label and two flags; obligatorio defaults to false and
 * unico to true, so most entries set neither.
 */
package app.solvedor.pinzona.mikrotik

enum class TipoBloque(
    val nombre: String,
    val obligatorio: Boolean = false,
    val unico: Boolean = true,
) {
    LOGO("Logo"),
    TITULO("Nombre del negocio"),
    FRASE("Frase"),
    /**
     * CODIGO is the only entry with obligatorio set to true.
     */
    CODIGO("Código de la ficha", obligatorio = true),
    PRUEBA("Prueba gratis"),
    MIS_FICHAS("Mis fichas"),
    /**
     * BANNER, TEXTO, IMAGEN and SEPARADOR are the only entries with unico set to false.
     */
    BANNER("Banner o promoción", unico = false),
    TEXTO("Texto", unico = false),
    PRECIOS("Precios"),
    PAGO("Cómo pagar"),
    WHATSAPP("Botón WhatsApp"),
    REDES("Redes sociales"),
    HORARIO("Horario y ubicación"),
    REGLAS("Reglas de uso"),
    IMAGEN("Imagen", unico = false),
    SEPARADOR("Separador", unico = false),
    AYUDA("Texto de ayuda"),
    PIE("Hecho con PinZona"),
}
