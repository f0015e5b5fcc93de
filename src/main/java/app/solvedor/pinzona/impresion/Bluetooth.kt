/*
 * Finds paired Bluetooth serial ports, discovers nearby unpaired devices, pairs them and sends
 * print bytes to a COM port on Windows. Scanning and pairing each build a PowerShell script, run
 * it as a child process on the IO dispatcher and parse tagged text lines from its combined output.
 * The pairing scripts begin with the shared WinRT preamble, whose Esperar helper blocks until an
 * asynchronous WinRT operation finishes. A Cercano from buscarNuevas carries the id that emparejar
 * needs, and a Puerto from buscar carries the COM name that imprimir accepts.
 */
package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.Bitacora
import app.solvedor.pinzona.Sistema
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Búsqueda e impresión sobre el puerto serie Bluetooth (COMn) del sistema.
object Bluetooth {

    /**
     * The name is the Bluetooth device's friendly name when its address matches one, otherwise the
     * port entity's own name.
     */
    data class Puerto(val com: String, val nombre: String)

    // Busca los puertos serie Bluetooth emparejados. Sólo Windows.
    suspend fun buscar(): List<Puerto> = withContext(Dispatchers.IO) {
        if (!Sistema.esWindows) return@withContext emptyList()
        /**
         * The script maps each Bluetooth device's 12-hex-digit address suffix to its friendly
         * name, then prints "COMn|name" for each BTHENUM port entity whose name holds "(COMn)" and
         * whose ID yields a usable address.
         */
        val ps = """${'$'}bt = @{}; Get-PnpDevice -Class Bluetooth -ErrorAction SilentlyContinue | ForEach-Object { if (${'$'}_.InstanceId -match '_([0-9A-F]{12})${'$'}') { ${'$'}bt[${'$'}matches[1]] = ${'$'}_.FriendlyName } }
Get-CimInstance Win32_PnPEntity | Where-Object { ${'$'}_.PNPDeviceID -like 'BTHENUM*' -and ${'$'}_.Name -match '\((COM\d+)\)' } | ForEach-Object {
  ${'$'}com = ${'$'}matches[1]; ${'$'}mac = ''
  if (${'$'}_.PNPDeviceID -match '&([0-9A-F]{12})_') { ${'$'}mac = ${'$'}matches[1] }
  if (${'$'}mac -and ${'$'}mac -ne '000000000000') { "${'$'}com|" + (${'$'}(if (${'$'}bt[${'$'}mac]) { ${'$'}bt[${'$'}mac] } else { ${'$'}_.Name })) }
}"""
        /**
         * Any failure starting or reading the process is logged and becomes an empty list instead
         * of an exception.
         */
        runCatching {
            val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", ps)
                .redirectErrorStream(true)
                .start()
            val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
            p.waitFor()
            // For "COM4|Printer X" the result is Puerto("COM4", "Printer X"); lines without the
            // COM prefix or a '|' are dropped, and a repeated COM4 line is discarded because
            // distinctBy keeps the first.
            out.lines()
                .map { it.trim() }
                .filter { it.startsWith("COM") && it.contains('|') }
                .map { Puerto(it.substringBefore('|'), it.substringAfter('|')) }
                .distinctBy { it.com }
        }.onFailure { Bitacora.anotar("Bluetooth: no se pudo buscar: $it") }
         .getOrDefault(emptyList())
    }

    // Ejecuta un script de PowerShell y devuelve su salida (stdout y stderr juntas).
    internal fun ps(script: String, segundos: Long = 40): String {
        // Merging stderr into stdout lets a single reader drain the process, so callers pick their
        // results out by prefix.
        val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText(); p.waitFor(segundos, TimeUnit.SECONDS)
        return out
    }

    // Preámbulo de PowerShell para esperar operaciones asíncronas de WinRT.
    internal val winrt = """
Add-Type -AssemblyName System.Runtime.WindowsRuntime
${'$'}asTaskG = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object { ${'$'}_.Name -eq 'AsTask' -and ${'$'}_.GetParameters().Count -eq 1 -and ${'$'}_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
function Esperar(${'$'}op, ${'$'}tipo) { ${'$'}t = ${'$'}asTaskG.MakeGenericMethod(${'$'}tipo).Invoke(${'$'}null, @(${'$'}op)); ${'$'}t.Wait(-1) | Out-Null; ${'$'}t.Result }
[Windows.Devices.Enumeration.DeviceInformation,Windows.Devices.Enumeration,ContentType=WindowsRuntime] | Out-Null
[Windows.Devices.Bluetooth.BluetoothDevice,Windows.Devices.Bluetooth,ContentType=WindowsRuntime] | Out-Null""".trimIndent()

    data class Cercano(val id: String, val nombre: String)

    // Recorre los Bluetooth cercanos no emparejados. Tiempo variable (puede tardar).
    suspend fun buscarNuevas(): List<Cercano> = withContext(Dispatchers.IO) {
        if (!Sistema.esWindows) return@withContext emptyList()
        // The selector asks only for devices whose pairing state is false, and each one prints as
        // "PZ|id|name" so it stands apart from other output.
        val ps = """$winrt
${'$'}sel = [Windows.Devices.Bluetooth.BluetoothDevice]::GetDeviceSelectorFromPairingState(${'$'}false)
${'$'}l = Esperar ([Windows.Devices.Enumeration.DeviceInformation]::FindAllAsync(${'$'}sel)) ([Windows.Devices.Enumeration.DeviceInformationCollection])
${'$'}l | ForEach-Object { "PZ|" + ${'$'}_.Id + "|" + ${'$'}_.Name }"""
        val out = ps(ps)
        Bitacora.anotar("Bluetooth buscar: ${out.take(300)}")
        // The split is at the first '|' after the prefix, so "PZ|abc|" gives id "abc" and a blank
        // name that becomes "(sin nombre)", while a '|' inside a name stays in the name.
        out.lines().filter { it.startsWith("PZ|") }.map { it.removePrefix("PZ|") }
            .map { l -> val id = l.substringBefore('|'); val nam = l.substringAfter('|'); Cercano(id, nam.ifBlank { "(sin nombre)" }) }
    }

    // Empareja el dispositivo indicado; devuelve true si quedó emparejado.
    suspend fun emparejar(c: Cercano): Boolean = withContext(Dispatchers.IO) {
        // A handler accepts each pairing request before PairAsync runs with DisplayPin, and the
        // status prints after "PZ|RESULTADO|".
        val ps = """$winrt
${'$'}d = Esperar ([Windows.Devices.Enumeration.DeviceInformation]::CreateFromIdAsync('${c.id}')) ([Windows.Devices.Enumeration.DeviceInformation])
${'$'}p = ${'$'}d.Pairing
if (${'$'}p.CanPair) {
  ${'$'}h = { param(${'$'}s,${'$'}a) ${'$'}a.Accept() }
  ${'$'}p.add_PairingRequested(${'$'}h)
  ${'$'}r = Esperar (${'$'}d.Pairing.PairAsync([Windows.Devices.Enumeration.DevicePairingKinds]::DisplayPin)) ([Windows.Devices.Enumeration.DevicePairingResult])
  "PZ|RESULTADO|" + ${'$'}r.Status
} else { "PZ|RESULTADO|NOPAREABLE" }"""
        val out = ps(ps)
        Bitacora.anotar("Bluetooth emparejar: ${out.take(300)}")
        // The check only accepts a result line whose status is exactly "Paired" or
        // "AlreadyPaired"; a "NOPAREABLE" result or an empty output gives false.
        out.lines().map { it.trim() }.any { it == "PZ|RESULTADO|Paired" || it == "PZ|RESULTADO|AlreadyPaired" }
    }

    // Abre la configuración Bluetooth de Windows para emparejar a mano.
    fun abrirEmparejar(): Result<Process> = runCatching {
        // "start" is a cmd built-in, so it runs through cmd /c; the Result holds the launched cmd
        // process or the exception from start.
        ProcessBuilder("cmd", "/c", "start", "ms-settings:bluetooth").start()
    }

    // Envía bytes ESC/POS al puerto serie Bluetooth. Sólo Windows.
    suspend fun imprimir(com: String, bytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        // On any other system the call throws IllegalStateException before touching a port.
        if (!Sistema.esWindows) error("La impresión Bluetooth serie está disponible sólo en Windows.")
        // Every digit in the name is kept, so "COM12" gives 12 and then "COM12" again; a name with
        // no digits makes toInt throw NumberFormatException.
        val port = com.filter { it.isDigit() }.toInt()
        imprimirBluetooth("COM$port", bytes)
    }
}
