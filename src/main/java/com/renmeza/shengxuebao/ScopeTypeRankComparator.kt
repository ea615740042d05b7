package com.renmeza.shengxuebao

class ScopeTypeRankComparator : Comparator<CourseProduct> {
    override fun compare(a: CourseProduct, b: CourseProduct): Int {
        // Video products sort first, then major, then category, then any other scope.
        val ra = when (a.scopeType) {
            "video" -> 0
            "major" -> 1
            "category" -> 2
            else -> 9
        }
        val rb = when (b.scopeType) {
            "video" -> 0
            "major" -> 1
            "category" -> 2
            else -> 9
        }
        // Unknown scope types all rank 9 and so compare equal.
        return compareValues(ra, rb)
    }
}
