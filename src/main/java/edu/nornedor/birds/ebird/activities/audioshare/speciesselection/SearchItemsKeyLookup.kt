/*
 * Maps a list index to its entry's key via the supplied key function.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

private class SearchItemsKeyLookup(private val key: (Any?) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
