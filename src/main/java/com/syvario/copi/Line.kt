package com.syvario.copi

/** What the chat window shows. */
data class Line(
    val fromPerson: Boolean,
    val text: String,
    val isError: Boolean = false,
)
