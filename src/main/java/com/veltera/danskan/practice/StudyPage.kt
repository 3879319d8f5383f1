/*
 * Names the three study pages; StudyViewState starts each new state on ASK.
 */
package com.veltera.danskan.practice

enum class StudyPage { ASK, GLOSSARY, REVIEW }
