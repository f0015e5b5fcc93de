package android.os

object Build {
    object VERSION {
        const val SDK_INT = 0
        val RELEASE = System.getProperty("os.version") ?: ""
    }

    val MANUFACTURER = System.getProperty("os.name") ?: "PC"

    // Nombre de la máquina: COMPUTERNAME o, si falta, el hostname local.
    // Truncamos el dominio FQDN.
    val MODEL = (try {
        (System.getenv("COMPUTERNAME") ?: java.net.InetAddress.getLocalHost().hostName)
    } catch (t: Throwable) { null })
        ?.substringBefore('.')?.takeIf { it.isNotBlank() } ?: "PC"
}
