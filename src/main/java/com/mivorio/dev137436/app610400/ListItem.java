package com.mivorio.dev137436.app610400;

/**
 * An item that observes a list row through ItemViewHolder.observers.
 */
public interface ListItem {
}
