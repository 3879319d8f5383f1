package com.veltera.danskan.ui

/** Labels shared by more than one screen. */
object Strings {
    const val Listen = "Hlusta"
    const val SaveToGlossary = "Í glósubók"
}
