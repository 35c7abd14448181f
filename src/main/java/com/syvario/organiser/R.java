package com.syvario.organiser;

public final class R {
    private R() {}
}
