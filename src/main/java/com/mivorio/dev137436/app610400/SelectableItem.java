/*
 * Marker type that adds no members to ItemSource.
 */
package com.mivorio.dev137436.app610400;

public interface SelectableItem extends ItemSource {
}
