/*
 * Describes one banner: title, description, image URL, button label, an action type and value
 * pair, and an integer sortOrder.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class HomeBanner(
    val id: String,
    val title: String,
    val description: String,
    val imageUrl: String,
    val buttonText: String,
    val actionType: String,
    val actionValue: String,
    val sortOrder: Int
) : Serializable
