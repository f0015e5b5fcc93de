/*
 * Content-type function that returns null for any item, for use as a default.
 */
package app.solvedor.pinzona.ui

private object ItemsDefaultNull : (Any?) -> Any? {

    override fun invoke(it: Any?) = null

}
