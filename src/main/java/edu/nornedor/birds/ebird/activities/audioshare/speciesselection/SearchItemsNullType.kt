/*
 * A function that ignores its argument and always returns null.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

private object SearchItemsNullType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
