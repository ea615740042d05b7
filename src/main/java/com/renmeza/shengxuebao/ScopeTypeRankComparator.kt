package com.renmeza.shengxuebao

class ScopeTypeRankComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Video products sort first, then major, then category, then any other scope.
        val ra = when ((a as CourseProduct).scopeType) {
            "video" -> 0
            "major" -> 1
            "category" -> 2
            else -> 9
        }
        // Both casts throw if T is not CourseProduct.
        val rb = when ((b as CourseProduct).scopeType) {
            "video" -> 0
            "major" -> 1
            "category" -> 2
            else -> 9
        }
        // Unknown scope types all rank 9 and so compare equal.
        return compareValues(ra, rb)
    }
}
