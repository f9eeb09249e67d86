package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

// Key lookup for the second list of search result lazy items.
private class SearchItemsKeyLookup2(private val key: (Any?) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    /**
     * Maps a list index to the item's key; out-of-range indexes throw.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
