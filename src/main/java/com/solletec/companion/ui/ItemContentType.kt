package com.solletec.companion.ui

/**
 * LazyList content-type lookup by index: applies [contentType] to the item at that index,
 * same shape as [ItemKey].
 */
internal class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be within items, as for ItemKey.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
