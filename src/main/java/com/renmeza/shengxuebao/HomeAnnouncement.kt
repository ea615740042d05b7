/*
 * Holds one announcement's id, title and content as a Serializable value.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class HomeAnnouncement(
    val id: String,
    val title: String,
    val content: String
) : Serializable
