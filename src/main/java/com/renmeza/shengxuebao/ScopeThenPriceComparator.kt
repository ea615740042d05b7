/*
 * Sorts by the base comparator and, only when it reports a tie, by ascending price.
 */
package com.renmeza.shengxuebao

class ScopeThenPriceComparator(private val base: Comparator<CourseProduct>) : Comparator<CourseProduct> {
    override fun compare(a: CourseProduct, b: CourseProduct): Int {
        val c = base.compare(a, b)
        return if (c == 0) compareValues(a.price, b.price) else c
    }
}
