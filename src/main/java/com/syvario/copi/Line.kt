package com.syvario.copi

/** What the chat window shows. */
data class Line(
    val fromPerson: Boolean,
    val text: String,
    val isError: Boolean = false,
)

/** Who a shown line is from, which sets how it is drawn. */
enum class Role { You, Answer, Error }
