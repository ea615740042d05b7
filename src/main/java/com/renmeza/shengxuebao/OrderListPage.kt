/*
 * A serializable page of course orders along with a total count.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class OrderListPage(
    val total: Int,
    val orders: List<CourseOrder>,
) : Serializable
