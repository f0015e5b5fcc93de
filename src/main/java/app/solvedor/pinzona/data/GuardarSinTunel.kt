package app.solvedor.pinzona.data

/** Persiste la config local sin referencia al túnel, para que las pantallas
 *  dejen de tratarlo como remoto. */
internal fun guardarSinTunel(c: RouterConfig) =
    Rt.guardarCfg(c.copy(tunel = ""))
