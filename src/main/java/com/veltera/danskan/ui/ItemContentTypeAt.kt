/*
 * Turns an item list and content-type function into an index lookup; an out-of-range index throws.
 */
package com.veltera.danskan.ui

@Suppress("FunctionName")
private fun ItemContentTypeAt(
    items: List<Any?>,
    contentType: (Any?) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
