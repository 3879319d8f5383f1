/*
 * Maps any item to a null key, ignoring the item entirely.
 */
package com.veltera.danskan.ui

@Suppress("FunctionName", "UNUSED_PARAMETER")
private fun DefaultItemKey(item: Any?): Any? = null
