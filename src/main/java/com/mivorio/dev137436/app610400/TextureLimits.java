/*
 * Plain static fields with no synchronisation, so readers must allow for the value 0.
 */
package com.mivorio.dev137436.app610400;

/**
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout last read
 * it; 0 until one has been read.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
