/*
 * Turns an item-based content type function into the index-based form. The result may be null.
 */
package com.syvario.copi

/**
 * Maps an index in [items] to that item's content type.
 */
internal class IndexedItemsContentTypeWrapper(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
