/*
 * Turns an item-based key function into the index-based form a lazy list calls.
 */
package com.syvario.copi

/**
 * Maps an index in [items] to that item's key.
 */
internal class IndexedItemsKeyWrapper(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws from this lookup.
        val item = items[index]
        return key(item)
    }
}
