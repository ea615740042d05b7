/*
 * Immutable value holding names, a masked mobile, role flags and labels, video details, creator
 * assignments and a promoter code, with promoter settings that may be null.
 */
package com.renmeza.shengxuebao

data class PartnerBindPreview(
    val displayName: String,
    val realName: String,
    val mobileMasked: String,
    val hasCreatorRole: Boolean,
    val hasPromoterRole: Boolean,
    val roleLabels: List<String>,
    val videoCount: Int,
    val videoTitles: List<String>,
    val videoSummary: String,
    val creatorAssignments: List<PartnerBindCreatorAssignment>,
    val hasPromoterCode: Boolean,
    val promoterCode: String,
    val promoterConfig: PartnerBindPromoterConfig?
)
