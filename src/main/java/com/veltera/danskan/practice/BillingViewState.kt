package com.veltera.danskan.practice

/**
 * What the account / payment screen renders.
 *
 * [access] is fetched on entry; null until it has been loaded. [busy]
 * locks the buttons while a request is in flight so the learner cannot
 * double-start. [error] is the message of the last failed request, or
 * null.
 */
data class BillingViewState(
    val access: BillingAccess? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
