package com.renmeza.shengxuebao

object MineLoginKeyboardLayoutPolicy {
    fun resolve(
        imeBottom: Int,
        systemBottom: Int,
        contentBottomReserved: Int,
        restingBottomMargin: Int,
        keyboardGap: Int,
        hiddenBrandLift: Int,
        keyboardThreshold: Int
    ): MineLoginKeyboardLayoutState {
        // Subtracting the system inset stops a navigation bar from counting as a keyboard;
        // negative values clamp to 0.
        val keyboardHeight = (imeBottom - systemBottom).coerceAtLeast(0)
        val keyboardVisible = keyboardHeight > keyboardThreshold
        // Example: ime 900, reserved 100, gap 16 gives 816. The result never drops below
        // restingBottomMargin.
        val formBottomMargin = if (keyboardVisible) {
            (imeBottom - contentBottomReserved + keyboardGap).coerceAtLeast(restingBottomMargin)
        } else {
            restingBottomMargin
        }
        return MineLoginKeyboardLayoutState(
            keyboardVisible = keyboardVisible,
            decorativeVisible = !keyboardVisible,
            decorativeAlpha = if (keyboardVisible) 0f else 1f,
            decorativeTranslationY = if (keyboardVisible) -hiddenBrandLift else 0,
            formBottomMargin = formBottomMargin
        )
    }
}
