/*
 * Decides whether a practice level is open from billing facts. Checks run in a fixed order, so the
 * first failure names the reason: preview, subscription, level 1, ownership, then earned progress.
 */
package com.veltera.danskan.practice

/** The billing facts that decide which levels are open. */
data class BillingAccess(
    val environment: String,
    val basePaidUntil: Long?,
    val ownedCourses: Set<Int>,
    val previewAccess: Boolean,
    val checkoutEnabled: Boolean,
    val customerIds: List<String>,
) {
    init {
        require(environment in setOf("test", "live"))
        // Only levels 2 and 3 can be owned, because level 1 needs no purchase.
        require(ownedCourses.all { it in 2 until 4 })
    }

    fun hasPaidSubscription(allowTest: Boolean, now: Long): Boolean =
        (environment == "live" || allowTest) && basePaidUntil?.let { it > now } == true

    /**
     * Passes allowTest = false, so a paid period in the test environment never counts here.
     */
    fun hasSubscription(allowPreview: Boolean, now: Long): Boolean =
        (allowPreview && previewAccess) || hasPaidSubscription(allowTest = false, now = now)

    fun level(level: Int, earned: Set<Int>, allowPreview: Boolean, now: Long): LevelAccess = when {
        allowPreview && previewAccess -> LevelAccess.OPEN
        !hasSubscription(allowPreview = false, now = now) -> LevelAccess.NEED_SUBSCRIPTION
        level == 1 -> LevelAccess.OPEN
        // Example: with a subscription, level 2 and ownedCourses {3} return NEED_PURCHASE before
        // progress is checked.
        level !in ownedCourses -> LevelAccess.NEED_PURCHASE
        level !in earned -> LevelAccess.NEED_PROGRESS
        else -> LevelAccess.OPEN
    }
}
