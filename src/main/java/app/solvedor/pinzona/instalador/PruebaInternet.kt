/*
 * Holds one internet test: optional ping ms, lost count, optional Mbps.
 */
package app.solvedor.pinzona.instalador

data class PruebaInternet(val pingMs: Int?, val perdidos: Int, val mbps: Double?)
