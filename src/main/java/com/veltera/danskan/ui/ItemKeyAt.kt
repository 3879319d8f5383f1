/*
 * Turns an item list and key function into an index lookup; an out-of-range index throws.
 */
package com.veltera.danskan.ui

@Suppress("FunctionName")
private fun ItemKeyAt(items: List<Any?>, key: (Any?) -> Any?): (Int) -> Any? =
    { index -> key(items[index]) }
