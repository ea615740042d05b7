/*
 * Links a video to an assignment label and share ratio; not Serializable.
 */
package com.renmeza.shengxuebao

data class PartnerBindCreatorAssignment(
    val videoId: String,
    val videoTitle: String,
    val assignmentTypeLabel: String,
    val shareRatio: Double,
)
