/*
 * Each method adds a caller-supplied extra amount to the matching system bar inset.
 */
package com.renmeza.shengxuebao

internal object SystemBarLayoutPolicy {
  fun topPadding(insets: SystemBarInsets, extra: Int): Int = insets.top + extra

  fun tabBarPaddingBottom(insets: SystemBarInsets, extra: Int): Int = insets.bottom + extra

  /**
   * With bottom navigation the bottom inset is dropped: bottom 48, extra 8 gives 8, otherwise 56.
   */
  fun contentPaddingBottom(insets: SystemBarInsets, hasBottomNavigation: Boolean, extra: Int): Int =
    extra + if (hasBottomNavigation) 0 else insets.bottom

  fun dialogSheetPaddingBottom(insets: SystemBarInsets, extra: Int): Int = insets.bottom + extra
}
