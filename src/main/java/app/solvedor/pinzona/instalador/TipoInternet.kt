package app.solvedor.pinzona.instalador

/** Cómo la casa sale a internet por su puerto WAN. */
enum class TipoInternet { DHCP, PPPOE, FIJA }
