/*
 * Pairs one nearby Bluetooth device through the Windows device enumeration API, using a PowerShell
 * script whose handler gives the current PIN when one is requested and otherwise just accepts. The
 * script prints the pairing status after a "PZ|" marker. The code reads that line and tries the
 * next PIN only when the status is a rejection.
 */
package app.solvedor.pinzona.impresion

import app.solvedor.pinzona.Bitacora

/** Empareja UN dispositivo cercano. Prueba PINs comunes. */
internal suspend fun emparejarCercano(c: Bluetooth.Cercano): Boolean {
    for (pin in listOf("0000", "1234")) {
        val t = Bluetooth.ps(
            Bluetooth.winrt + "\n" + """
                [Windows.Devices.Enumeration.DevicePairingResult,Windows.Devices.Enumeration,ContentType=WindowsRuntime] | Out-Null
                ${'$'}d = Esperar ([Windows.Devices.Enumeration.DeviceInformation]::CreateFromIdAsync('${c.id}')) ([Windows.Devices.Enumeration.DeviceInformation])
                ${'$'}cu = ${'$'}d.Pairing.Custom
                ${'$'}h = [Windows.Foundation.TypedEventHandler[Windows.Devices.Enumeration.DeviceInformationCustomPairing,Windows.Devices.Enumeration.DevicePairingRequestedEventArgs]]{ param(${'$'}s, ${'$'}a) if (${'$'}a.PairingKind -eq 'ProvidePin') { ${'$'}a.Accept('$pin') } else { ${'$'}a.Accept() } }
                ${'$'}cu.add_PairingRequested(${'$'}h)
                ${'$'}tipos = [Windows.Devices.Enumeration.DevicePairingKinds]'ConfirmOnly, ProvidePin, ConfirmPinMatch, DisplayPin'
                ${'$'}r = Esperar (${'$'}cu.PairAsync(${'$'}tipos)) ([Windows.Devices.Enumeration.DevicePairingResult])
                "PZ|" + ${'$'}r.Status
            """.trimIndent(),
            60
        )
        Bitacora.anotar("Bluetooth emparejar ${c.nombre} con $pin: ${t.take(300)}")
        // If no output line carries the marker, the status is empty. That ends the loop below and
        // the result is false.
        val estado = t.lines().firstOrNull { it.startsWith("PZ|") }?.removePrefix("PZ|").orEmpty()
        if (estado == "Paired" || estado == "AlreadyPaired") return true
        // Si el PIN fue rechazado, probar el siguiente; otro fallo no mejora con otro PIN.
        if (estado != "AuthenticationFailure" && estado != "Failed") break
    }
    // Reached when both PINs are rejected, or when any other status ends the loop.
    return false
}
