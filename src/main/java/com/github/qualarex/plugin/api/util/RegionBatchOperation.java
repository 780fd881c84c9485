/*
 * Callback that receives the region API, for use with executeBatch.
 */
package com.github.qualarex.plugin.api.util;

@FunctionalInterface
public interface RegionBatchOperation<T> {
    T execute(RegionAPI api);
}
