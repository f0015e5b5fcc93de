package app.solvedor.pinzona

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import app.solvedor.pinzona.data.Master
import app.solvedor.pinzona.data.Rt
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/** Para las pruebas: dibuja [contenido] en una ImageComposeScene, sin ventana, como el modo
 *  capturas, y deja leer sus textos y tocar un texto. */
class Escena(ancho: Int = 1240, alto: Int = 820, contenido: @Composable () -> Unit) : AutoCloseable {
    /**
     * A density of 1 makes dp and pixels equal, so bounds read in the tests match the dp sizes.
     */
    val escena = ImageComposeScene(ancho, alto, Density(1f), content = contenido)
    /**
     * Frame time is in nanoseconds. Each frame moves it forward 100 ms, so animations and delays
     * make progress.
     */
    private var t = 0L

    // Lo escrito desde otros hilos se avisa antes de dibujar (sin ventana nadie más lo hace).
    fun cuadro() { Snapshot.sendApplyNotifications(); escena.render(t); t += 100_000_000L }

    private fun nodos(): List<SemanticsNode> =
        escena.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }

    /**
     * The label and the typed value are joined with no separator. A field that has both only
     * matches the joined string.
     */
    private fun SemanticsNode.texto() = (config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
        (config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    /**
     * Draws a frame first, so the texts reflect the latest state. Blank nodes are dropped.
     */
    fun textos(): List<String> { cuadro(); return nodos().map { it.texto() }.filter { it.isNotBlank() } }

    /** Dibuja hasta que [cond] se cumple sobre los textos, o falla a los [ms] milisegundos. */
    fun esperar(ms: Long = 15_000, cond: (List<String>) -> Boolean): List<String> {
        val fin = System.currentTimeMillis() + ms
        while (true) {
            val l = textos()
            if (cond(l)) return l
            // The condition is checked before the deadline, so the last frame before timing out
            // still gets one check.
            check(System.currentTimeMillis() < fin) { "No llegó a lo esperado; en pantalla: $l" }
            Thread.sleep(100)
        }
    }

    /** Toca el primer nodo cuyo texto es [texto]. */
    fun tocar(texto: String) {
        cuadro()
        val n = nodos().firstOrNull { it.texto() == texto } ?: error("No está «$texto» en: ${textos()}")
        val c = n.boundsInRoot.center
        // Press and release go to the center of the bounds. A node covering that point receives
        // the tap instead.
        escena.sendPointerEvent(PointerEventType.Press, c)
        escena.sendPointerEvent(PointerEventType.Release, c)
        cuadro()
    }

    /** Toca lo primero que se toca después del texto [texto] (p. ej. el botón de ícono de su fila). */
    fun tocarTras(texto: String) {
        cuadro()
        val l = nodos()
        val i = l.indexOfFirst { it.texto() == texto }.also { check(it >= 0) { "No está «$texto» en: ${textos()}" } }
        // The first clickable node in the semantics order after the text. Throws if there is none.
        l.drop(i + 1).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        cuadro()
    }

    /** Escribe [texto] en el campo cuya etiqueta es [etiqueta] (reemplaza lo que tenía). */
    fun escribir(etiqueta: String, texto: String) {
        cuadro()
        var n = nodos().firstOrNull { it.texto() == etiqueta } ?: error("No está «$etiqueta» en: ${textos()}")
        // The label node sits inside the field, so the search climbs parents until one has
        // SetText.
        while (SemanticsActions.SetText !in n.config) n = n.parent ?: error("«$etiqueta» no es un campo")
        n.config[SemanticsActions.SetText].action!!(AnnotatedString(texto))
        cuadro()
    }

    /** Como [tocar], por la acción de clic y no por el puntero (sirve fuera de la vista de un diálogo con
     *  desplazamiento); [ultimo] toma el último nodo con ese texto (p. ej. el del diálogo de encima). */
    fun pulsar(texto: String, ultimo: Boolean = false) {
        cuadro()
        var n = nodos().filter { it.texto() == texto }.let { if (ultimo) it.lastOrNull() else it.firstOrNull() }
            ?: error("No está «$texto» en: ${textos()}")
        while (SemanticsActions.OnClick !in n.config) n = n.parent ?: error("«$texto» no se puede tocar")
        n.config[SemanticsActions.OnClick].action!!()
        cuadro()
    }

    /** Cambia el interruptor de la fila cuyo título es [titulo] (el que está a su altura). */
    fun cambiar(titulo: String) {
        cuadro()
        val t = nodos().firstOrNull { it.texto() == titulo } ?: error("No está «$titulo» en: ${textos()}")
        // Picks the toggle whose vertical center is closest to the title. minBy throws when the
        // screen has no toggle.
        nodos().filter { SemanticsProperties.ToggleableState in it.config }
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - t.boundsInRoot.center.y) }
            .config[SemanticsActions.OnClick].action!!()
        cuadro()
    }

    override fun close() = escena.close()
}

/** Para las pruebas de pantallas Master: PinZona Master pagado, puesto solo en la prueba (prefs "masterPc"). */
fun masterPagado() {
    Sistema.ctx.getSharedPreferences("pinzona", android.content.Context.MODE_PRIVATE).edit()
        .putString("masterPc", """{"master":{"activo":true,"motivo":"permanente"}}""").apply()
    Master.cargarGuardado()
}

/** Empieza una sesión de la nube con [entrar] y espera la revisión de PinZona Master que la sesión nueva lanza en el fondo. */
suspend fun conRevisionMaster(entrar: suspend () -> Unit) {
    Master.reiniciar(); entrar()
    withTimeout(15_000) { while (Master.estado == null) delay(50) }
}

/** La carpeta de datos de las pruebas: la que pone el pom (`pz.datos`) o, fuera de Maven, una temporal. */
fun datosDePrueba() {
    // Only sets the property when it is absent, so a folder set by the pom wins.
    if (System.getProperty("pz.datos") == null) System.setProperty("pz.datos", Files.createTempDirectory("pz").toString())
}

/** Lo que hace Main antes de la ventana: la carpeta de datos y Rt.init. */
fun arrancarApp() { datosDePrueba(); Rt.init(Sistema.ctx) }
