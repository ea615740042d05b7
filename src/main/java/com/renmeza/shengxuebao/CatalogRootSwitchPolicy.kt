/*
 * Chooses full-screen loading only when no catalog shell has rendered and no videos are present.
 */
package com.renmeza.shengxuebao

object CatalogRootSwitchPolicy {
    fun shouldUseFullScreenLoading(
        currentVideos: List<VideoSummary>,
        hasRenderedCatalogShell: Boolean,
    ): Boolean = !hasRenderedCatalogShell && currentVideos.isEmpty()
}
