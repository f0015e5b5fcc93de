package app.solvedor.pinzona.mikrotik

/** Configuración de marca/diseño del portal. Los valores por defecto dan el diseño base. */
data class PortalConfig(
    val negocio: String = "WiFi",
    val frase: String = "Escribe el código de tu ficha",
    val ayuda: String = "¿No tienes ficha? Pídela en el local.",
    val colorPrincipal: String = "#00CD87",
    val colorFondo: String = "#08122C",
    val colorAcento: String = "#FFD650",
    val logoBase64: String? = null,
    val logoTipo: String = "image/png",
    val pruebaGratis: Boolean = true,
    val hechoConPinZona: Boolean = true,
    val bloques: List<BloquePortal> = emptyList(),
    // Fondo: tipo, segundo color e imagen opcional.
    val fondoTipo: String = "auto",
    val colorFondo2: String = "#0E2A33",
    val fondoImagen: String? = null,
    val fondoImagenTipo: String = "image/jpeg",
    val tarjeta: Boolean = true,
    val plantilla: String = "",
    val entrada: String = "auto",
) {
    /** LOGO_MAX is the size cap for the logo, in Base64 characters. */
    companion object { const val LOGO_MAX = 24_000 } // ~24KB
}
