/*
 * A plain enum; each constant names one moment at which an action may run.
 */
package com.mivorio.dev137436.app610400;

/**
 * When an interstitial runs the action waiting for it.
 */
public enum RunTiming {
    RUN_BEFORE_SHOWING,
    RUN_AFTER_SHOWING,
    RUN_ON_CLOSED,
    RUN_ON_CLOSED_OR_FAILED
}
