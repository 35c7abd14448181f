/*
 * Describes one item; name and folder are recomputed from path on each read.
 */
package com.syvario.organiser

/** An item to organise. `path` is slash-separated; `folder` is its directory
 *  ("" = root) and `name` its last segment. */
data class OrgItem(
    val path: String,
    val kind: OrgKind,
    val program: String?,         // program, or null
    val size: Long,
    val modified: Long,
    val inProject: Boolean,
    val uri: String,
    val source: String,
    val tree: String? = null,
    val parent: String? = null,
) {
    /**
     * For "a/b/c.wav" this gives "c.wav"; a path without a slash is returned whole.
     */
    val name: String get() = path.substringAfterLast('/')
    /**
     * For "a/b/c.wav" this gives "a/b"; without a slash it gives "", the root.
     */
    val folder: String get() = path.substringBeforeLast('/', "")
}
