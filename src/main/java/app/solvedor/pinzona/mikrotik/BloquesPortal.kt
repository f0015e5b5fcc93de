/*
 * Builds the login.html page for a MikroTik HotSpot from the ordered block list and settings in
 * PortalConfig. login sends each entry of cfg.bloques through html, which turns a block into an
 * HTML fragment. If the list has no CODIGO block, login adds the fixed login form at the end. It
 * then wraps the body with PlantillaPortal.cabeza and the CSS from cssFondo. User text passes
 * through esc, colors through PlantillaPortal.color and images through img before they reach the
 * page. The {{...}} placeholders and the router's $(...) variables are left in the output as
 * written. pesoImagenes and imagenesCaben let a caller check the total base64 size against
 * IMAGENES_MAX.
 */
package app.solvedor.pinzona.mikrotik

/**
 * Generación de HTML/CSS del portal a partir de bloques y ajustes ([PortalConfig]).
 */
object BloquesPortal {

    /** Tope de imágenes en base64 dentro de login.html. */
    const val IMAGENES_MAX = 30_000
    /**
     * Anchored at both ends and limited to the standard base64 alphabet plus '=' padding. A value
     * with quotes, spaces, newlines or the url-safe '-' and '_' fails, and img rejects it instead
     * of placing it in an attribute or a CSS url().
     */
    private val B64 = Regex("^[A-Za-z0-9+/=]+$")

    /** Bloques por defecto. */
    fun porDefecto(cfg: PortalConfig = PortalConfig()): List<BloquePortal> = listOf(
        BloquePortal(TipoBloque.LOGO, id = 1L),
        BloquePortal(TipoBloque.TITULO, id = 2L),
        BloquePortal(TipoBloque.FRASE, id = 3L),
        BloquePortal(TipoBloque.CODIGO, id = 4L),
        BloquePortal(TipoBloque.PRUEBA, visible = cfg.pruebaGratis, id = 5L),
        BloquePortal(TipoBloque.AYUDA, id = 6L),
        BloquePortal(TipoBloque.PIE, visible = cfg.hechoConPinZona, id = 7L),
    )

    // ── Imágenes: peso y sanitizado ──

    /** Cuánto ocupan en login.html todas las imágenes (logo + fondo + bloques visibles). */
    fun pesoImagenes(cfg: PortalConfig): Int =
        (cfg.logoBase64?.length ?: 0) +
            (cfg.fondoImagen?.length ?: 0) +
            cfg.bloques.filter { it.visible }.sumOf { it.imagen?.length ?: 0 }

    /**
     * The limit includes the maximum itself. For example, a 20,000-character logo plus a
     * 10,000-character background, with no visible block images, adds up to 30,000 and fits; one
     * more character does not. Images of hidden blocks are not counted, because html renders
     * nothing for them.
     */
    fun imagenesCaben(cfg: PortalConfig) = pesoImagenes(cfg) <= IMAGENES_MAX

    /** data-URI sanitizada (whitelist de MIME y caracteres) o null si no es segura de embeber. */
    private fun img(b64: String?, tipo: String?): String? {
        // Each image is checked on its own against the same limit, so one image longer than 30,000
        // characters is dropped even if imagenesCaben is never called. The length test runs before
        // the regex, so oversized strings are never scanned.
        if (b64.isNullOrBlank() || b64.length > IMAGENES_MAX || !b64.matches(B64)) return null
        // A null or unlisted MIME type falls back to image/jpeg and the image is kept. Only the
        // three listed strings can end up in the data URI, so tipo cannot add its own text to it.
        val t = tipo?.takeIf { it in setOf("image/png", "image/jpeg", "image/webp") } ?: "image/jpeg"
        return "data:$t;base64,$b64"
    }

    // ── Texto ──

    /** Escape HTML de [PlantillaPortal.esc] y además { } como entidades. */
    private fun esc(s: String): String = PlantillaPortal.esc(s)
        .replace("{", "&#123;").replace("}", "&#125;")

    /** Cada línea no vacía del bloque, escapada y unida con <br>. */
    private fun lineas(s: String): String = s.lines().map { it.trim() }.filter { it.isNotEmpty() }
        .joinToString("<br>") { esc(it) }

    /**
     * Builds the inline style for text blocks. A color is added only when PlantillaPortal.color
     * returns something non-empty for b.color. Alignment 0 means left, 2 means right and any other
     * value means center. The font size is picked from porDefecto by b.tamano.
     */
    private fun estilo(b: BloquePortal, porDefecto: List<Int>): String {
        val css = mutableListOf<String>()
        PlantillaPortal.color(b.color, "").takeIf { it.isNotEmpty() }?.let { css += "color:$it" }
        css += "text-align:" + when (b.alinear) { 0 -> "left"; 2 -> "right"; else -> "center" }
        // coerceIn keeps the index inside the three-element lists that html passes, so bad sizes
        // never throw. With listOf(18, 22, 30), tamano 5 gives 30px and tamano -1 gives 18px.
        css += "font-size:" + porDefecto[b.tamano.coerceIn(0, 2)] + "px"
        return css.joinToString(";")
    }

    /** Solo dígitos; con 0 inicial o 10 dígitos se antepone 58; con menos de 10 dígitos → null. */
    private fun telefonoWa(t: String): String? {
        // Drops everything except digits, so '+', spaces, dashes, brackets and letters disappear.
        // For example, "0414-1234567" becomes the 11 digits 04141234567.
        val d = t.filter { it.isDigit() }
        if (d.length < 10) return null
        return when {
            // The leading-zero test comes before the length test. 04141234567 loses its zero and
            // becomes 584141234567. A 10-digit 4141234567 also becomes 584141234567. Eleven or
            // more digits with no leading zero are used as typed.
            d.startsWith("0") -> "58" + d.drop(1)
            d.length == 10 -> "58$d"
            else -> d
        }
    }

    // ── Bloque → HTML ──

    fun html(b: BloquePortal, cfg: PortalConfig): String {
        // A hidden block renders as an empty string, except CODIGO. CODIGO carries the login form,
        // so it is always emitted even when marked invisible.
        if (!b.visible && b.tipo != TipoBloque.CODIGO) return ""
        return when (b.tipo) {
            TipoBloque.LOGO -> "{{LOGO}}\n"
            // Blank text falls back to the {{NEGOCIO}} placeholder. Custom text is cut to 60
            // characters before escaping, so the entities that esc adds do not count toward that
            // limit.
            TipoBloque.TITULO -> "<h1 style=\"${estilo(b, listOf(18, 22, 30))}\">" +
                (if (b.texto.isNotBlank()) esc(b.texto.take(60)) else "{{NEGOCIO}}") + "</h1>\n"
            TipoBloque.FRASE -> "<p class=\"sub\" style=\"${estilo(b, listOf(13, 15, 18))}\">" +
                (if (b.texto.isNotBlank()) esc(b.texto.take(120)) else "{{FRASE}}") + "</p>\n"
            // The fixed fragment ignores the block's own text, color and size fields.
            TipoBloque.CODIGO -> CODIGO_HTML
            // PRUEBA_HTML is wrapped in $(if trial == 'yes'). A visible PRUEBA block therefore
            // shows nothing unless the router offers a trial.
            TipoBloque.PRUEBA -> PRUEBA_HTML
            // Renders a container that starts hidden. The JS_MIS script, which login adds only for
            // a visible MIS_FICHAS block, fills pzMisL and shows the container only when saved
            // fichas exist.
            TipoBloque.MIS_FICHAS -> {
                val titulo = b.titulo.ifBlank { "Tus fichas en este teléfono" }
                "<div id=\"pzMis\" style=\"display:none\">" +
                    "<p class=\"sub\" style=\"margin:16px 0 0\">${esc(titulo)}</p>" +
                    "<div id=\"pzMisL\"></div></div>\n"
            }
            // The title is cut to 80 characters and shown in bold. The text is cut to 240
            // characters and split into lines. The <br> between them appears only when both are
            // present; if both are blank, an empty colored box is still emitted.
            TipoBloque.BANNER -> {
                // An empty or rejected background color falls back to the {{ACENTO}} placeholder,
                // while the text color has a fixed default. The banner's font size comes from the
                // .pz-ban rule, not from tamano.
                val fondo = PlantillaPortal.color(b.fondo, "").ifEmpty { "{{ACENTO}}" }
                val texto = PlantillaPortal.color(b.color, "#1E1606")
                // Same alignment mapping as estilo, and the two must be changed together: 0 means
                // left, 2 means right, anything else means center.
                val alin = when (b.alinear) { 0 -> "left"; 2 -> "right"; else -> "center" }
                "<div class=\"pz-ban\" style=\"background:$fondo;color:$texto;text-align:$alin\">" +
                    (if (b.titulo.isNotBlank()) "<b>${esc(b.titulo.take(80))}</b>" else "") +
                    (if (b.texto.isNotBlank()) (if (b.titulo.isNotBlank()) "<br>" else "") +
                        lineas(b.texto.take(240)) else "") + "</div>\n"
            }
            // These five types share one layout. Only TEXTO has no default title. The other four
            // always show at least their default heading, even with empty text.
            TipoBloque.PAGO, TipoBloque.HORARIO, TipoBloque.REGLAS, TipoBloque.REDES, TipoBloque.TEXTO -> {
                val titulo = b.titulo.ifBlank {
                    when (b.tipo) {
                        TipoBloque.PAGO -> "Cómo pagar"
                        TipoBloque.HORARIO -> "Horario"
                        TipoBloque.REGLAS -> "Reglas de uso"
                        TipoBloque.REDES -> "Síguenos"
                        else -> ""
                    }
                }
                // Because the other four types always get a default title, this empty result can
                // only happen for a TEXTO block with a blank title and blank text.
                if (titulo.isBlank() && b.texto.isBlank()) "" else
                    "<div class=\"pz-txt\" style=\"${estilo(b, listOf(13, 15, 17))}\">" +
                    (if (titulo.isNotBlank()) "<b>${esc(titulo.take(80))}</b><br>" else "") +
                    lineas(b.texto.take(500)) + "</div>\n"
            }
            // Each line is split at the first '=', ':' or '·' it contains, giving a label and a
            // price. At most 12 rows are kept. "1 hora = 1$" gives ("1 hora", "1$"), and "2h: 3 =
            // x" splits at ':' into ("2h", "3 = x").
            TipoBloque.PRECIOS -> {
                val filas = b.texto.lines()
                    .mapNotNull { l ->
                        val i = l.indexOfAny(charArrayOf('=', ':', '·'))
                        // i <= 0 drops both lines with no separator (-1) and lines that start with
                        // one (0, an empty label). The filter after it drops labels made only of
                        // spaces.
                        if (i <= 0) null else l.substring(0, i).trim() to l.substring(i + 1).trim()
                    }.filter { it.first.isNotEmpty() }.take(12)
                // With no valid rows, the whole block disappears, including its title.
                if (filas.isEmpty()) "" else {
                    "<div class=\"pz-precios\">" +
                    (if (b.titulo.isNotBlank()) "<p class=\"sub\" style=\"margin:14px 0 4px\">${esc(b.titulo.take(80))}</p>" else "") +
                    filas.joinToString("") { (p, m) ->
                        "<div class=\"row\"><span>${esc(p.take(40))}</span><b style=\"color:{{ACENTO}}\">${esc(m.take(30))}</b></div>"
                    } + "</div>\n"
                }
            }
            // If telefonoWa finds fewer than 10 digits, the early return makes html produce
            // nothing for this block. The number contains only digits, so it goes into the href as
            // is. The label is escaped and cut to 60 characters.
            TipoBloque.WHATSAPP -> {
                val num = telefonoWa(b.texto) ?: return ""
                val et = b.titulo.ifBlank { "Pide tu ficha por WhatsApp" }
                "<a class=\"pz-wa\" href=\"https://wa.me/$num\">${esc(et.take(60))}</a>\n"
            }
            // If img rejects the image (blank, over the limit or containing characters outside the
            // alphabet), the block renders nothing.
            TipoBloque.IMAGEN -> img(b.imagen, b.imagenTipo)
                ?.let { "<img class=\"pz-img\" alt=\"\" src=\"$it\">\n" } ?: ""
            TipoBloque.SEPARADOR -> "<hr class=\"pz-sep\">\n"
            // Text from the block replaces the {{AYUDA}} placeholder. It keeps its line breaks as
            // <br> and is cut to 200 characters.
            TipoBloque.AYUDA -> "<p class=\"foot\" style=\"margin-top:14px\">" +
                (if (b.texto.isNotBlank()) lineas(b.texto.take(200)) else "{{AYUDA}}") + "</p>\n"
            // Shown only when the block is visible and cfg.hechoConPinZona is also true. Turning
            // that flag off later hides the footer even if the block itself is still marked
            // visible.
            TipoBloque.PIE -> if (cfg.hechoConPinZona) "<p class=\"foot\">{{PIE}}</p>\n" else ""
        }
    }

    // ── CSS: estilos de los bloques + fondo ──

    fun cssFondo(cfg: PortalConfig): String = buildString {
        // The block classes come first, then the body background rule, then the optional card
        // override.
        append(CSS_EXTRA)
        val fo = PlantillaPortal.color(cfg.colorFondo, "#08122C")
        // If colorFondo2 is missing or rejected, the second gradient color is derived from fo by
        // PlantillaPortal.mezclar.
        val fo2 = PlantillaPortal.color(cfg.colorFondo2, PlantillaPortal.mezclar(fo, -0.45))
        // Any other fondoTipo, or "foto" with an image that img rejects, adds no body background
        // rule here.
        when (cfg.fondoTipo) {
            "degradado" -> append("body{background:$fo;background:linear-gradient(160deg,$fo,$fo2)}")
            "color" -> append("body{background:$fo}")
            "foto" -> img(cfg.fondoImagen, cfg.fondoImagenTipo)?.let {
                // The plain color declaration comes first. It stays in effect when the browser
                // cannot use the gradient line, and the dark overlay gradient is drawn over the
                // photo.
                append("body{background:$fo;background:linear-gradient(rgba(0,0,0,.45),rgba(0,0,0,.55)),url($it) center/cover no-repeat}")
            }
        }
        // With tarjeta off, the card drops its background and border, so the blocks sit directly
        // on the page background.
        if (!cfg.tarjeta) append(".card{background:transparent;border:0}")
    }

    /**
     * Styles for the classes that html emits: banner, text blocks, price list, WhatsApp button,
     * image and separator. Class names here and in html must match.
     */
    private const val CSS_EXTRA = ".pz-ban{border-radius:14px;padding:12px;margin:12px 0;font-size:15px}" +
        ".pz-txt{color:#C3CCE0;margin:12px 0;line-height:1.45}.pz-txt b{color:#fff}" +
        ".pz-precios{margin:8px 0}" +
        ".pz-wa{display:block;margin-top:12px;padding:13px;border-radius:14px;background:#25D366;color:#fff;text-decoration:none;font-weight:700}" +
        ".pz-img{display:block;max-width:100%;border-radius:14px;margin:12px auto}" +
        ".pz-sep{border:0;border-top:1px solid rgba(255,255,255,.15);margin:16px 0}"

    // ── Entradas de login.html ──

    /** La página de login entera; si no hay bloque de código, el formulario se añade al final. */
    fun login(cfg: PortalConfig): String {
        // Blocks render in list order. The form is appended only when no CODIGO block exists at
        // all; a hidden CODIGO block still counts, because html renders it anyway.
        val cuerpo = cfg.bloques.joinToString("") { html(it, cfg) }
            .let { if (cfg.bloques.any { b -> b.tipo == TipoBloque.CODIGO }) it else it + CODIGO_HTML }
        // JS_MIS reads document.forms.login and calls pzEntrar. Both always come from CODIGO_HTML,
        // because the line above guarantees the form is present.
        val bloqueMis = if (cfg.bloques.any { it.tipo == TipoBloque.MIS_FICHAS && it.visible })
            "<script>$JS_MIS</script>" else ""
        // The styles go into the head through cabeza. The scripts come after main, so they run
        // once the form and the pzMis container already exist.
        return PlantillaPortal.cabeza("{{NEGOCIO}}", "<style>${cssFondo(cfg)}</style>") +
            "<main class=\"card\">$cuerpo</main>$bloqueMis</body></html>\n"
    }

    // ── Fragmentos fijos ──

    /**
     * Formulario de entrada: PIN o usuario+clave según {{ENTRADA}}. Si el router manda chap-id,
     * la clave se envía como MD5(chap-id+clave+chap-challenge). Tras un error con un código sin
     * clave, reintenta solo usando el código como clave.
     */
    internal val CODIGO_HTML = "$(if error)<div class=\"err\" id=\"pzErr\">$(error)</div>$(endif)\n<div class=\"tabs\" id=\"pzTabs\" style=\"display:none\"><b id=\"pzT1\" onclick=\"pzVer('pin')\">PIN</b><b id=\"pzT2\" onclick=\"pzVer('clave')\">Usuario y clave</b></div>\n<form name=\"login\" action=\"$(link-login-only)\" method=\"post\" onsubmit=\"return pzEntrar(this,false)\">\n<input type=\"hidden\" name=\"dst\" value=\"$(link-orig)\"><input type=\"hidden\" name=\"popup\" value=\"false\"><input type=\"hidden\" name=\"password\">\n<input class=\"code\" id=\"c\" name=\"username\" type=\"text\" inputmode=\"numeric\" autocomplete=\"off\" autocorrect=\"off\" autocapitalize=\"characters\" spellcheck=\"false\" placeholder=\"C\u00f3digo\" value=\"$(username)\" required autofocus>\n<input class=\"code\" id=\"pzClave\" type=\"text\" autocomplete=\"off\" autocorrect=\"off\" autocapitalize=\"characters\" spellcheck=\"false\" placeholder=\"Clave\" style=\"display:none\">\n<button type=\"submit\">Conectarme</button>\n</form>\n<script>var pzChap=null;$(if chap-id)pzChap=['$(chap-id)','$(chap-challenge)'];$(endif)</script><script>function pzMd5(s){function a(x,y){var l=(x&65535)+(y&65535);return((x>>16)+(y>>16)+(l>>16))<<16|l&65535}function r(n,c){return n<<c|n>>>32-c}function q(f,b,c,d,x,s,t){return a(r(a(a(b,f),a(x,t)),s),c)}function F(b,c,d,e,x,s,t){return q(c&d|~c&e,b,c,d,x,s,t)}function G(b,c,d,e,x,s,t){return q(c&e|d&~e,b,c,d,x,s,t)}function H(b,c,d,e,x,s,t){return q(c^d^e,b,c,d,x,s,t)}function I(b,c,d,e,x,s,t){return q(d^(c|~e),b,c,d,x,s,t)}var n=s.length,w=[],i;for(i=0;i<n;i++)w[i>>2]|=(s.charCodeAt(i)&255)<<i%4*8;w[n>>2]|=128<<n%4*8;w[(n+8>>6)*16+14]=n*8;var A=1732584193,B=-271733879,C=-1732584194,D=271733878;for(i=0;i<w.length;i+=16){var o=A,p=B,u=C,v=D;for(var j=0;j<16;j++)w[i+j]|=0;\nA=F(A,B,C,D,w[i],7,-680876936);D=F(D,A,B,C,w[i+1],12,-389564586);C=F(C,D,A,B,w[i+2],17,606105819);B=F(B,C,D,A,w[i+3],22,-1044525330);A=F(A,B,C,D,w[i+4],7,-176418897);D=F(D,A,B,C,w[i+5],12,1200080426);C=F(C,D,A,B,w[i+6],17,-1473231341);B=F(B,C,D,A,w[i+7],22,-45705983);A=F(A,B,C,D,w[i+8],7,1770035416);D=F(D,A,B,C,w[i+9],12,-1958414417);C=F(C,D,A,B,w[i+10],17,-42063);B=F(B,C,D,A,w[i+11],22,-1990404162);A=F(A,B,C,D,w[i+12],7,1804603682);D=F(D,A,B,C,w[i+13],12,-40341101);C=F(C,D,A,B,w[i+14],17,-1502002290);B=F(B,C,D,A,w[i+15],22,1236535329);\nA=G(A,B,C,D,w[i+1],5,-165796510);D=G(D,A,B,C,w[i+6],9,-1069501632);C=G(C,D,A,B,w[i+11],14,643717713);B=G(B,C,D,A,w[i],20,-373897302);A=G(A,B,C,D,w[i+5],5,-701558691);D=G(D,A,B,C,w[i+10],9,38016083);C=G(C,D,A,B,w[i+15],14,-660478335);B=G(B,C,D,A,w[i+4],20,-405537848);A=G(A,B,C,D,w[i+9],5,568446438);D=G(D,A,B,C,w[i+14],9,-1019803690);C=G(C,D,A,B,w[i+3],14,-187363961);B=G(B,C,D,A,w[i+8],20,1163531501);A=G(A,B,C,D,w[i+13],5,-1444681467);D=G(D,A,B,C,w[i+2],9,-51403784);C=G(C,D,A,B,w[i+7],14,1735328473);B=G(B,C,D,A,w[i+12],20,-1926607734);\nA=H(A,B,C,D,w[i+5],4,-378558);D=H(D,A,B,C,w[i+8],11,-2022574463);C=H(C,D,A,B,w[i+11],16,1839030562);B=H(B,C,D,A,w[i+14],23,-35309556);A=H(A,B,C,D,w[i+1],4,-1530992060);D=H(D,A,B,C,w[i+4],11,1272893353);C=H(C,D,A,B,w[i+7],16,-155497632);B=H(B,C,D,A,w[i+10],23,-1094730640);A=H(A,B,C,D,w[i+13],4,681279174);D=H(D,A,B,C,w[i],11,-358537222);C=H(C,D,A,B,w[i+3],16,-722521979);B=H(B,C,D,A,w[i+6],23,76029189);A=H(A,B,C,D,w[i+9],4,-640364487);D=H(D,A,B,C,w[i+12],11,-421815835);C=H(C,D,A,B,w[i+15],16,530742520);B=H(B,C,D,A,w[i+2],23,-995338651);\nA=I(A,B,C,D,w[i],6,-198630844);D=I(D,A,B,C,w[i+7],10,1126891415);C=I(C,D,A,B,w[i+14],15,-1416354905);B=I(B,C,D,A,w[i+5],21,-57434055);A=I(A,B,C,D,w[i+12],6,1700485571);D=I(D,A,B,C,w[i+3],10,-1894986606);C=I(C,D,A,B,w[i+10],15,-1051523);B=I(B,C,D,A,w[i+1],21,-2054922799);A=I(A,B,C,D,w[i+8],6,1873313359);D=I(D,A,B,C,w[i+15],10,-30611744);C=I(C,D,A,B,w[i+6],15,-1560198380);B=I(B,C,D,A,w[i+13],21,1309151649);A=I(A,B,C,D,w[i+4],6,-145523070);D=I(D,A,B,C,w[i+11],10,-1120210379);C=I(C,D,A,B,w[i+2],15,718787259);B=I(B,C,D,A,w[i+9],21,-343485551);\nA=a(A,o);B=a(B,p);C=a(C,u);D=a(D,v)}var h='',k=[A,B,C,D];for(i=0;i<16;i++)h+=('0'+(k[i>>2]>>>i%4*8&255).toString(16)).slice(-2);return h}\nfunction pzVer(s){var k=document.getElementById('pzClave'),c=document.getElementById('c'),t=document.getElementById('pzTabs');if(!k||!c)return;var q=s=='clave';\nk.style.display=q?'':'none';k.required=q;if(!q)k.value='';c.placeholder=q?'Usuario':'C\u00f3digo';c.setAttribute('inputmode',q?'text':'numeric');\nvar a=document.getElementById('pzT1'),b=document.getElementById('pzT2');if(a)a.className=q?'':'on';if(b)b.className=q?'on':'';\nvar L=document.getElementById('pzL');if(L)L.style.display=q?'none':'';var l=document.getElementById('pzTC');if(l&&(q||(t&&t.style.display=='')))l.style.display='none';try{sessionStorage.setItem('pzTab',s)}catch(x){}}\nfunction pzModo(m){var t=document.getElementById('pzTabs'),l=document.getElementById('pzTC');if(m=='ambos'){if(t)t.style.display='';var s='pin';try{s=sessionStorage.getItem('pzTab')||'pin'}catch(x){}pzVer(s)}\nelse if(m=='clave')pzVer('clave');else{pzVer('pin');if(l)l.style.display='none'}}\nfunction pzEntrar(f,k){var u=f.username.value.replace(/\\s+/g,'');f.username.value=u;var kb=document.getElementById('pzClave'),kv=kb?kb.value.replace(/\\s+/g,''):'';var c=kv?kv:(k?u:'');\nf.password.value=(window.pzChap&&pzChap[0])?pzMd5(pzChap[0]+c+pzChap[1]):c;\ntry{sessionStorage.setItem('pzU',u);sessionStorage.setItem('pzK',(k||kv)?'1':'0')}catch(e){}return true}\n(function(){var e=document.getElementById('pzErr');if(!e)return;try{var f=document.forms.login,u=f.username.value.replace(/\\s+/g,'');\nif(u&&sessionStorage.getItem('pzU')===u&&sessionStorage.getItem('pzK')==='0'){e.innerHTML='Conectando\u2026';window.pzReintento=1;setTimeout(function(){pzEntrar(f,true);f.submit()},2500)}}catch(x){}})();</script>\n<span class=\"small\" id=\"pzL\" onclick=\"var c=document.getElementById('c');c.setAttribute('inputmode','text');c.blur();c.focus();this.style.display='none'\">\u00bfTu c\u00f3digo tiene letras?</span>\n<span class=\"small\" id=\"pzTC\" onclick=\"document.getElementById('pzClave').style.display='';document.getElementById('pzClave').focus();this.style.display='none'\">\u00bfTu ficha tiene clave?</span><script>pzModo('{{ENTRADA}}')</script>\n"

    /** Botón de prueba gratis, solo cuando el HotSpot la ofrece (trial == 'yes'). */
    internal val PRUEBA_HTML =
        "\$(if trial == 'yes')<a class=\"btn2 prueba\" href=\"\$(link-login-only)?dst=\$(link-orig-esc)" +
            "&amp;username=T-\$(mac-esc)\">Probar gratis unos minutos</a>\$(endif)\n"

    /**
     * Recuerda en localStorage las últimas fichas usadas en este teléfono (máx. 5, sin repetir)
     * y ofrece un botón por ficha para reconectar; si el login dio error, esa ficha se quita,
     * salvo que quede el reintento con el código como clave (ese reintento no pasa por el submit).
     */
    private const val JS_MIS = "(function(){try{var f=document.forms.login,w=document.getElementById('pzMis');if(!f||!w)return;var L=[];try{L=JSON.parse(localStorage.getItem('pzMis')||'[]')||[]}catch(x){L=[]}\nfunction g(){try{localStorage.setItem('pzMis',JSON.stringify(L))}catch(x){}}\nvar e=document.getElementById('pzErr'),u=f.username.value.replace(/\\s+/g,'');if(e&&u&&!window.pzReintento){var n=[];for(var i=0;i<L.length;i++)if(L[i]!==u)n.push(L[i]);L=n;g()}\nif(f.addEventListener)f.addEventListener('submit',function(){var c=f.username.value.replace(/\\s+/g,'');if(!c)return;var n=[c];for(var i=0;i<L.length&&n.length<5;i++)if(L[i]!==c)n.push(L[i]);L=n;g()},false);\nif(!L.length)return;var d=document.getElementById('pzMisL');for(var j=0;j<L.length;j++){(function(c){var a=document.createElement('a');a.className='btn2';a.href='#';a.appendChild(document.createTextNode('Reconectar con '+c));a.onclick=function(){f.username.value=c;if(pzEntrar(f,false))f.submit();return false};d.appendChild(a)})(L[j])}w.style.display='block'}catch(x){}})();"

}
