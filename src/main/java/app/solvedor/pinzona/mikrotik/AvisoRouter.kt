package app.solvedor.pinzona.mikrotik

/**
 * Aviso de **ficha activada**: el script `pz-aviso`, corrido por un scheduler cada
 * 20s, junta en la cola `pz-aviso-pend` los usuarios del hotspot con 45s o menos
 * de actividad y se los manda a la API junto con el token; la cola se vacía
 * cuando el aviso sale bien.
 */
class AvisoRouter(private val api: RouterOsApi) {

    companion object {
        const val NOMBRE = "pz-aviso"
        private const val URL = "https://portal.example/api/?a=ficha_activada"

        fun script(token: String): String {
            val d = '$'
            return """
# PinZona: avisa al dueño cuando se activa una ficha (no tocar) v4 pzAvisoPend
:local pend ""
:local p [/system script find name="pz-aviso-pend"]
:if ([:len ${d}p] > 0) do={ :set pend [/system script get ${d}p source] }
:local antes ${d}pend
:foreach a in=[/ip hotspot active find] do={
  :if ([/ip hotspot active get ${d}a uptime] <= 45s) do={
    :local u [/ip hotspot active get ${d}a user]
    :if ([:typeof [:find ("," . ${d}pend) ("," . ${d}u . ",")]] = "nil") do={ :set pend (${d}pend . ${d}u . ",") }
  }
}
:if ([:len ${d}pend] > 900) do={ :set pend "" }
:if ([:len ${d}pend] > 0) do={
  :do { /tool fetch url=("$URL&t=$token&u=" . ${d}pend) keep-result=no check-certificate=yes; :set pend "" } on-error={}
}
:if (${d}pend != ${d}antes) do={
  :if ([:len ${d}p] = 0) do={ /system script add name="pz-aviso-pend" source=${d}pend policy=read comment="PinZona: fichas por avisar" } else={ /system script set ${d}p source=${d}pend }
}
""".trim()
        }
    }

    fun instalado(token: String): Boolean {
        val src = api.comando("/system/script/print", consulta = listOf("name=$NOMBRE")).firstOrNull()?.get("source")
        val ok = src != null && src.contains("t=$token&") && src.contains(" v4 pzAvisoPend")
        return ok && api.comando("/system/scheduler/print", consulta = listOf("name=$NOMBRE")).isNotEmpty()
    }

    fun instalar(token: String): Boolean {
        quitar()
        api.agregar("/system/script/add", mapOf(
            "name" to NOMBRE, "policy" to "read,write,test",
            "source" to script(token), "comment" to "PinZona: aviso de ficha activada",
        ))
        api.agregar("/system/scheduler/add", mapOf(
            "name" to NOMBRE, "interval" to "20s", "on-event" to "/system script run $NOMBRE",
            "policy" to "read,write,test", "comment" to "PinZona: aviso de ficha activada",
        ))
        // `test` lo pide /tool fetch; si el scheduler quedó sin esa policy, revierte.
        val policy = api.comando("/system/scheduler/print", consulta = listOf("name=$NOMBRE"))
            .firstOrNull()?.get("policy").orEmpty()
        val ok = policy.contains("test")
        if (!ok) quitar()
        return ok
    }

    fun quitar() {
        api.comando("/system/scheduler/print", consulta = listOf("name=$NOMBRE")).forEach { a ->
            runCatching { api.comando("/system/scheduler/remove", mapOf(".id" to a[".id"].orEmpty())) }
        }
        api.comando("/system/script/print").filter { it["name"] == NOMBRE || it["name"] == "pz-aviso-pend" }.forEach { a ->
            runCatching { api.comando("/system/script/remove", mapOf(".id" to a[".id"].orEmpty())) }
        }
    }
}
