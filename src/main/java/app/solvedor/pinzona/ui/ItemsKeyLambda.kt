/*
 * Turns a per-item key function into a lookup by index; the index must lie within items.
 */
package app.solvedor.pinzona.ui

private class ItemsKeyLambda(

    private val key: (Any?) -> Any,

    private val items: List<Any?>,

    ) : (Int) -> Any {

    override fun invoke(i: Int) = key(items[i])

}
