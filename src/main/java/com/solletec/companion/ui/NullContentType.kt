/*
 * Content-type function that returns null for every item it receives.
 */
package com.solletec.companion.ui

internal object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
