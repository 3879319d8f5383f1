package com.veltera.danskan.ui

import com.veltera.danskan.network.Voice
import com.veltera.danskan.practice.BillingController
import com.veltera.danskan.practice.ConversationController
import com.veltera.danskan.practice.Curriculum
import com.veltera.danskan.practice.FeedbackController
import com.veltera.danskan.practice.HandsfreeController
import com.veltera.danskan.practice.PracticeController
import com.veltera.danskan.practice.StudyController

/** Immutable UI state for the whole app. */
data class AppViewState(
    val loaded: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val signingIn: Boolean = false,
    val practice: PracticeController? = null,
    val voice: Voice = Voice.FREJA,
    val speed: Float = 1f,
    val storageAvailable: Boolean = false,
    /** The loaded curriculum. */
    val curriculum: Curriculum? = null,
    val level: Int = 1,
    val category: String = "grunnur",
    val conversation: ConversationController? = null,
    val study: StudyController? = null,
    val billing: BillingController? = null,
    val showBilling: Boolean = false,
    val billingLevel: Int? = null,
    val earned: Set<Int> = setOf(1),
    val feedback: FeedbackController? = null,
    val handsfree: HandsfreeController? = null
)
