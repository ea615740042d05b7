/*
 * Marks an update prompt as optional or forced; AppUpdatePolicy chooses which.
 */
package com.renmeza.shengxuebao

enum class AppUpdateDecision {
    Optional,
    Forced
}
