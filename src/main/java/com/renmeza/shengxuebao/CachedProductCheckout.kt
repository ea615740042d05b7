/*
 * Pairs a course product with its order preview as one Serializable value.
 */
package com.renmeza.shengxuebao

import java.io.Serializable

data class CachedProductCheckout(
    val product: CourseProduct,
    val preview: CourseOrderPreview,
) : Serializable
