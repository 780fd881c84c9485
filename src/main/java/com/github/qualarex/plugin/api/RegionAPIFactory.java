package com.github.qualarex.plugin.api;

import com.github.qualarex.plugin.api.util.RegionAPI;

/**
 * Фабрика для получения экземпляра API регионов.
 */
public class RegionAPIFactory {
    
    /**
     * Volatile makes the double-checked read in getAPI see a fully constructed instance.
     */
    private static volatile RegionAPI instance;
    
    private RegionAPIFactory() {
        // Приватный конструктор
    }
    
    /**
     * Получает экземпляр API регионов.
     * 
     * @return экземпляр RegionAPI
     */
    public static RegionAPI getAPI() {
        if (instance == null) {
            synchronized (RegionAPIFactory.class) {
                // Second check under the lock stops two threads that both saw null from each
                // building an instance.
                if (instance == null) {
                    instance = new SimpleRegionAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Создает новый экземпляр API.
     * 
     * @return новый экземпляр RegionAPI
     */
    public static RegionAPI createNewAPI() {
        // This instance is separate from the shared one; shutdown() does not stop it.
        return new SimpleRegionAPI();
    }
    
    /**
     * Закрывает API и освобождает ресурсы.
     */
    public static void shutdown() {
        // No-op when getAPI was never called; afterwards getAPI builds a fresh instance.
        if (instance instanceof SimpleRegionAPI) {
            ((SimpleRegionAPI) instance).shutdown();
            instance = null;
        }
    }
}
