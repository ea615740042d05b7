/*
 * Two share scenes, with ordinal 0 for Session and 1 for Timeline.
 */
package com.renmeza.shengxuebao

internal enum class WechatShareScene {
    Session,
    Timeline,
}
