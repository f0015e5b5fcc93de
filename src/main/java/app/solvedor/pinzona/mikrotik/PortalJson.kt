/*
 * Converts a PortalConfig to and from a compact JSONObject with short keys, carrying the logo,
 * background and block images inline as base64 text. aJson writes every field, storing null images
 * as empty strings. desdeJson turns blank image strings back into null, and campo fills absent
 * keys from a default PortalConfig(). On reading, block entries that are not objects, or whose "t"
 * names no TipoBloque, are dropped.
 */
package app.solvedor.pinzona.mikrotik

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialización de PortalConfig a/desde JSON compacto
 * (claves cortas, imágenes in-line en base64).
 */
object PortalJson {

    /**
     * The short keys written here must match the ones desdeJson reads, or a round trip loses that
     * field silently.
     */
    fun aJson(c: PortalConfig): JSONObject {
        val bloques = JSONArray()
        for (b in c.bloques) {
            bloques.put(
                JSONObject()
                    .put("t", b.tipo.name).put("v", b.visible).put("ti", b.titulo)
                    .put("tx", b.texto).put("co", b.color).put("fo", b.fondo)
                    .put("ta", b.tamano).put("al", b.alinear)
                    .put("im", b.imagen ?: "").put("imt", b.imagenTipo).put("id", b.id),
            )
        }
        // The colors are stored as "c1", "fondo" and "fondo2", while a block's own background uses
        // "fo", so these keys must not be swapped.
        return JSONObject()
            .put("negocio", c.negocio).put("frase", c.frase).put("ayuda", c.ayuda)
            .put("c1", c.colorPrincipal).put("fondo", c.colorFondo).put("acento", c.colorAcento)
            .put("logo", c.logoBase64 ?: "").put("logoTipo", c.logoTipo)
            .put("prueba", c.pruebaGratis).put("hecho", c.hechoConPinZona)
            .put("fondoTipo", c.fondoTipo).put("fondo2", c.colorFondo2)
            .put("fondoImg", c.fondoImagen ?: "").put("fondoImgTipo", c.fondoImagenTipo)
            .put("tarjeta", c.tarjeta).put("plantilla", c.plantilla)
            .put("entrada", c.entrada)
            .put("bloques", bloques)
    }

    fun desdeJson(j: JSONObject): PortalConfig {
        // Its values stand in only for keys that are missing, never for keys present with an empty
        // value.
        val def = PortalConfig()
        val ba = j.optJSONArray("bloques")
        // A missing or non-array "bloques" gives an empty list, not the default blocks.
        val bloques = ba?.let {
            (0 until it.length()).mapNotNull { i ->
                val o = it.optJSONObject(i) ?: return@mapNotNull null
                // valueOf throws on an unknown or empty name, and runCatching turns that into
                // null, so the block is skipped instead of failing the whole load.
                val tipo = runCatching { TipoBloque.valueOf(o.optString("t")) }.getOrNull()
                    ?: return@mapNotNull null
                // A missing id falls back to the array position plus one, so the third entry gets
                // 3, counting skipped entries too.
                BloquePortal(
                    tipo = tipo,
                    visible = o.optBoolean("v", true),
                    titulo = o.optString("ti"),
                    texto = o.optString("tx"),
                    color = o.optString("co"),
                    fondo = o.optString("fo"),
                    tamano = o.optInt("ta", 1),
                    alinear = o.optInt("al", 1),
                    imagen = o.optString("im").takeIf { v -> v.isNotBlank() },
                    imagenTipo = o.optString("imt", "image/jpeg"),
                    id = o.optLong("id", (i + 1).toLong()),
                )
            }
        } ?: emptyList()
        // Un campo AUSENTE del JSON se lee como su DEFAULT, no como "" ni
        // false. Campos presentes conservan su valor aunque sea vacío
        // ("" o false explícitos).
        return PortalConfig(
            negocio = campo(j, "negocio", def.negocio),
            frase = campo(j, "frase", def.frase), ayuda = campo(j, "ayuda", def.ayuda),
            colorPrincipal = campo(j, "c1", def.colorPrincipal),
            colorFondo = campo(j, "fondo", def.colorFondo), colorAcento = campo(j, "acento", def.colorAcento),
            logoBase64 = campo(j, "logo", "").takeIf { v -> v.isNotBlank() },
            logoTipo = campo(j, "logoTipo", def.logoTipo),
            pruebaGratis = if (j.has("prueba")) j.optBoolean("prueba") else def.pruebaGratis,
            hechoConPinZona = if (j.has("hecho")) j.optBoolean("hecho") else def.hechoConPinZona,
            bloques = bloques,
            fondoTipo = campo(j, "fondoTipo", def.fondoTipo),
            colorFondo2 = campo(j, "fondo2", def.colorFondo2),
            fondoImagen = campo(j, "fondoImg", "").takeIf { v -> v.isNotBlank() },
            fondoImagenTipo = campo(j, "fondoImgTipo", def.fondoImagenTipo),
            tarjeta = if (j.has("tarjeta")) j.optBoolean("tarjeta") else def.tarjeta,
            plantilla = campo(j, "plantilla", ""),
            entrada = campo(j, "entrada", def.entrada),
        )
    }

    /**
     * A present key keeps its stored value even when empty; has() is what separates an absent key
     * from an empty one.
     */
    private fun campo(j: JSONObject, k: String, def: String): String =
        if (j.has(k)) j.optString(k, def) else def
}
