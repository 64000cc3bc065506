package org.c;

/**
 * Stand-in for the marker type that the in-tree event-recording logger passes on (not in the tree).
 */
public interface d_2 {
}
