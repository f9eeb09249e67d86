package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

private class SearchItemsTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Applies contentType to the item at index p1, which must exist.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
