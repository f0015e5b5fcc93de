/*
 * Holds an image, a link and a version as one value.
 */
package app.solvedor.pinzona.data

data class BannerNube(val img: String, val link: String, val version: String)
