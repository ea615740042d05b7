/*
 * Picks a power-of-two sample factor that shrinks an image while both halved dimensions stay at or
 * above the requested size.
 */
package com.renmeza.shengxuebao

object ImageDownsample {
    fun calculateInSampleSize(srcW: Int, srcH: Int, reqW: Int, reqH: Int): Int {
        // Any non-positive dimension yields 1, meaning no downsampling.
        if (reqW <= 0 || reqH <= 0 || srcW <= 0 || srcH <= 0) return 1
        var sampleSize = 1
        if (srcH > reqH || srcW > reqW) {
            var halfH = srcH / 2
            var halfW = srcW / 2
            // For example, scaling 4000x3000 to 1000x750 halves to 2000x1500, passes at 1 and 2,
            // and fails at 4, returning 4.
            while ((halfH / sampleSize) >= reqH && (halfW / sampleSize) >= reqW) {
                sampleSize *= 2
            }
        }
        return sampleSize
    }
}
