package com.syvario.core;

public final class R {
    private R() {}
}
