package app.solvedor.pinzona.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.solvedor.pinzona.Sistema
import app.solvedor.pinzona.data.DisenoPortal
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Rt
import app.solvedor.pinzona.data.RouterConfig
import app.solvedor.pinzona.mikrotik.AccesoFtp
import app.solvedor.pinzona.mikrotik.BloquePortal
import app.solvedor.pinzona.mikrotik.BloquesPortal
import app.solvedor.pinzona.mikrotik.EstadoPortal
import app.solvedor.pinzona.mikrotik.PlantillaPortal
import app.solvedor.pinzona.mikrotik.PlantillasPortal
import app.solvedor.pinzona.mikrotik.Portal
import app.solvedor.pinzona.mikrotik.PortalConfig
import app.solvedor.pinzona.mikrotik.ResultadoPortal
import app.solvedor.pinzona.mikrotik.TipoBloque
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Las páginas del portal que se pueden ver antes de instalarlo. */
private val PAGINAS = listOf("login.html" to "Entrada", "alogin.html" to "Conectado", "status.html" to "Tiempo",
    "logout.html" to "Salida", "error.html" to "Error")

/** Bloques que llevan texto propio (los demás salen de los datos del negocio o de la plantilla). */
private val CON_TEXTO = setOf(TipoBloque.BANNER, TipoBloque.TEXTO, TipoBloque.PRECIOS, TipoBloque.PAGO, TipoBloque.WHATSAPP,
    TipoBloque.REDES, TipoBloque.HORARIO, TipoBloque.REGLAS)

/** Diseñador del portal cautivo: el diseño (DisenoPortal), su vista previa y su instalación en el router (Portal). */
@Composable
fun PantallaPortal() {
    // The design lives only in this state until Guardar writes it. Leaving the screen without
    // saving loses the edits.
    var cfg by remember { mutableStateOf(DisenoPortal.cargar()) }
    var msj by remember { mutableStateOf<Pair<String, Tipo>?>(null) }
    var ocupado by remember { mutableStateOf<String?>(null) }
    var estado by remember { mutableStateOf<EstadoPortal?>(null) }
    var galeria by remember { mutableStateOf(emptyList<PlantillasPortal.Plantilla>()) }
    var pagina by remember { mutableStateOf("login.html") }
    val scope = rememberCoroutineScope()
    val router = Rt.cfg

    // Un trabajo a la vez; su resultado (o su error) queda en el aviso de arriba.
    fun trabajo(que: String, f: suspend () -> Pair<String, Tipo>) {
        // A request made while another job runs is dropped, not queued.
        if (ocupado != null) return
        scope.launch {
            ocupado = que
            // Cancellation is rethrown so the job ends with the screen. Any other error becomes a
            // MAL message, falling back to the exception text and then "No se pudo.".
            msj = try { f() } catch (e: CancellationException) { throw e } catch (e: Exception) {
                Rt.mensaje(e).ifBlank { e.message ?: "No se pudo." } to Tipo.MAL
            }
            ocupado = null
        }
    }
    // En el router: el portal con FTP si hay usuario admin, y el estado leído de vuelta.
    // Instalar o copiar gasta un uso de la prueba de PinZona Master ("portal").
    fun enRouter(c: RouterConfig, que: String, gasta: Boolean = false, f: (Portal) -> ResultadoPortal?) = trabajo(que) {
        // The Master use is spent before connecting. If gastar throws, nothing is done on the
        // router.
        if (gasta) Master.gastar("portal")
        // The state is read in the same connection right after f, so it reflects the change just
        // made.
        val (r, e) = Rt.con(c) { _, api -> Portal(api, accesoFtp(c)).let { p -> f(p) to p.estado() } }
        estado = e
        // A plain read (f returns null) leaves a blank message, which the notice line hides.
        // Otherwise the steps go one per line, as OK or AVISO.
        if (r == null) "" to Tipo.INFO else r.pasos.joinToString("\n") to if (r.ok) Tipo.OK else Tipo.AVISO
    }
    fun imagen(que: String, cambiar: (PortalConfig, File) -> PortalConfig) {
        // Closing the dialog without a file starts no job.
        val f = elegirImagen() ?: return
        // The image is scaled off the UI thread. The result only changes the design in memory.
        trabajo(que) { cfg = withContext(Dispatchers.IO) { cambiar(cfg, f) }; "Imagen lista. Guarda el diseño para no perderla." to Tipo.OK }
    }

    // Clearing the state first makes the card show loading while the new router is read.
    LaunchedEffect(router) { estado = null; router?.let { enRouter(it, "Leyendo el portal del router…") { null } } }

    Pagina {
        Titulo("Diseñador del portal", "Lo que ven tus clientes al conectarse al WiFi, y su instalación en el router") {
            // Saving is not blocked while a job runs.
            Boton("Guardar", Icons.Filled.Save) { DisenoPortal.guardar(cfg); msj = "Diseño guardado." to Tipo.OK }
        }
        ocupado?.let { Cargando(it) }
        // Blank messages, such as the one from a plain read, are not shown.
        msj?.takeIf { it.first.isNotBlank() }?.let { Aviso(it.first, it.second, Modifier.padding(bottom = 12.dp)) }
        // This only warns. Installing is not blocked from here.
        if (!BloquesPortal.imagenesCaben(cfg))
            Aviso("Las imágenes pesan demasiado para el portal. Quita alguna o usa una más pequeña.", Tipo.AVISO, Modifier.padding(bottom = 12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(Modifier.weight(1f)) {
                Seccion("Tu negocio", if (cfg.plantilla.isBlank()) null else "Diseño: ${cfg.plantilla}")
                Tarjeta(Modifier.fillMaxWidth()) {
                    Campo("Nombre del negocio", cfg.negocio, Modifier.fillMaxWidth()) { cfg = cfg.copy(negocio = it) }
                    Campo("Frase", cfg.frase, Modifier.fillMaxWidth()) { cfg = cfg.copy(frase = it) }
                    Campo("Texto de ayuda", cfg.ayuda, Modifier.fillMaxWidth(), lineas = 2) { cfg = cfg.copy(ayuda = it) }
                    // The phone is read from and written to the first WHATSAPP block through
                    // conWhatsapp.
                    CampoTelefono("WhatsApp para pedir fichas", cfg.bloques.firstOrNull { it.tipo == TipoBloque.WHATSAPP }?.texto.orEmpty(),
                        Modifier.fillMaxWidth()) { cfg = conWhatsapp(cfg, it) }
                    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Boton2("Logo…", Icons.Filled.Image, enabled = ocupado == null) {
                            imagen("Preparando el logo…") { c, f ->
                                val i = DisenoPortal.cargarImagen(f, 320, 160, minOf(PortalConfig.LOGO_MAX, libre(c.copy(logoBase64 = null))), png = true)
                                c.copy(logoBase64 = i.base64, logoTipo = i.tipo)
                            }
                        }
                        if (cfg.logoBase64 != null) TextoBoton("Quitar logo", color = Pz.red) { cfg = cfg.copy(logoBase64 = null) }
                    }
                }
                Seccion("Colores y fondo")
                Tarjeta(Modifier.fillMaxWidth()) {
                    CampoColor("Color principal", cfg.colorPrincipal) { cfg = cfg.copy(colorPrincipal = it) }
                    CampoColor("Color de acento", cfg.colorAcento) { cfg = cfg.copy(colorAcento = it) }
                    CampoColor("Color de fondo", cfg.colorFondo) { cfg = cfg.copy(colorFondo = it) }
                    Text("Fondo", color = Pz.text2, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                    Opciones(listOf("auto", "color", "degradado", "foto"), cfg.fondoTipo,
                        { mapOf("auto" to "Automático", "color" to "Color", "degradado" to "Degradado", "foto" to "Foto")[it] ?: it }) {
                        cfg = cfg.copy(fondoTipo = it)
                    }
                    if (cfg.fondoTipo == "degradado") CampoColor("Segundo color del fondo", cfg.colorFondo2) { cfg = cfg.copy(colorFondo2 = it) }
                    if (cfg.fondoTipo == "foto") Boton2("Foto de fondo…", Icons.Filled.Image, Modifier.padding(top = 8.dp), enabled = ocupado == null) {
                        imagen("Preparando la foto…") { c, f ->
                            val i = DisenoPortal.cargarImagen(f, 720, 1280, libre(c.copy(fondoImagen = null)), cubrir = true)
                            c.copy(fondoImagen = i.base64, fondoImagenTipo = i.tipo)
                        }
                    }
                }
                Seccion("Opciones")
                Tarjeta(Modifier.fillMaxWidth()) {
                    Interruptor("Prueba gratis", "Un botón para probar unos minutos sin ficha", cfg.pruebaGratis) { cfg = cfg.copy(pruebaGratis = it) }
                    Interruptor("Hecho con PinZona", "La marca al pie de la página", cfg.hechoConPinZona) { cfg = cfg.copy(hechoConPinZona = it) }
                    Interruptor("Tarjeta", "El contenido va dentro de una tarjeta", cfg.tarjeta) { cfg = cfg.copy(tarjeta = it) }
                    Text("Cómo entran", color = Pz.text2, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
                    Opciones(listOf("auto", "pin", "ambos", "clave"), cfg.entrada,
                        { mapOf("auto" to "Automático", "pin" to "Solo PIN", "ambos" to "PIN o usuario", "clave" to "Usuario y clave")[it] ?: it }) {
                        cfg = cfg.copy(entrada = it)
                    }
                }
                Seccion("Bloques", "El orden de la página de entrada")
                Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
                    cfg.bloques.forEachIndexed { i, b ->
                        if (i > 0) Divisor()
                        FilaBloque(b, ocupado == null,
                            cambiar = { n -> cfg = cfg.copy(bloques = cfg.bloques.toMutableList().also { it[i] = n }) },
                            mover = { d -> cfg = cfg.copy(bloques = mover(cfg.bloques, i, d)) },
                            quitar = { cfg = cfg.copy(bloques = cfg.bloques.filterIndexed { j, _ -> j != i }) },
                            imagen = {
                                imagen("Preparando la imagen…") { c, f ->
                                    val i2 = DisenoPortal.cargarImagen(f, 640, 400, libre(c.copy(bloques = c.bloques - b)))
                                    c.copy(bloques = c.bloques.map { if (it.id == b.id) it.copy(imagen = i2.base64, imagenTipo = i2.tipo) else it })
                                }
                            })
                    }
                }
                // Unique block types are offered only while absent. The others can always be added
                // again.
                val faltan = TipoBloque.entries.filter { t -> !t.unico || cfg.bloques.none { it.tipo == t } }
                if (faltan.isNotEmpty()) Desplegable("Agregar un bloque", listOf<TipoBloque?>(null) + faltan, null,
                    { it?.nombre ?: "Escoge…" }, Modifier.padding(top = 10.dp).width(280.dp)) { t ->
                    if (t != null) cfg = cfg.copy(bloques = cfg.bloques + BloquePortal(t, id = 1 + (cfg.bloques.maxOfOrNull { it.id } ?: 0)))
                }
            }
            Column(Modifier.width(440.dp)) {
                Seccion("En el router")
                if (!NecesitaRouter() && router != null) Tarjeta(Modifier.fillMaxWidth()) {
                    val e = estado
                    if (e == null) Cargando("Leyendo el portal del router…") else {
                        // Active takes precedence over installed.
                        Text("Portal de PinZona: " + when { e.activo -> "Activo"; e.instalado -> "Copiado, sin activar"; else -> "No instalado" },
                            color = if (e.activo) Pz.green else Pz.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("RouterOS ${e.version}", color = Pz.text2, fontSize = 12.sp)
                        e.perfiles.forEach { p -> Text("Perfil ${p.nombre}: carpeta \"${p.carpeta}\"", color = Pz.text2, fontSize = 12.sp) }
                    }
                    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Boton("Instalar y activar", Icons.Filled.Upload, enabled = ocupado == null) {
                            // Install and copy pass true and spend a Master use. Reading,
                            // activating and going back do not.
                            enRouter(router, "Instalando el portal…", true) { it.instalar(cfg) }
                        }
                        Boton2("Solo copiar", enabled = ocupado == null) {
                            enRouter(router, "Copiando el portal…", true) { it.copiar(cfg) }
                        }
                        IconBtn(Icons.Filled.Refresh, "Leer otra vez", ocupado != null) { enRouter(router, "Leyendo el portal del router…") { null } }
                    }
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Activar is offered only for a portal that is copied but not active.
                        if (e != null && e.instalado && !e.activo)
                            Boton2("Activar", enabled = ocupado == null) { enRouter(router, "Activando el portal…") { it.activar() } }
                        if (e != null && e.puedeVolver)
                            Boton2("Volver al anterior", enabled = ocupado == null) { enRouter(router, "Volviendo al portal anterior…") { it.volverAlAnterior() } }
                    }
                }
                Seccion("Vista previa")
                Tarjeta(Modifier.fillMaxWidth()) {
                    Opciones(PAGINAS.map { it.first }, pagina, { p -> PAGINAS.first { it.first == p }.second }) { pagina = it }
                    Boton2("Ver en el navegador", Icons.Filled.Visibility, Modifier.padding(top = 10.dp)) {
                        // The page is written under vista-portal in the app folder, replacing the
                        // last preview. mkdirs covers the first time.
                        val f = File(Sistema.carpeta, "vista-portal/$pagina").apply {
                            parentFile.mkdirs(); writeText(PlantillaPortal.vistaPrevia(cfg, pagina))
                        }
                        // If the file cannot be opened, its path is shown so it can be opened by
                        // hand.
                        msj = (if (Sistema.abrir(f)) "Se abrió la vista previa de $pagina." else "La vista previa de $pagina quedó en ${f.path}; ábrela con tu navegador.") to Tipo.INFO
                    }
                }
                Seccion("Diseños listos", "Toman colores y bloques; tu nombre, frase, ayuda y logo se quedan")
                Tarjeta(Modifier.fillMaxWidth(), 0.dp) {
                    (galeria + PlantillasPortal.lista).forEachIndexed { i, p ->
                        if (i > 0) Divisor()
                        // Internet designs are listed first, so an index below galeria.size marks
                        // them.
                        ItemLista(p.nombre, p.descripcion, if (i < galeria.size) "Internet" else "", ocupado != null, {
                            // Only the in-memory design changes. It still has to be saved.
                            cfg = PlantillasPortal.aplicar(p, cfg); msj = "Diseño «${p.nombre}» puesto. Guárdalo para no perderlo." to Tipo.OK
                        })
                    }
                }
                Boton2("Galería en internet", Icons.Filled.Refresh, Modifier.padding(top = 10.dp), enabled = ocupado == null) {
                    trabajo("Buscando diseños en internet…") {
                        // The gallery list is replaced by each fetch, and an empty result clears
                        // it.
                        galeria = DisenoPortal.galeriaInternet()
                        (if (galeria.isEmpty()) "La galería no tiene diseños por ahora." else "Llegaron ${galeria.size} diseños de la galería.") to Tipo.INFO
                    }
                }
            }
        }
    }
}

/** Un bloque: su nombre, si se ve, su texto si lo lleva, y moverlo o quitarlo. */
@Composable
private fun FilaBloque(b: BloquePortal, libre: Boolean, cambiar: (BloquePortal) -> Unit, mover: (Int) -> Unit, quitar: () -> Unit, imagen: () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(b.tipo.nombre, color = if (b.visible) Pz.text else Pz.text3, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            // Only IMAGEN blocks get the image button. It is disabled while a job runs.
            if (b.tipo == TipoBloque.IMAGEN) TextoBoton(if (b.imagen == null) "Imagen…" else "Otra imagen…", libre, onClick = imagen)
            IconBtn(Icons.Filled.ArrowUpward, "Subir") { mover(-1) }
            IconBtn(Icons.Filled.ArrowDownward, "Bajar") { mover(1) }
            // Mandatory blocks cannot be hidden.
            SwitchPz(b.visible, !b.tipo.obligatorio) { cambiar(b.copy(visible = it)) }
            IconBtn(Icons.Filled.Close, "Quitar", b.tipo.obligatorio, Pz.red, quitar)
        }
        // WHATSAPP is in CON_TEXTO but has no field here, because its number is edited in the
        // phone field above. TEXTO gets no title.
        if (b.tipo in CON_TEXTO && b.tipo != TipoBloque.WHATSAPP) {
            if (b.tipo != TipoBloque.TEXTO) Campo("Título", b.titulo, Modifier.fillMaxWidth()) { cambiar(b.copy(titulo = it)) }
            Campo(if (b.tipo == TipoBloque.PRECIOS) "Precios (uno por línea: 1 hora = 0,50 $)" else "Texto", b.texto,
                Modifier.fillMaxWidth(), lineas = 2) { cambiar(b.copy(texto = it)) }
        }
    }
}

/** Campo de un color #RRGGBB con su muestra al lado. */
@Composable
private fun CampoColor(label: String, valor: String, onChange: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty result from PlantillaPortal.color means the value is unusable. That gives a
        // transparent swatch and the hint. Otherwise "#1A2B3C" becomes the opaque 0xFF1A2B3C.
        val c = PlantillaPortal.color(valor, "").takeIf { it.isNotEmpty() }?.let { Color(("FF" + it.drop(1)).toLong(16)) }
        Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(c ?: Color.Transparent).border(1.dp, Pz.borde2, RoundedCornerShape(6.dp)))
        Spacer(Modifier.width(10.dp))
        Campo(label, valor, Modifier.weight(1f), ayuda = if (c == null) "Usa la forma #RRGGBB" else null, onChange = onChange)
    }
}

/** El número de WhatsApp va en el primer bloque WHATSAPP; sin bloque, se agrega uno antes del pie. */
private fun conWhatsapp(cfg: PortalConfig, tel: String): PortalConfig {
    val i = cfg.bloques.indexOfFirst { it.tipo == TipoBloque.WHATSAPP }
    // Only the first WHATSAPP block is updated. Any later ones keep their text.
    if (i >= 0) return cfg.copy(bloques = cfg.bloques.toMutableList().also { it[i] = it[i].copy(texto = tel) })
    val nuevo = BloquePortal(TipoBloque.WHATSAPP, texto = tel, id = 1 + (cfg.bloques.maxOfOrNull { it.id } ?: 0))
    // With no PIE block, the new block goes at the end.
    val pie = cfg.bloques.indexOfFirst { it.tipo == TipoBloque.PIE }.takeIf { it >= 0 } ?: cfg.bloques.size
    return cfg.copy(bloques = cfg.bloques.toMutableList().also { it.add(pie, nuevo) })
}

private fun mover(l: List<BloquePortal>, i: Int, d: Int): List<BloquePortal> {
    val j = i + d
    // Moving the first block up or the last down returns the list unchanged.
    if (j !in l.indices) return l
    return l.toMutableList().also { val x = it[i]; it[i] = it[j]; it[j] = x }
}

/** Lo que queda para imágenes en login.html con [c]. */
private fun libre(c: PortalConfig) = BloquesPortal.IMAGENES_MAX - BloquesPortal.pesoImagenes(c)

/** FTP con el usuario admin del router, si está guardado (como la tarea que pone al día un portal viejo). */
private fun accesoFtp(c: RouterConfig) = if (c.admin.isNotBlank() && c.claveAdmin.isNotBlank()) AccesoFtp(c.host, c.admin, c.claveAdmin) else null

private fun elegirImagen(): File? {
    // A modal AWT dialog with no owner. Showing it blocks until a file is chosen or the dialog is
    // closed.
    val d = FileDialog(null as Frame?, "Escoge una imagen (JPG o PNG)", FileDialog.LOAD)
    d.isVisible = true
    // The file is null when the dialog is cancelled.
    return d.file?.let { File(d.directory, it) }
}
