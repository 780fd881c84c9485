/*
 * Callback for region changes; data carries event-specific detail and its type depends on the
 * event.
 */
package com.github.qualarex.plugin.api.util;

import com.github.qualarex.plugin.region.AbstractRegion;

@FunctionalInterface
public interface RegionListener {
    void onRegionEvent(RegionEvent event, AbstractRegion region, Object data);
}
