/*
 * Returns null for any item and ignores the item's value.
 */
package com.syvario.copi

/**
 * The default content type: none for every item.
 */
internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
