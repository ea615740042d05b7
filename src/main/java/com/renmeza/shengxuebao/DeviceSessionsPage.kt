/*
 * Pairs a device session list with the active-device limit, without checking the list size against
 * it.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class DeviceSessionsPage(
    val maxActiveDevices: Int,
    val devices: List<DeviceSession>
) : Serializable
