package com.veltera.danskan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures nothing, so one shared instance per label serves every call site and the
 * text is fixed here.
 */
@Suppress("ClassName")
object ComposableSingletonsStudyScreen {
  /**
   * The RowScope receiver fits these into row-scoped content slots, such as button content.
   */
  internal val `lambda$231304294`: @Composable() (RowScope.() -> Unit) = {
    Text("← Til baka")
  }


  internal val `lambda$-584289847`: @Composable() (RowScope.() -> Unit) = {
    Text("Í glósubók")
  }


  internal val `lambda$-527441685`: @Composable() (RowScope.() -> Unit) = {
    Text("Reyna vistun aftur")
  }


  internal val `lambda$1189572138`: @Composable() (RowScope.() -> Unit) = {
    Text("Næsta")
  }


  internal val `lambda$1346373419`: @Composable() (RowScope.() -> Unit) = {
    Text("Fyrra atriði")
  }


  /**
   * No receiver, so this and the next fit slots typed as plain composable lambdas.
   */
  internal val `lambda$2120539031`: @Composable() () -> Unit = {
    Text("Spurningin þín")
  }


  internal val `lambda$129141278`: @Composable() () -> Unit = {
    Text("Leita í spurningum og svörum")
  }


  internal val `lambda$-692917358`: @Composable() (RowScope.() -> Unit) = {
    Text("Reyna aftur")
  }


  internal val `lambda$-855655471`: @Composable() (RowScope.() -> Unit) = {
    Text("Senda")
  }


  internal val `lambda$541744020`: @Composable() (RowScope.() -> Unit) = {
    Text("Stöðva hlustun")
  }


  internal val `lambda$-1667419217`: @Composable() (RowScope.() -> Unit) = {
    Text("Hlusta")
  }

}
