/*
 * Tests Portal.copiar against a RouterFalso router and a NubeSuplente server, how
 * PlantillasPortal.aplicar merges a template into a business's settings, and the login.html
 * scripts that BloquesPortal.login generates. The first test copies a portal three ways with one
 * API session and reads the router's copy of login.html back after each. The template test checks
 * which fields come from the template and which are kept. The last test runs the page's inline
 * scripts in a node process against a small hand-written DOM.
 */
package app.solvedor.pinzona.mikrotik

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.nube.NubeSuplente
import stubs.router.RouterFalso

/** Portal.copiar por los caminos de RouterOS 6 (FTP y /tool/fetch desde la nube) y las plantillas listas. */
class PortalTest {
    @Test
    fun `en RouterOS 6 copia por FTP o el router lo baja de la nube`() {
        val router = RouterFalso.iniciar(datos = File("stubs/router/router.json"))
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            RouterOsApi.conectar("127.0.0.1", "admin", "pinzona123", router.puerto).use { api ->
                api.comando("/system/resource/set", mapOf("version" to "6.49.18 (stable)"))
                // Reads login.html back from the router's file list. single() fails if the file is
                // missing or listed twice, and orEmpty() turns missing contents into an empty
                // string.
                fun login() = api.comando("/file/print", consulta = listOf("name=pinzona-portal/login.html")).single()["contents"].orEmpty()
                val disenado = PortalConfig(negocio = "Zona FTP", bloques = BloquesPortal.porDefecto())
                val ftp = AccesoFtp("127.0.0.1", "admin", "pinzona123", router.puertoFtp)
                assertEquals("ftp", Portal(api, ftp).copiar(disenado).metodo)
                assertTrue("Zona FTP" in login())
                // Sin FTP un diseño con bloques no llega; la plantilla de la nube sí.
                assertTrue(assertThrows<Exception> { Portal(api).copiar(disenado) }.message!!.contains("usuario admin"))
                assertEquals("fetch", Portal(api).copiar(PortalConfig(negocio = "Zona & Nube", pruebaGratis = false)).metodo)
                // The ampersand in the business name must reach the file HTML-escaped; the second
                // argument prints the whole page if the check fails.
                assertTrue("Zona &amp; Nube" in login(), login())
            }
        } finally { nube.parar(); router.parar() }
    }

    @Test
    fun `una plantilla lista deja los datos del negocio y el WhatsApp`() {
        val actual = PortalConfig(negocio = "Bodega Luz", logoBase64 = "AAAA",
            bloques = listOf(BloquePortal(TipoBloque.WHATSAPP, texto = "04141234567", id = 9)))
        val p = PlantillasPortal.lista.first { it.nombre == "Rosa" }
        val c = PlantillasPortal.aplicar(p, actual)
        // The template supplies its own name and colour, and the business name and logo survive.
        assertEquals(listOf("Bodega Luz", "AAAA", "Rosa", "#FF8FB8"), listOf(c.negocio, c.logoBase64, c.plantilla, c.colorPrincipal))
        assertEquals("04141234567", c.bloques.single { it.tipo == TipoBloque.WHATSAPP }.texto)
        // The merged blocks are renumbered from one past the highest existing id, which is 9. With
        // three blocks that gives 10, 11 and 12.
        assertEquals((10L..(9L + c.bloques.size)).toList(), c.bloques.map { it.id })
    }

    @Test
    fun `una ficha con el codigo por clave sigue en Mis fichas tras el reintento`() {
        // El login.html con error de una ficha sin clave, en node con un DOM mínimo; los setTimeout
        // corren después de los scripts, como en el teléfono.
        val html = BloquesPortal.login(PortalConfig(bloques = BloquesPortal.porDefecto() + BloquePortal(TipoBloque.MIS_FICHAS, id = 8L)))
        val scripts = Regex("<script>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(html)
            .map { it.groupValues[1] }.filter { "$(" !in it && "{{" !in it }.joinToString("\n")
        // The session holds username AB12 with pzK '0', and localStorage already lists AB12.
        // setTimeout only queues callbacks in T, so they run after every script has loaded.
        val dom = """var S={pzU:'AB12',pzK:'0'},Lo={pzMis:'["AB12"]'},T=[],enviado=0,window={},pzChap=null;
            var sessionStorage={getItem:k=>k in S?S[k]:null,setItem:(k,v)=>{S[k]=String(v)}},localStorage={getItem:k=>Lo[k]||null,setItem:(k,v)=>{Lo[k]=String(v)}};
            function el(){return {style:{},setAttribute(){},appendChild(){}}}
            var ids={pzErr:el(),pzMis:el(),pzMisL:el()},f={username:{value:'AB12'},password:{value:''},addEventListener(){},submit(){enviado++}};
            var document={getElementById:i=>ids[i]||null,forms:{login:f},createElement:el,createTextNode:t=>t};
            function setTimeout(fn){T.push(fn)}"""
        // Needs node on the PATH. Stderr is merged into the output, so a script error shows up in
        // the compared text.
        val node = ProcessBuilder("node").redirectErrorStream(true).start()
        // Closing stdin lets node run the program. The queued timeouts fire, and then it prints
        // the saved list, the submit count and the password field.
        node.outputStream.use { it.write("$dom\n$scripts\nT.forEach(t=>t());console.log(Lo.pzMis+' '+enviado+' '+f.password.value)".toByteArray()) }
        // AB12 is still in the list, the form was submitted once, and the code itself was filled
        // in as the password.
        assertEquals("[\"AB12\"] 1 AB12", node.inputStream.bufferedReader().readText().trim())
    }
}
