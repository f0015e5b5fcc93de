/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package app.solvedor.pinzona.ui

private class ItemsContentTypeLambda(

    private val contentType: (Any?) -> Any?,

    private val items: List<Any?>,

    ) : (Int) -> Any? {

    override fun invoke(i: Int) = contentType(items[i])

}
