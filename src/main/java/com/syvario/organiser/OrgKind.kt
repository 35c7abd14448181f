/*
 * Lists the four kinds an OrgItem can be: three media types plus project.
 */
package com.syvario.organiser

enum class OrgKind { audio, video, image, project }
