package com.renmeza.shengxuebao

class ScopeThenPriceComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = base.compare(a, b)
        // Price breaks ties only, ascending within an equal base rank.
        return if (c == 0) compareValues((a as CourseProduct).price, (b as CourseProduct).price) else c
    }
}
