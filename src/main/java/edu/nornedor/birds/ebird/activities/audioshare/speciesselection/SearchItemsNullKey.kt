package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

// Default content type for the search result lazy items: always null.
private object SearchItemsNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?) = null
}
