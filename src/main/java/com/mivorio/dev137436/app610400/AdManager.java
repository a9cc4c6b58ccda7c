/*
 * Holds the ordered provider array that ActivityTracker walks, and the one layout mode it passes
 * through to the providers.
 */
package com.mivorio.dev137436.app610400;

/**
 * The ad providers, in the order they are tried.
 */
public final class AdManager {

    /** How an ad sits in the screen's layout. */
    public enum AdLayoutMode {
        /** In the ad container, with no room kept in the content. */
        NONE
    }

    /** The first stands for AdMob, which a screen may suppress. */
    static final AdProvider[] PROVIDERS = {new NoOpAdLoader(), new NoOpAdDisplay()};

    private AdManager() {
    }
}
