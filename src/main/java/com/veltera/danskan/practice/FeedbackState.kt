package com.veltera.danskan.practice

/**
 * UI state of the "save for feedback" dialog: an optional note, the "also attach the recording"
 * opt-in (off by default), and in-flight/sent/error flags.
 */
data class FeedbackState(
    val snapshot: FeedbackSnapshot,
    val comment: String = "",
    val includeAudio: Boolean = false,
    val busy: Boolean = false,
    val sent: Boolean = false,
    /** An error to show under the dialog. */
    val error: String? = null,
)
