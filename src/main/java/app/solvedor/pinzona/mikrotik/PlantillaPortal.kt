package app.solvedor.pinzona.mikrotik

/**
 * Genera la página cautiva (hotspot) que se publica en el Mikrotik.
 *
 * Sustituye la plantilla genérica del router por unos HTML propios, personalizables,
 * que cargan localmente (sin CDN, sin iconos externos). El usuario elige nombre del
 * negocio, la marca y el tipo de entrada.
 */
object PlantillaPortal {

    /** Carpeta del Mikrotik donde se guarda la plantilla. */
    const val CARPETA = "pinzona-portal"

    /** Nombre del archivo marca del portal publicado. */
    const val MARCA_SIN_CLAVE = "pz-portal-v7.txt"

    /** Si hay planes con clave; decide la entrada por defecto ("ambos" o "pin"). */
    @Volatile
    var hayPlanesConClave: Boolean = false

    /** Archivos que se escriben en la carpeta. Los nombres reemplazan a los del router. */
    val ARCHIVOS = listOf(
        "login.html", "alogin.html", "status.html", "logout.html",
        "error.html", "rlogin.html", "redirect.html", "errors.txt"
    )

    /** Pie de página con el texto {{PIE}}. */
    private const val PIE = "<p class=\"foot\">{{PIE}}</p>"

    /**
     * The default logo is an inline SVG. It is used whenever no valid base64 image is configured,
     * so the portal never loads an external file.
     */
    const val LOGO_PZ = "<svg class=\"logo\" viewBox=\"0 0 120 80\"><defs><linearGradient id=\"g\" x1=\"0\" y1=\"0\" x2=\"1\" y2=\"1\"><stop offset=\"0\" stop-color=\"#00CD87\"/><stop offset=\".55\" stop-color=\"#78C846\"/><stop offset=\"1\" stop-color=\"#E2C83C\"/></linearGradient></defs><path d=\"M10 6h78a7 7 0 0 0 14 0h8a6 6 0 0 1 6 6v56a6 6 0 0 1-6 6h-8a7 7 0 0 0-14 0H10a6 6 0 0 1-6-6V12a6 6 0 0 1 6-6z\" fill=\"url(#g)\"/><g fill=\"none\" stroke=\"#08122C\" stroke-width=\"6\" stroke-linecap=\"round\"><path d=\"M22 36a30 30 0 0 1 44 0\"/><path d=\"M30 45a19 19 0 0 1 28 0\"/></g><circle cx=\"44\" cy=\"56\" r=\"5\" fill=\"#08122C\"/><path d=\"M95 22v40\" stroke=\"#08122C\" stroke-width=\"3\" stroke-dasharray=\"3 5\"/></svg>"

    /**
     * JavaScript del login: MD5 en JS puro para responder al desafío CHAP, pestañas
     * "PIN" / "Usuario y clave", y reintento automático usando el código como clave
     * cuando el router devuelve un error.
     */
    const val JS_PIN = "function pzMd5(s){function a(x,y){var l=(x&65535)+(y&65535);return((x>>16)+(y>>16)+(l>>16))<<16|l&65535}function r(n,c){return n<<c|n>>>32-c}function q(f,b,c,d,x,s,t){return a(r(a(a(b,f),a(x,t)),s),c)}function F(b,c,d,e,x,s,t){return q(c&d|~c&e,b,c,d,x,s,t)}function G(b,c,d,e,x,s,t){return q(c&e|d&~e,b,c,d,x,s,t)}function H(b,c,d,e,x,s,t){return q(c^d^e,b,c,d,x,s,t)}function I(b,c,d,e,x,s,t){return q(d^(c|~e),b,c,d,x,s,t)}var n=s.length,w=[],i;for(i=0;i<n;i++)w[i>>2]|=(s.charCodeAt(i)&255)<<i%4*8;w[n>>2]|=128<<n%4*8;w[(n+8>>6)*16+14]=n*8;var A=1732584193,B=-271733879,C=-1732584194,D=271733878;for(i=0;i<w.length;i+=16){var o=A,p=B,u=C,v=D;for(var j=0;j<16;j++)w[i+j]|=0;\nA=F(A,B,C,D,w[i],7,-680876936);D=F(D,A,B,C,w[i+1],12,-389564586);C=F(C,D,A,B,w[i+2],17,606105819);B=F(B,C,D,A,w[i+3],22,-1044525330);A=F(A,B,C,D,w[i+4],7,-176418897);D=F(D,A,B,C,w[i+5],12,1200080426);C=F(C,D,A,B,w[i+6],17,-1473231341);B=F(B,C,D,A,w[i+7],22,-45705983);A=F(A,B,C,D,w[i+8],7,1770035416);D=F(D,A,B,C,w[i+9],12,-1958414417);C=F(C,D,A,B,w[i+10],17,-42063);B=F(B,C,D,A,w[i+11],22,-1990404162);A=F(A,B,C,D,w[i+12],7,1804603682);D=F(D,A,B,C,w[i+13],12,-40341101);C=F(C,D,A,B,w[i+14],17,-1502002290);B=F(B,C,D,A,w[i+15],22,1236535329);\nA=G(A,B,C,D,w[i+1],5,-165796510);D=G(D,A,B,C,w[i+6],9,-1069501632);C=G(C,D,A,B,w[i+11],14,643717713);B=G(B,C,D,A,w[i],20,-373897302);A=G(A,B,C,D,w[i+5],5,-701558691);D=G(D,A,B,C,w[i+10],9,38016083);C=G(C,D,A,B,w[i+15],14,-660478335);B=G(B,C,D,A,w[i+4],20,-405537848);A=G(A,B,C,D,w[i+9],5,568446438);D=G(D,A,B,C,w[i+14],9,-1019803690);C=G(C,D,A,B,w[i+3],14,-187363961);B=G(B,C,D,A,w[i+8],20,1163531501);A=G(A,B,C,D,w[i+13],5,-1444681467);D=G(D,A,B,C,w[i+2],9,-51403784);C=G(C,D,A,B,w[i+7],14,1735328473);B=G(B,C,D,A,w[i+12],20,-1926607734);\nA=H(A,B,C,D,w[i+5],4,-378558);D=H(D,A,B,C,w[i+8],11,-2022574463);C=H(C,D,A,B,w[i+11],16,1839030562);B=H(B,C,D,A,w[i+14],23,-35309556);A=H(A,B,C,D,w[i+1],4,-1530992060);D=H(D,A,B,C,w[i+4],11,1272893353);C=H(C,D,A,B,w[i+7],16,-155497632);B=H(B,C,D,A,w[i+10],23,-1094730640);A=H(A,B,C,D,w[i+13],4,681279174);D=H(D,A,B,C,w[i],11,-358537222);C=H(C,D,A,B,w[i+3],16,-722521979);B=H(B,C,D,A,w[i+6],23,76029189);A=H(A,B,C,D,w[i+9],4,-640364487);D=H(D,A,B,C,w[i+12],11,-421815835);C=H(C,D,A,B,w[i+15],16,530742520);B=H(B,C,D,A,w[i+2],23,-995338651);\nA=I(A,B,C,D,w[i],6,-198630844);D=I(D,A,B,C,w[i+7],10,1126891415);C=I(C,D,A,B,w[i+14],15,-1416354905);B=I(B,C,D,A,w[i+5],21,-57434055);A=I(A,B,C,D,w[i+12],6,1700485571);D=I(D,A,B,C,w[i+3],10,-1894986606);C=I(C,D,A,B,w[i+10],15,-1051523);B=I(B,C,D,A,w[i+1],21,-2054922799);A=I(A,B,C,D,w[i+8],6,1873313359);D=I(D,A,B,C,w[i+15],10,-30611744);C=I(C,D,A,B,w[i+6],15,-1560198380);B=I(B,C,D,A,w[i+13],21,1309151649);A=I(A,B,C,D,w[i+4],6,-145523070);D=I(D,A,B,C,w[i+11],10,-1120210379);C=I(C,D,A,B,w[i+2],15,718787259);B=I(B,C,D,A,w[i+9],21,-343485551);\nA=a(A,o);B=a(B,p);C=a(C,u);D=a(D,v)}var h='',k=[A,B,C,D];for(i=0;i<16;i++)h+=('0'+(k[i>>2]>>>i%4*8&255).toString(16)).slice(-2);return h}\nfunction pzVer(s){var k=document.getElementById('pzClave'),c=document.getElementById('c'),t=document.getElementById('pzTabs');if(!k||!c)return;var q=s=='clave';\nk.style.display=q?'':'none';k.required=q;if(!q)k.value='';c.placeholder=q?'Usuario':'C\u00f3digo';c.setAttribute('inputmode',q?'text':'numeric');\nvar a=document.getElementById('pzT1'),b=document.getElementById('pzT2');if(a)a.className=q?'':'on';if(b)b.className=q?'on':'';\nvar L=document.getElementById('pzL');if(L)L.style.display=q?'none':'';var l=document.getElementById('pzTC');if(l&&(q||(t&&t.style.display=='')))l.style.display='none';try{sessionStorage.setItem('pzTab',s)}catch(x){}}\nfunction pzModo(m){var t=document.getElementById('pzTabs'),l=document.getElementById('pzTC');if(m=='ambos'){if(t)t.style.display='';var s='pin';try{s=sessionStorage.getItem('pzTab')||'pin'}catch(x){}pzVer(s)}\nelse if(m=='clave')pzVer('clave');else{pzVer('pin');if(l)l.style.display='none'}}\nfunction pzEntrar(f,k){var u=f.username.value.replace(/\\s+/g,'');f.username.value=u;var kb=document.getElementById('pzClave'),kv=kb?kb.value.replace(/\\s+/g,''):'';var c=kv?kv:(k?u:'');\nf.password.value=(window.pzChap&&pzChap[0])?pzMd5(pzChap[0]+c+pzChap[1]):c;\ntry{sessionStorage.setItem('pzU',u);sessionStorage.setItem('pzK',(k||kv)?'1':'0')}catch(e){}return true}\n(function(){var e=document.getElementById('pzErr');if(!e)return;try{var f=document.forms.login,u=f.username.value.replace(/\\s+/g,'');\nif(u&&sessionStorage.getItem('pzU')===u&&sessionStorage.getItem('pzK')==='0'){e.innerHTML='Conectando\u2026';setTimeout(function(){pzEntrar(f,true);f.submit()},2500)}}catch(x){}})();"

    /** Color hex válido (#RRGGBB). */
    private val HEX = Regex("^#[0-9A-Fa-f]{6}$")

    // ---- Plantillas HTML ----
    // Sustituciones disponibles: {{NEGOCIO}} {{FRASE}} {{AYUDA}} {{ENTRADA}} {{C1}} {{C2}} {{FONDO1}} {{FONDO2}}
    // {{FONDO}} {{ACENTO}} {{BRILLO1}} {{BRILLO2}} {{PRUEBA}} {{PIE}} {{LOGO}} (svg o <img>). El resto ($(...)) lo llena MikroTik.

    /** Valores sustituibles derivados de la configuración del usuario. */
    fun valores(cfg: PortalConfig): Map<String, String> {
        // color() trims and upper-cases valid input. Anything that is not exactly #RRGGBB falls
        // back to the default, so mezclar and rgba never see a bad value.
        val c1 = color(cfg.colorPrincipal, "#00CD87")
        val fondo = color(cfg.colorFondo, "#08122C")
        val acento = color(cfg.colorAcento, "#FFD650")
        // Logo: solo base64 de imagen conocida, pequeña, con alfabeto base64 (esc() no lo toca).
        val logoB64 = cfg.logoBase64?.takeIf {
            // The cap of LOGO_MAX characters and the plain base64 alphabet keep the logo small, and
            // they mean the value can go into the src attribute without escaping. A quote, angle
            // bracket or $ cannot get past this check.
            it.isNotBlank() && it.length <= PortalConfig.LOGO_MAX && it.matches(Regex("^[A-Za-z0-9+/=]+$"))
        }
        // Only PNG, JPEG and WebP go into the data URI. Any other or unknown type falls back to
        // image/png rather than dropping the logo.
        val logoMime = cfg.logoTipo.takeIf { it in setOf("image/png", "image/jpeg", "image/webp") } ?: "image/png"
        val logo = if (logoB64 != null) {
            // alt vacío (no el nombre).
            "<img class=\"logo\" alt=\"\" src=\"data:$logoMime;base64,$logoB64\">"
        } else LOGO_PZ
        // The free-text fields are escaped and cut to length, to 60, 120 and 200 characters. A
        // blank business name becomes "WiFi". The colour and logo values are already checked, so
        // they are inserted as they are.
        return mapOf(
            "NEGOCIO" to esc(cfg.negocio.ifBlank { "WiFi" }.take(60)),
            "FRASE" to esc(cfg.frase.take(120)),
            "AYUDA" to esc(cfg.ayuda.take(200)),
            "ENTRADA" to entradaReal(cfg.entrada),
            "C1" to c1,
            "C2" to mezclar(c1, -0.25),
            "FONDO1" to mezclar(fondo, 0.08),
            "FONDO2" to mezclar(fondo, -0.45),
            "FONDO" to fondo,
            "ACENTO" to acento,
            "BRILLO1" to rgba(acento, 0.18),
            "BRILLO2" to rgba(c1, 0.16),
            "PRUEBA" to if (cfg.pruebaGratis) "block" else "none",
            "PIE" to if (cfg.hechoConPinZona) "Hecho con PinZona" else "",
            "LOGO" to logo
        )
    }

    /** Deja la entrada pedida si es conocida; si no, "ambos" cuando hay planes con clave y "pin" si no. */
    fun entradaReal(e: String): String = when (e) {
        "pin", "ambos", "clave" -> e
        else -> if (hayPlanesConClave) "ambos" else "pin"
    }

    /** Sustituye {{TOKEN}} por su valor; deja intactas las $(variables) de MikroTik. */
    fun rellenar(plantilla: String, v: Map<String, String>): String =
        Regex("\\{\\{([A-Z0-9]+)\\}\\}").replace(plantilla) { v[it.groupValues[1]] ?: "" }

    /** Devuelve el mapa archivo → contenido listo para escribir en el Mikrotik. */
    fun archivos(cfg: PortalConfig): Map<String, String> {
        // The values are worked out once and shared by every file, so all the pages use the same
        // colours, name and logo.
        val v = valores(cfg)
        // Con bloques configurados, login.html se arma con BloquesPortal.
        val base = plantillas().toMutableMap()
        // Custom blocks replace only login.html. The other pages keep the built-in markup, and all
        // of them still go through the same {{TOKEN}} substitution.
        if (cfg.bloques.isNotEmpty()) base["login.html"] = BloquesPortal.login(cfg)
        // Substitution runs once over the finished text. Any {{TOKEN}} left in a value is
        // therefore not expanded again, and tokens with no entry in the map become empty.
        return base.mapValues { rellenar(it.value, v) }
    }

    /**
     * Renderiza un archivo de la plantilla con valores de EJEMPLO, para ver cómo quedará de verdad.
     * Los $(tokens) sin ejemplo quedan vacíos.
     */
    fun vistaPrevia(cfg: PortalConfig, pagina: String = "login.html"): String {
        val archivos = archivos(cfg)
        // An unknown page name gives an empty string rather than an error.
        val base = archivos[pagina] ?: return ""
        // Los archivos ya vienen renderizados (tokens {{X}} → valor, excepto las $(vars) de MikroTik).
        // Aquí solo se traducen las variables $(...) con valores de ejemplo, como hace el router.
        var html = base
        // These example values mimic the router's own variables. On login.html username is left
        // empty so the field shows its placeholder, while the other pages show a sample ticket
        // number.
        val ejemplo = mapOf(
            "link-login-only" to "#", "link-login" to "#", "link-logout" to "#", "link-status" to "#", "link-redirect" to "#",
            "link-orig" to "", "link-orig-esc" to "", "mac-esc" to "",
            "username" to (if (pagina == "login.html") "" else "84921736"),
            "error" to "",
            "session-time-left" to "2h 30m", "uptime" to "1h 05m", "bytes-out-nice" to "350 MiB",
            "hostname" to "login.wifi", "refresh-timeout-secs" to "60"
        )
        // Prueba gratis visible en la vista previa.
        html = Regex("\\\$\\(if trial == 'yes'\\)(.*?)\\\$\\(endif\\)", RegexOption.DOT_MATCHES_ALL).replace(html) { it.groupValues[1] }
        // The trial branch of status.html is dropped in favour of the $(else) part, so the preview
        // shows a paid ticket with the example username rather than the trial line. This must run
        // before the generic if/else pass, whose [a-z-]+ name cannot match the "== 'trial'" test.
        html = Regex("\\\$\\(if login-by == 'trial'\\)(.*?)\\\$\\(else\\)(.*?)\\\$\\(endif\\)", RegexOption.DOT_MATCHES_ALL).replace(html) { it.groupValues[2] }
        // $(if variable) ... $(else) ... $(endif) → con ejemplo presente se queda el bloque "if", si no el "else".
        html = Regex("\\\$\\(if ([a-z-]+)\\)(.*?)(?:\\\$\\(else\\)(.*?))?\\\$\\(endif\\)", RegexOption.DOT_MATCHES_ALL).replace(html) { m ->
            val v = ejemplo[m.groupValues[1]]
            // An empty example value counts as absent, so link-orig, mac-esc, error and username
            // on login.html all fall to the else branch. When there is no $(else), group 3 is an
            // empty string and the whole block vanishes.
            if (!v.isNullOrEmpty()) m.groupValues[2] else m.groupValues[3]
        }
        // $(variable) simple → su valor de ejemplo (o vacío).
        html = Regex("\\\$\\(([a-z-]+)\\)").replace(html) { ejemplo[it.groupValues[1]] ?: "" }
        // Que no recargue sola mientras el usuario mira.
        return html.replace("<meta http-equiv=\"refresh\"", "<meta name=\"x-no-refresh\"")
    }

    /** Color válido o el de respaldo. */
    fun color(s: String, def: String): String =
        if (HEX.matches(s.trim())) s.trim().uppercase() else def

    /** Mezcla un color hexadecimal hacia blanco (f>0) o hacia negro (f<0). */
    fun mezclar(hex: String, f: Double): String {
        // This expects a checked #RRGGBB string, such as the output of color(). Any other input
        // throws NumberFormatException.
        val n = hex.removePrefix("#").toInt(16)
        // A positive f moves each channel toward 255, for example 0x08 with f=0.08 gives
        // 8+247*0.08=27 (0x1B). A negative f scales toward 0, for example 0xCD with f=-0.25 gives
        // 205*0.75=153 (0x99). toInt truncates, so the results round down.
        fun ch(x: Int): Int = if (f >= 0) (x + (255 - x) * f).toInt() else (x * (1 + f)).toInt()
        // Channels are taken from bits 16–23, 8–15 and 0–7. For f between -1 and 1 each result
        // stays within 0..255, so %02X always gives two digits.
        return "#%02X%02X%02X".format(ch((n shr 16) and 0xFF), ch((n shr 8) and 0xFF), ch(n and 0xFF))
    }

    /** Color hexadecimal a rgba con la opacidad dada (para brillos y veladuras). */
    fun rgba(hex: String, a: Double): String {
        // This has the same precondition as mezclar, a validated six-digit hex colour. The alpha
        // value is printed as the Double exactly as given, for example 0.18.
        val n = hex.removePrefix("#").toInt(16)
        // For #FFD650 with a=0.18 this gives "rgba(255,214,80,0.18)".
        return "rgba(${(n shr 16) and 0xFF},${(n shr 8) and 0xFF},${n and 0xFF},$a)"
    }

    /** Escapa caracteres que rompen la plantilla o el JavaScript del portal. */
    fun esc(s: String): String = buildString {
        // The text is trimmed first, so leading or trailing spaces never reach the page. Line
        // breaks become spaces because the values are placed inside single-line HTML and JS
        // contexts.
        for (c in s.trim()) {
            append(
                when (c) {
                    '\n', '\r' -> " "
                    '"' -> "&quot;"
                    '$' -> "&#36;"
                    '&' -> "&amp;"
                    '\'' -> "&#39;"
                    '<' -> "&lt;"
                    '>' -> "&gt;"
                    else -> c.toString()
                }
            )
        }
    }

    /** Cabecera compartida de las páginas (login, alogin, status, logout, error). */
    internal fun cabeza(titulo: String, extra: String = ""): String = """<!doctype html><html lang="es"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><meta http-equiv="pragma" content="no-cache"><meta http-equiv="expires" content="-1"><title>$titulo</title>$extra<style>
$CSS
</style></head><body>
"""

    /** CSS compartido (mismo aspecto que login.html). */
    private const val CSS = """*{box-sizing:border-box}html,body{margin:0;min-height:100%}
body{font-family:-apple-system,system-ui,Roboto,Arial,sans-serif;color:#F4F6FB;background:{{FONDO}};background:radial-gradient(120% 60% at 50% -10%,{{BRILLO1}},transparent 60%),radial-gradient(90% 50% at 40% 110%,{{BRILLO2}},transparent 60%),linear-gradient({{FONDO1}},{{FONDO2}});display:flex;align-items:center;justify-content:center;padding:20px}
.card{width:100%;max-width:380px;background:rgba(255,255,255,.07);border:1px solid rgba(255,255,255,.18);border-radius:24px;padding:28px 22px;text-align:center}
.logo{display:block;width:auto;max-width:160px;height:64px;margin:0 auto 14px;object-fit:contain}svg.logo{width:96px}h1{font-size:22px;margin:0 0 4px}.sub{color:#C3CCE0;margin:0 0 18px;font-size:15px}
.code{width:100%;font-size:30px;font-weight:800;letter-spacing:4px;text-align:center;padding:14px;border-radius:14px;border:2px solid rgba(255,255,255,.22);background:rgba(0,0,0,.25);color:#fff;outline:none;font-family:ui-monospace,Menlo,monospace}
.code:focus{border-color:{{C1}}}
button,.btn{display:block;width:100%;margin-top:12px;padding:15px;border:0;border-radius:14px;font-size:18px;font-weight:700;color:#08122C;background:{{C1}};background:linear-gradient(90deg,{{C1}},{{C2}});text-decoration:none;cursor:pointer}
.btn2{display:block;margin-top:12px;padding:13px;border-radius:14px;border:1px solid rgba(255,255,255,.22);color:{{ACENTO}};text-decoration:none;font-weight:600}
.prueba{display:{{PRUEBA}}}
.err{background:rgba(229,72,77,.16);border:1px solid rgba(229,72,77,.5);color:#ffd5d6;border-radius:12px;padding:10px;margin-bottom:12px;font-size:14px}
.ok{font-size:44px;margin:4px 0}.row{display:flex;justify-content:space-between;padding:9px 2px;border-bottom:1px solid rgba(255,255,255,.08);font-size:15px}.row b{color:#fff}
#pzClave{margin-top:10px}.tabs{display:flex;gap:4px;background:rgba(255,255,255,.08);border:1px solid rgba(255,255,255,.18);border-radius:16px;padding:4px;margin:0 0 14px}.tabs b{flex:1;padding:15px 6px;border-radius:12px;font-size:17px;cursor:pointer;color:#C3CCE0}.tabs b.on{background:{{C1}};color:#08122C}
.foot{color:#8C99BB;font-size:12px;margin:18px 0 0}.small{color:#C3CCE0;font-size:13px;cursor:pointer;text-decoration:underline;margin-top:10px;display:inline-block}"""

    /**
     * A linkedMapOf keeps insertion order, so the files are produced in the order written here.
     * Its keys match the names in ARCHIVOS.
     */
    fun plantillas(): Map<String, String> = linkedMapOf(

        // ── login.html ── portal principal (código o prueba)
        "login.html" to (cabeza("{{NEGOCIO}}") + """<main class="card">{{LOGO}}
<h1>{{NEGOCIO}}</h1>
<p class="sub">{{FRASE}}</p>
${"$"}(if error)<div class="err" id="pzErr">${"$"}(error)</div>${"$"}(endif)
<div class="tabs" id="pzTabs" style="display:none"><b id="pzT1" onclick="pzVer('pin')">PIN</b><b id="pzT2" onclick="pzVer('clave')">Usuario y clave</b></div>
<form name="login" action="${"$"}(link-login-only)" method="post" onsubmit="return pzEntrar(this,false)">
<input type="hidden" name="dst" value="${"$"}(link-orig)"><input type="hidden" name="popup" value="false"><input type="hidden" name="password">
<input class="code" id="c" name="username" type="text" inputmode="numeric" autocomplete="off" autocorrect="off" autocapitalize="characters" spellcheck="false" placeholder="Código" value="${"$"}(username)" required autofocus>
<input class="code" id="pzClave" type="text" autocomplete="off" autocorrect="off" autocapitalize="characters" spellcheck="false" placeholder="Clave" style="display:none">
<button type="submit">Conectarme</button>
</form>
<script>var pzChap=null;${"$"}(if chap-id)pzChap=['${"$"}(chap-id)','${"$"}(chap-challenge)'];${"$"}(endif)</script><script>$JS_PIN</script>
<span class="small" id="pzL" onclick="var c=document.getElementById('c');c.setAttribute('inputmode','text');c.blur();c.focus();this.style.display='none'">¿Tu código tiene letras?</span>
<span class="small" id="pzTC" onclick="document.getElementById('pzClave').style.display='';document.getElementById('pzClave').focus();this.style.display='none'">¿Tu ficha tiene clave?</span><script>pzModo('{{ENTRADA}}')</script>
${"$"}(if trial == 'yes')<a class="btn2 prueba" href="${"$"}(link-login-only)?dst=${"$"}(link-orig-esc)&amp;username=T-${"$"}(mac-esc)">Probar gratis unos minutos</a>${"$"}(endif)
<p class="foot">{{AYUDA}}<br>{{PIE}}</p>
</main></body></html>
"""),

        // ── alogin.html ── ya conectado
        "alogin.html" to (cabeza("¡Conectado!", """<meta http-equiv="refresh" content="3; url=${"$"}(link-redirect)">""") + """<main class="card"><div class="ok">✅</div><h1>¡Listo, ya tienes internet!</h1>
<p class="sub">Te queda: <b>${"$"}(if session-time-left)${"$"}(session-time-left)${"$"}(else)sin límite${"$"}(endif)</b></p>
<a class="btn" href="${"$"}(link-redirect)">Seguir navegando</a><a class="btn2" href="${"$"}(link-status)">Ver mi tiempo</a>
<p class="foot">{{PIE}}</p></main></body></html>
"""),

        // ── status.html ── ver tiempo / desconectar
        "status.html" to (cabeza("Mi conexión", """${"$"}(if refresh-timeout)<meta http-equiv="refresh" content="${"$"}(refresh-timeout-secs)">${"$"}(endif)""") + """<main class="card">{{LOGO}}<h1>Estás conectado</h1>
${"$"}(if login-by == 'trial')<p class="sub">Prueba gratis</p>${"$"}(else)<p class="sub">Ficha <b>${"$"}(username)</b></p>${"$"}(endif)
${"$"}(if session-time-left)<div class="row"><span>Te queda</span><b>${"$"}(session-time-left)</b></div>${"$"}(else)<div class="row"><span>Te queda</span><b>según tu plan</b></div><p class="sub" style="margin:6px 0 0;font-size:13px">Tu ficha se vence sola cuando se cumple el tiempo de tu plan, aunque no estés conectado.</p>${"$"}(endif)
<div class="row"><span>Llevas conectado</span><b>${"$"}(uptime)</b></div>
<div class="row"><span>Datos usados</span><b>${"$"}(bytes-out-nice)</b></div>
<form action="${"$"}(link-logout)" name="logout"><button type="submit">Desconectarme</button></form>
<p class="foot">Guarda esta página para ver tu tiempo: <b>${"$"}(hostname)/status</b><br>{{PIE}}</p></main></body></html>
"""),

        // ── logout.html ── después de desconectarse
        "logout.html" to (cabeza("Desconectado") + """<main class="card">{{LOGO}}<h1>Te desconectaste</h1><p class="sub">Tu ficha guarda el tiempo que te queda (si es por tiempo de uso).</p>
<div class="row"><span>Estuviste conectado</span><b>${"$"}(uptime)</b></div>
<a class="btn" href="${"$"}(link-login)">Volver a entrar</a><p class="foot">{{PIE}}</p></main></body></html>
"""),

        // ── error.html ── fallo en rlogin/login
        "error.html" to (cabeza("Error") + """<main class="card">{{LOGO}}<h1>Algo salió mal</h1><div class="err">${'$'}(error)</div><a class="btn" href="${'$'}(link-login)">Intentar otra vez</a></main></body></html>
"""),

        // ── rlogin.html + redirect.html ── reenviadores usados por el hotspot.
        "rlogin.html" to "\$(if http-status == 302)Hotspot login required\$(endif)\n\$(if http-header == \"Location\")\$(link-login)\$(endif)\n<html>\n<head>\n<title>...</title>\n<meta http-equiv=\"refresh\" content=\"0; url=\$(link-login)\">\n<meta http-equiv=\"pragma\" content=\"no-cache\">\n<meta http-equiv=\"expires\" content=\"-1\">\n</head>\n<body>\n</body>\n</html>\n",
        "redirect.html" to "\$(if http-status == 302)Hotspot redirect\$(endif)\n\$(if http-header == \"Location\")\$(link-redirect)\$(endif)\n<html>\n<head>\n<title>...</title>\n<meta http-equiv=\"refresh\" content=\"0; url=\$(link-redirect)\">\n<meta http-equiv=\"pragma\" content=\"no-cache\">\n<meta http-equiv=\"expires\" content=\"-1\">\n</head>\n<body>\n</body>\n</html>\n",
        // ── errors.txt ── mensajes del router traducidos al español de Venezuela
        "errors.txt" to """# Mensajes del hotspot en español de Venezuela (PinZona)
internal-error = Falla interna del router. Intenta de nuevo en un momento.
config-error = El WiFi no está bien configurado. Avísale al encargado.
not-logged-in = No has iniciado sesión.
ippool-empty = No quedan direcciones libres. Intenta más tarde.
shutting-down = El WiFi se está apagando.
user-session-limit = Este código ya se está usando en otro equipo.
license-session-limit = Hay demasiadas personas conectadas. Intenta más tarde.
wrong-mac-username = Este código ya se usó en otro equipo.
chap-missing = Tu navegador no es compatible. Prueba con otro.
invalid-username = Código incorrecto. Revísalo e intenta otra vez.
invalid-mac = Este equipo no puede usar el WiFi.
uptime-limit = Se acabó el tiempo de esta ficha.
traffic-limit = Esta ficha ya gastó todos sus datos.
radius-timeout = El servidor no responde. Intenta otra vez.
auth-in-progress = Verificando tu código, espera un momento.
radius-reply = ${'$'}(error-orig)
"""
    )
}
