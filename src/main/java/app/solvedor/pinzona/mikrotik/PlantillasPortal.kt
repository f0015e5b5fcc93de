/*
 * Builds a fixed catalogue of portal design templates and merges a chosen one into the user's
 * current portal configuration. When the object is initialized, each template's block list is
 * assembled through base, which puts logo, title and phrase blocks first, and through bk, which
 * fills block defaults and draws ids from the shared nextId counter. aplicar is the only function
 * that reads the catalogue. It starts from the template's config, keeps the user's business data,
 * carries over the user's WhatsApp and price texts, and gives every block a new id above the
 * user's highest one. aplicar builds copies of the template's blocks, so the templates in lista
 * stay as they are.
 */
package app.solvedor.pinzona.mikrotik

/**
 * Plantillas de diseño prediseñadas. Cada una trae colores, tipo de fondo y un
 * conjunto de bloques ya acomodado.
 *
 * Al aplicar una plantilla se CONSERVAN los datos que el usuario ya llenó
 * (negocio, frase, ayuda, logo, prueba gratis, "hecho con"). Los bloques
 * WHATSAPP y PRECIOS reciben el texto que el usuario ya escribió, para no
 * obligarlo a retipearlo al cambiar de plantilla.
 */
object PlantillasPortal {

    /**
     * A named design preset. aplicar writes nombre into the resulting config's plantilla field.
     * The block ids inside cfg are replaced whenever the preset is applied, so they never reach
     * the user's config.
     */
    data class Plantilla(
        val nombre: String,
        val descripcion: String,
        val cfg: PortalConfig
    )

    // Ids de los bloques de las plantillas; debe inicializarse antes que la lista.
    private var nextId = 100L

    /**
     * Twelve templates, each with three blocks from base (logo, title, phrase) followed by its own
     * blocks. Every template includes CODIGO and MIS_FICHAS, and only Minimal passes grande =
     * false. Kotlin evaluates the arguments to arrayOf before it calls base, so a template's extra
     * blocks take ids before its logo, title and phrase blocks. For example, in Clásico the five
     * extra blocks get ids 100 to 104, and LOGO, TITULO and FRASE get 105, 106 and 107. The ids
     * therefore do not follow the order of the list.
     */
    val lista: List<Plantilla> = listOf(
        Plantilla(
            "Clásico PinZona",
            "Azul noche con verde, como siempre",
            PortalConfig(
                colorPrincipal = "#00CD87",
                colorFondo = "#08122C",
                colorAcento = "#FFD650",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.PRUEBA),
                    bk(TipoBloque.AYUDA),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Elegante",
            "Negro y dorado, para licorerías y bares",
            PortalConfig(
                colorPrincipal = "#E8B83A",
                colorFondo = "#0B0B0F",
                colorAcento = "#FFE7A0",
                fondoTipo = "degradado",
                colorFondo2 = "#1E1606",
                bloques = base(arrayOf(
                    bk(TipoBloque.SEPARADOR),
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.PRECIOS, titulo = "Nuestros planes",
                        texto = "1 hora = 0,50 $\n1 día = 2,00 $\n7 días = 8,00 $"),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.AYUDA),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Playa",
            "Turquesa y arena, fresco y alegre",
            PortalConfig(
                colorPrincipal = "#22C3E6",
                colorFondo = "#0E3A4A",
                colorAcento = "#FFD18A",
                fondoTipo = "degradado",
                colorFondo2 = "#0A6E7A",
                bloques = base(arrayOf(
                    bk(TipoBloque.BANNER, "🌴 ¡Bienvenido!",
                        "Conéctate y comparte tus fotos de la playa",
                        fondo = "#FFD18A"),
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.PRUEBA),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.WHATSAPP),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Fiesta",
            "Morado y rosado, para eventos y discotecas",
            PortalConfig(
                colorPrincipal = "#FF5FA2",
                colorFondo = "#1A0B2E",
                colorAcento = "#A970FF",
                fondoTipo = "degradado",
                colorFondo2 = "#3A0E4A",
                bloques = base(arrayOf(
                    bk(TipoBloque.BANNER, "🎉 Promo de la noche", "2 horas al precio de 1",
                        color = "#FFFFFF", fondo = "#A970FF"),
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.REDES, texto = "Instagram: @tunegocio"),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Minimal",
            "Limpio y sencillo, sin tarjeta",
            PortalConfig(
                colorPrincipal = "#FFFFFF",
                colorFondo = "#111214",
                colorAcento = "#C3CCE0",
                fondoTipo = "color",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.AYUDA)), grande = false), tarjeta = false)
        ),
        Plantilla(
            "Cafetería",
            "Café y crema, cálido",
            PortalConfig(
                colorPrincipal = "#D49B5A",
                colorFondo = "#2A1A10",
                colorAcento = "#F3D9B1",
                fondoTipo = "degradado",
                colorFondo2 = "#120A05",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.HORARIO, texto = "Lunes a sábado 7:00 a. m. a 8:00 p. m."),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.PRUEBA),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Bodega",
            "Verde y amarillo, para el negocio del barrio",
            PortalConfig(
                colorPrincipal = "#78C846",
                colorFondo = "#10261C",
                colorAcento = "#FFD650",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.PRECIOS, titulo = "Fichas",
                        texto = "30 minutos = 0,30 $\n1 hora = 0,50 $\n1 día = 2,00 $"),
                    bk(TipoBloque.PAGO, texto = "Pago Móvil: 0102 · 0414-0000000 · V-00000000"),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Gamer",
            "Negro con neón, para cibers y zonas gamer",
            PortalConfig(
                colorPrincipal = "#00F0FF",
                colorFondo = "#05060A",
                colorAcento = "#FF2BD6",
                fondoTipo = "degradado",
                colorFondo2 = "#140022",
                bloques = base(arrayOf(
                    bk(TipoBloque.BANNER, "⚡ BAJA PING", "Planes rápidos para jugar",
                        color = "#05060A", fondo = "#00F0FF"),
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.PRECIOS, titulo = "",
                        texto = "1 hora = 0,50 $\n3 horas = 1,20 $"),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.REGLAS, texto = "No se permiten descargas de torrents"),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Natural",
            "Verde hoja, tranquilo",
            PortalConfig(
                colorPrincipal = "#3DBE6E",
                colorFondo = "#0D2A1A",
                colorAcento = "#C8F2A0",
                fondoTipo = "degradado",
                colorFondo2 = "#071A10",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.PRUEBA),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.TEXTO, texto = "Gracias por preferirnos 🌿"),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Rosa",
            "Rosado suave, para tiendas y peluquerías",
            PortalConfig(
                colorPrincipal = "#FF8FB8",
                colorFondo = "#2A0E1E",
                colorAcento = "#FFD1E3",
                fondoTipo = "degradado",
                colorFondo2 = "#4A1030",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.REDES, texto = "Instagram: @tunegocio"),
                    bk(TipoBloque.WHATSAPP),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Noche",
            "Azul profundo con estrellas de color",
            PortalConfig(
                colorPrincipal = "#4C8DFF",
                colorFondo = "#060B1F",
                colorAcento = "#9EC1FF",
                fondoTipo = "degradado",
                colorFondo2 = "#101A44",
                bloques = base(arrayOf(
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.PRUEBA),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.AYUDA),
                    bk(TipoBloque.PIE))))
        ),
        Plantilla(
            "Rojo vivo",
            "Rojo intenso, llama la atención",
            PortalConfig(
                colorPrincipal = "#FF4D4D",
                colorFondo = "#2A0A0A",
                colorAcento = "#FFC857",
                fondoTipo = "degradado",
                colorFondo2 = "#120303",
                bloques = base(arrayOf(
                    bk(TipoBloque.BANNER, "🔥 Oferta",
                        "Ficha de 1 día a precio especial",
                        color = "#2A0A0A", fondo = "#FFC857"),
                    bk(TipoBloque.CODIGO),
                    bk(TipoBloque.MIS_FICHAS),
                    bk(TipoBloque.PAGO, texto = "Pago Móvil o efectivo en caja"),
                    bk(TipoBloque.PIE))))
        )
    )

    /**
     * Fills in the defaults for every property the templates leave out: empty strings, size 1,
     * alignment 1 and visible. It passes the values to BloquePortal by position, so the order of
     * the parameters here must match that constructor. Each call takes the current nextId and then
     * increments it, so ids are unique across the whole catalogue.
     */
    private fun bk(
        tipo: TipoBloque, titulo: String = "", texto: String = "",
        color: String = "", fondo: String = "",
        tamano: Int = 1, alinear: Int = 1,
        visible: Boolean = true
    ) = BloquePortal(tipo, visible, titulo, texto, color, fondo, tamano, alinear, id = nextId++)

    /** Logo, título y frase al inicio, seguidos de los bloques extra. */
    private fun base(extra: Array<BloquePortal>, grande: Boolean = true): List<BloquePortal> =
        listOf(
            bk(TipoBloque.LOGO),
            bk(TipoBloque.TITULO,
                tamano = if (grande) 2 else 1),
            bk(TipoBloque.FRASE)
        ) + extra

    /**
     * Aplica [p] sobre la configuración actual [actual]: toma su diseño pero
     * CONSERVA negocio, frase, ayuda, logo, prueba gratis y "hecho con". Los
     * bloques WHATSAPP y PRECIOS reciben el texto que el usuario ya escribió.
     */
    fun aplicar(p: Plantilla, actual: PortalConfig): PortalConfig {
        // Only the first WHATSAPP block in the current config counts. If there is no such block,
        // the safe call yields null and orEmpty turns that into "", which the isNotBlank check
        // below then ignores.
        val waUsuario = actual.bloques.firstOrNull { it.tipo == TipoBloque.WHATSAPP }?.texto.orEmpty()
        // Same rule as above for the first PRICES block. If the chosen template has no block of
        // this type, the user's text is not carried into the result.
        val preciosUsuario = actual.bloques.firstOrNull { it.tipo == TipoBloque.PRECIOS }?.texto.orEmpty()
        // New ids start just above the highest id among the user's current blocks, so none of them
        // repeats an existing id. For example, current ids 3, 7 and 12 give new ids 13, 14 and so
        // on. A config with no blocks starts at 1.
        var idx = 1L + (actual.bloques.maxOfOrNull { it.id } ?: 0L)
        // The result keeps the template's block order and count exactly. Blocks the user had but
        // the template lacks are dropped.
        val bloques = p.cfg.bloques.map { b ->
            val b2 = when {
                // A blank user text, including one made only of spaces, leaves the template's own
                // text in place. Otherwise the user's text replaces it, while the template's
                // title, colours and other fields are kept.
                b.tipo == TipoBloque.WHATSAPP && waUsuario.isNotBlank() -> b.copy(texto = waUsuario)
                // Same rule as the WhatsApp case: the user's price list replaces the template's
                // sample list only when it is not blank.
                b.tipo == TipoBloque.PRECIOS && preciosUsuario.isNotBlank() -> b.copy(texto = preciosUsuario)
                else -> b
            }
            // Every block gets a new id, including the ones that were not changed. copy returns a
            // new instance, so the shared template in lista keeps its original ids for later
            // calls.
            b2.copy(id = idx++)
        }
        // The result starts from the template's config, so every field not listed here comes from
        // the template: colours, background type, gradient and tarjeta. Only the listed fields are
        // taken from actual. plantilla records which template was applied.
        return p.cfg.copy(
            negocio = actual.negocio,
            frase = actual.frase,
            ayuda = actual.ayuda,
            logoBase64 = actual.logoBase64,
            logoTipo = actual.logoTipo,
            pruebaGratis = actual.pruebaGratis,
            hechoConPinZona = actual.hechoConPinZona,
            bloques = bloques,
            plantilla = p.nombre
        )
    }
}
