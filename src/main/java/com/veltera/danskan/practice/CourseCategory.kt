/*
 * Immutable value holding a course category's id, title and numeric level, compared by value.
 */
package com.veltera.danskan.practice

data class CourseCategory(val id: String, val title: String, val level: Int)
