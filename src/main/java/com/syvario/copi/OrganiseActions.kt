package com.syvario.copi

/** The organise actions, grouped into one object. */
class OrganiseActions(
    val scan: () -> Unit,
    val addFolder: () -> Unit,
    val applyPlan: () -> Unit,
    val undo: () -> Unit,
    val back: () -> Unit,
)
