@file:JvmName("BillingAccessKt")

package com.veltera.danskan.practice

fun earnedLevels(
    course: Curriculum,
    progress: PracticeProgress,
    saved: Set<Int>,
): Set<Int> {
    // Level 1 is always earned; saved levels outside 1–3 are dropped, and saved ones stay earned
    // whatever progress shows.
    val earned = (saved.filter { it in 1 until 4 } + 1).toMutableSet()
    // Ascending, so level 2 earned here can unlock level 3 in the same pass.
    for (level in 2 until 4) {
        val sourceLevel = level - 1
        val sourceIds = course.categories
            .filter { it.level == sourceLevel }
            .map(CourseCategory::id)
            .toSet()
        val source = course.exercises
            .filter { it.category in sourceIds }
            .map(Exercise::id)
        // A level is earned once the previous one is earned and at least 80% of its exercises are done.
        if (sourceLevel in earned && progress.percent(source) >= 80) earned.add(level)
    }
    return earned
}
