package com.veltera.danskan.practice

/** What it takes for the learner to open a level. */
enum class LevelAccess {
    /**
     * No further requirement; each other value names what is still missing.
     */
    OPEN,
    NEED_SUBSCRIPTION,
    NEED_PURCHASE,
    NEED_PROGRESS,
}
