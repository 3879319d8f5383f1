/*
 * Immutable value pairing a numeric level id with its title, description and context text.
 */
package com.veltera.danskan.practice

data class CourseLevel(
    val id: Int,
    val title: String,
    val description: String,
    val context: String
)
