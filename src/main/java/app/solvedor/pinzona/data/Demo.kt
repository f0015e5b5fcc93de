/*
 * Supplies fixed sample data for the panel as one object: business and network names, a BCV rate,
 * eight plans, one router, ten vouchers (four active, four unused, two expired), a week of daily
 * sales and per-plan sales counts. Properties initialize in declaration order, and fichas and
 * porPlan pick plans by list index, so planes must stay declared above them and keep its order, or
 * those entries will point at different plans.
 */
package app.solvedor.pinzona.data

/**
 * Datos de muestra: negocio, planes, router, fichas y ventas inventados.
 */
object Demo {

    /** Tasa BCV de muestra. */
    const val tasaBcv = 286.45
    /**
     * These two names are plain constants and, unlike the plan, router and voucher texts, are not
     * passed through tr.
     */
    const val negocio = "Mi Zona WiFi"
    const val redWifi = "MiZona_WiFi"

    /** Planes de muestra. */
    val planes: List<Plan> = listOf(
        Plan(1, tr("30 minutos"), 30,     TipoTiempo.USO,      0.25, 5,  2),
        Plan(2, tr("1 hora"),     60,     TipoTiempo.USO,      0.5,  5,  2),
        Plan(3, tr("3 horas"),    180,    TipoTiempo.USO,      1.0,  8,  3),
        Plan(4, tr("6 horas"),    360,    TipoTiempo.USO,      1.5,  8,  3),
        Plan(5, tr("1 día"),      1_440,  TipoTiempo.VIGENCIA, 2.0,  10, 4),
        Plan(6, tr("12 días"),    17_280, TipoTiempo.VIGENCIA, 10.0, 10, 4, 2),
        Plan(7, tr("24 días"),    34_560, TipoTiempo.VIGENCIA, 18.0, 15, 5, 2),
        Plan(8, tr("30 días"),    43_200, TipoTiempo.VIGENCIA, 20.0, 15, 5, 3),
    )

    /**
     * Only the IP is a raw literal here; the other router texts go through tr.
     */
    val router = Router(
        nombre = tr("Bodega principal"),
        modelo = tr("hAP ax²"),
        ip = "192.168.88.1",
        versionFirmware = tr("RouterOS 7.16"),
        cliquesHoy = 14,
        dispositivosActivos = 7,
        enLinea = true,
    )

    /** Fichas de muestra en cada estado. */
    val fichas: List<Ficha> = listOf(
        // ACTIVAS
        Ficha("48271935", planes[1], EstadoFicha.ACTIVA, tr("Hoy 8:15 a. m."), tr("Quedan 22 min")),
        Ficha("73019462", planes[4], EstadoFicha.ACTIVA, tr("Hoy 7:50 a. m."), tr("Vence mañana 9:02 a. m.")),
        Ficha("15820374", planes[2], EstadoFicha.ACTIVA, tr("Ayer 6:30 p. m."), tr("Quedan 1 h 47 min"), tr("María")),
        Ficha("90461528", planes[7], EstadoFicha.ACTIVA, "02/11", tr("Vence el 02/12")),
        // SIN USAR
        Ficha("627381", planes[1], EstadoFicha.SIN_USAR, tr("Hoy 8:15 a. m."), tr("Lista para vender")),
        Ficha("28104967", planes[1], EstadoFicha.SIN_USAR, tr("Hoy 8:15 a. m."), tr("Lista para vender")),
        Ficha("51937206", planes[4], EstadoFicha.SIN_USAR, tr("Hoy 7:50 a. m."), tr("Lista para vender")),
        Ficha("84612093", planes[0], EstadoFicha.SIN_USAR, tr("Ayer 5:10 p. m."), tr("Lista para vender"), tr("María")),
        // TERMINADAS
        Ficha("37295810", planes[0], EstadoFicha.VENCIDA, tr("Ayer 5:10 p. m."), tr("Se acabó ayer 7:22 p. m.")),
        Ficha("60148372", planes[3], EstadoFicha.VENCIDA, "19/11", tr("Se acabó el 20/11")),
    )

    /**
     * Seven day labels with amounts, ending with Hoy; they total 150.25, and the last amount,
     * 23.25, repeats ventasHoy.
     */
    val semana: List<Pair<String, Double>> = listOf(
        tr("Sáb") to 18.5,
        tr("Dom") to 26.0,
        tr("Lun") to 14.0,
        tr("Mar") to 21.5,
        tr("Mié") to 17.0,
        tr("Jue") to 29.5,
        tr("Hoy") to 23.25,
    )

    val ventasHoy = 23.25
    /**
     * Equals the sum of the porPlan counts, 14 + 9 + 4 + 3 + 2 = 32, so both should change
     * together.
     */
    val fichasHoy = 32

    /** Cuántas fichas se vendieron de cada plan. */
    val porPlan: List<Pair<Plan, Int>> = listOf(
        planes[1] to 14,   // 1 hora
        planes[4] to 4,    // 1 día
        planes[0] to 9,    // 30 minutos
        planes[2] to 3,    // 3 horas
        planes[3] to 2,    // 6 horas
    )
}
