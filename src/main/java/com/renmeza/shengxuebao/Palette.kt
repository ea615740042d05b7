/*
 * Names colors as hex strings held in one object, so each shade is looked up by name; all are six
 * hex digits except SurfaceSoft, which has eight.
 */
package com.renmeza.shengxuebao

object Palette {

    const val Brand = "#4E9875"

    const val BrandDeep = "#137547"

    const val BrandSoft = "#DFF4E8"

    const val BrandTint = "#EAF7EF"

    const val BrandWash = "#EDF8F1"

    const val BrandGlow = "#6DCB8D"

    const val Ink = "#111827"

    const val Text = "#1F2937"

    const val Muted = "#64748B"

    const val Subtle = "#94A3B8"

    const val Line = "#EEF2F4"

    const val Surface = "#FFFFFF"

    const val Background = "#F5F8FA"

    const val SurfaceAlt = "#F3F6FB"

    const val SurfaceSoft = "#CCFFFFFF"

    const val Coral = "#E35B4F"

    const val Warm = "#C9902E"
}
