/*
 * Kinds of change passed to RegionListener callbacks, from region lifecycle and flags to
 * membership, player movement and priority.
 */
package com.github.qualarex.plugin.api.util;

public enum RegionEvent {
    REGION_CREATED,
    REGION_REMOVED,
    REGION_MODIFIED,
    FLAG_CHANGED,
    OWNER_ADDED,
    OWNER_REMOVED,
    MEMBER_ADDED,
    MEMBER_REMOVED,
    PLAYER_ENTERED,
    PLAYER_LEFT,
    PRIORITY_CHANGED
}
