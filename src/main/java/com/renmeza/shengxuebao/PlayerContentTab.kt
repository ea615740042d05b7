/*
 * Defines a fixed set of three tabs for player content.
 */
package com.renmeza.shengxuebao

internal enum class PlayerContentTab {
    Detail,
    Related,
    Comments
}
