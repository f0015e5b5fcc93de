package app.solvedor.pinzona.data

import android.content.Context
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import stubs.nube.NubeSuplente

/** Lo que la app pide a los servidores de afuera, contra la nube suplente (stubs/nube). */
class NubeSuplenteTest {
    @Test
    fun `la ultima version de RouterOS llega de upgrade mikrotik com`() = runBlocking {
        val nube = NubeSuplente.paraPruebas(Files.createTempDirectory("nube").toFile())
        try {
            val ctx = Context(Files.createTempDirectory("pc").toFile())
            VersionesRos.revisar(ctx, forzar = true)
            // The result follows the major line of the given version: 7.16 gets the newest 7.x and
            // 6.48 the newest 6.x. forzar asks for a fresh check first.
            assertEquals("7.19.4", VersionesRos.ultima(ctx, "7.16"))
            assertEquals("6.49.18", VersionesRos.ultima(ctx, "6.48"))
        } finally { nube.parar() }
    }
}
