package com.solletec.companion.ui

/**
 * LazyList key lookup by index: applies [key] to the item at that index.
 */
internal class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique within one lazy list, or Compose throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
