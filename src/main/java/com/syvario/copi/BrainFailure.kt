package com.syvario.copi

/** A failure the person should be shown: textual message, nothing more. */
class BrainFailure(message: String) : Exception(message)
