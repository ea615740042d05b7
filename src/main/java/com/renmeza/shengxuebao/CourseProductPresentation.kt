/*
 * Turns a course product into a display title, adding a lesson-count suffix only for
 * package-scoped products.
 */
package com.renmeza.shengxuebao

object CourseProductPresentation {

    fun offerTitle(product: CourseProduct): String {
        // Package offers prefer the target name; otherwise name, then target name, then a generic
        // fallback.
        val base = when {
            isPackageScope(product) && product.targetName.isNotBlank() -> "${product.targetName}全包"
            product.name.isNotBlank() -> product.name
            product.targetName.isNotBlank() -> product.targetName
            else -> "课程商品"
        }
        return base + courseCountSuffix(product)
    }

    fun courseCountSuffix(product: CourseProduct): String {
        // A "major" product with videoCount 12 gets "（12节课程）"; a count of zero or below gives an
        // empty suffix.
        if (!isPackageScope(product) || product.videoCount <= 0) return ""
        return "（${product.videoCount}节课程）"
    }

    private fun isPackageScope(product: CourseProduct): Boolean =
        product.scopeType == "major" || product.scopeType == "category"
}
