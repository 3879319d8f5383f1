/*
 * Holds shared composable lambdas that each render one fixed Icelandic label with Material3 Text
 * and keep no state. Because each lambda is a single stored value, callers reuse the same instance
 * instead of building a new one for every composition.
 */
package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ClassName")
object ComposableSingletonsStudyScreen {
  /**
   * The RowScope receiver lets this and the other button labels go into a content slot that runs
   * inside a Row, such as a Material3 button's content.
   */
  internal val backTextButton: @Composable() (RowScope.() -> Unit) = {
    Text("← Til baka")
  }


  internal val addToGlossaryButton: @Composable() (RowScope.() -> Unit) = {
    Text("Í glósubók")
  }


  internal val retrySaveButton: @Composable() (RowScope.() -> Unit) = {
    Text("Reyna vistun aftur")
  }


  internal val nextButton: @Composable() (RowScope.() -> Unit) = {
    Text("Næsta")
  }


  internal val previousItemButton: @Composable() (RowScope.() -> Unit) = {
    Text("Fyrra atriði")
  }


  /**
   * Unlike the button labels, this has no RowScope receiver, so it fits slots that take a plain
   * composable, as searchText below also does.
   */
  internal val yourQuestionText: @Composable() () -> Unit = {
    Text("Spurningin þín")
  }


  internal val searchText: @Composable() () -> Unit = {
    Text("Leita í spurningum og svörum")
  }


  internal val retryButton: @Composable() (RowScope.() -> Unit) = {
    Text("Reyna aftur")
  }


  internal val sendButton: @Composable() (RowScope.() -> Unit) = {
    Text("Senda")
  }


  internal val stopListeningButton: @Composable() (RowScope.() -> Unit) = {
    Text("Stöðva hlustun")
  }


  internal val listenButton: @Composable() (RowScope.() -> Unit) = {
    Text("Hlusta")
  }

}
