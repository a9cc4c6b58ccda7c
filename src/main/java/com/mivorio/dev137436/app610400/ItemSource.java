package com.mivorio.dev137436.app610400;

/**
 * An item that a list row shows.
 */
public interface ItemSource {
}
