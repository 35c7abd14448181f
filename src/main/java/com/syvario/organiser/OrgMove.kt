package com.syvario.organiser

/** A resolved move: the source path and its destination. */
data class OrgMove(
    val path: String,             // source path
    val to: String,               // destination folder
    val uri: String,
    val source: String,
    val tree: String? = null,
    val fromParent: String? = null,
    val toParent: String? = null,
    val newName: String? = null,
)
