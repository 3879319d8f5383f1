/*
 * Signs out through the model's auth repository, and does nothing when that is null.
 */
package com.veltera.danskan.ui

suspend fun signOutFlow(model: DanskanViewModel) {
    val repository = model.auth ?: return
    repository.signOut()
}
