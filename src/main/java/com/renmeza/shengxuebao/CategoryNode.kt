/*
 * Serializable category tree node carrying a video count and recursively nested child nodes.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CategoryNode(
    val id: String,
    val name: String,
    val categoryType: String,
    val videoCount: Int,
    val children: List<CategoryNode>
) : Serializable
