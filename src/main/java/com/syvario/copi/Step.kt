package com.syvario.copi

/** A piece of text and the calls that go with it. */
data class Step(val text: String, val calls: List<Call>)
