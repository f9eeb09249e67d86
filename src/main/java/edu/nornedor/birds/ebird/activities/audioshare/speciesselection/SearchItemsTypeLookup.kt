/*
 * Maps an index to its entry's content type using the supplied function.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

private class SearchItemsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
