package com.renmeza.shengxuebao

/**
 * In the policy's output the decorative fields are always the inverse of keyboardVisible.
 */
data class MineLoginKeyboardLayoutState(
    val keyboardVisible: Boolean,
    val decorativeVisible: Boolean,
    val decorativeAlpha: Float,
    val decorativeTranslationY: Int,
    val formBottomMargin: Int
)
