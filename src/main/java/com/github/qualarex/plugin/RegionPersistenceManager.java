/*
 * Persists regions as pretty-printed JSON, one file per region, in a "regions" subfolder of the
 * plugin data directory. The constructor creates the folders and loads every file at once, passing
 * each through RegionFactory.fromJson to RegionManager.restoreRegion, so the manager receives
 * regions before the caller holds this object. Single saves and deletes are serialized per region
 * name through lock objects in saveLocks. saveAllRegions writes every current region and then
 * deletes any JSON file that no region maps to.
 */
package com.github.qualarex.plugin;

import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.region.util.RegionFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * Manages persistence of regions as JSON using Gson.
 * Each region is saved as an individual JSON file in the regions folder.
 */
public class RegionPersistenceManager {

    /**
     * Built once and shared; Gson instances are thread-safe, so concurrent saves can use it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final RegionManager regionManager;
    private final Path regionsFolder;
    /**
     * Holds one lock object per exact region name. An entry is created on the first save or delete
     * of that name and removed after a delete.
     */
    private final Map<String, Object> saveLocks = new ConcurrentHashMap<>();
    private final RegionManagerPlugin plugin;

    public RegionPersistenceManager(RegionManager manager, JavaPlugin plugin) {
        this.regionManager = manager;
        // The cast throws ClassCastException for any other JavaPlugin, so this class works only
        // with RegionManagerPlugin.
        this.plugin = (RegionManagerPlugin) plugin;
        this.regionsFolder = getDataFolder().resolve("regions");

        // The folder is created before loading, so on a first run loadAllRegions lists an empty
        // folder and loads nothing.
        ensureFolderExists();
        loadAllRegions();
    }

    /**
     * Get the plugin's data folder
     */
    private Path getDataFolder() {
        try {
            Path folder = plugin.getDataDirectory();
            Files.createDirectories(folder);
            return folder;
        } catch (IOException e) {
            // Failing to create the data folder is fatal. The exception is rethrown unchecked, so
            // the constructor fails.
            RegionManagerPlugin.LOGGER.at(Level.SEVERE).log("Failed to create plugin folder", e);
            throw new RuntimeException("Cannot create plugin folder", e);
        }
    }

    /**
     * Ensure the regions folder exists
     */
    private void ensureFolderExists() {
        try {
            // createDirectories would also succeed on an existing folder; the check only limits
            // the log line to the run that creates it.
            if (!Files.exists(regionsFolder)) {
                Files.createDirectories(regionsFolder);
                RegionManagerPlugin.LOGGER.at(Level.INFO).log("Created regions folder: " + regionsFolder);
            }
        } catch (IOException e) {
            RegionManagerPlugin.LOGGER.at(Level.SEVERE).log("Failed to create regions folder", e);
            throw new RuntimeException("Cannot create regions folder", e);
        }
    }

    /**
     * Get the file path for a region
     */
    private Path getRegionFile(String regionName) {
        // Sanitize filename to avoid filesystem issues
        String safeFileName = URLEncoder.encode(regionName.toLowerCase(), StandardCharsets.UTF_8) + ".json";
        // Lowercases the name, as region names are compared in lower case, and URL-encodes it, so
        // "My Region!" becomes "my+region%21.json". Different names never share one file, and a
        // '/' is encoded, so the file stays inside the regions folder.
        return regionsFolder.resolve(safeFileName);
    }

    /**
     * Save a region as JSON
     */
    public void saveRegion(AbstractRegion region) {
        String regionName = region.getName();
        // Saves and deletes of the same name hold the same lock, so their file operations cannot
        // interleave; different regions can save in parallel.
        synchronized (saveLocks.computeIfAbsent(regionName, k -> new Object())) {
            try {
                JsonObject json = region.toJson();
                Path regionFile = getRegionFile(regionName);
                String jsonString = GSON.toJson(json);
                // writeString creates the file or truncates an existing one, and writes UTF-8, so
                // each save replaces the whole file.
                Files.writeString(regionFile, jsonString);

                RegionManagerPlugin.LOGGER.at(Level.FINE).log("Saved region: " + regionName);

            } catch (Exception e) {
                // Errors are only logged; callers, including saveAllRegions, cannot tell that a
                // save failed.
                RegionManagerPlugin.LOGGER.at(Level.SEVERE).log("Failed to save region: " + regionName, e);
            }
        }
    }

    /**
     * Save all regions to files
     */
    public void saveAllRegions() {
        try {
            // First, save all current regions
            Set<String> existingFiles = new HashSet<>();

            // The set holds encoded file names, not region names, so it compares directly with the
            // files on disk. Each name is recorded before saving, so a region whose save fails
            // keeps its old file through the cleanup.
            for (AbstractRegion region : regionManager.getAllRegions()) {
                existingFiles.add(getRegionFile(region.getName()).getFileName().toString());
                saveRegion(region);
            }

            // Cleanup: delete files for regions that no longer exist
            try (Stream<Path> files = Files.list(regionsFolder)) {
                // Only regular files ending in ".json" are considered; other files and subfolders
                // are left untouched.
                files.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    .filter(path -> !existingFiles.contains(path.getFileName().toString()))
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            RegionManagerPlugin.LOGGER.at(Level.FINE)
                                    .log("Deleted orphan region file: " + path.getFileName());
                        } catch (IOException e) {
                            RegionManagerPlugin.LOGGER.at(Level.WARNING)
                                    .log("Failed to delete orphan region file: " + path.getFileName(), e);
                        }
                    });
            }

            RegionManagerPlugin.LOGGER.at(Level.INFO).log("Saved all regions to individual files");

        } catch (Exception e) {
            RegionManagerPlugin.LOGGER.at(Level.SEVERE).log("Failed to save all regions", e);
        }
    }

    /**
     * Load all regions from JSON files
     */
    public void loadAllRegions() {
        long startTime = System.currentTimeMillis();
        // The counters are AtomicInteger because the lambda can only capture effectively final
        // variables.
        AtomicInteger loadedCount = new AtomicInteger(0);
        AtomicInteger errorCount = new AtomicInteger(0);

        try {
            if (!Files.exists(regionsFolder)) {
                RegionManagerPlugin.LOGGER.at(Level.INFO).log("Regions folder does not exist, skipping load");
                return;
            }

            try (Stream<Path> files = Files.list(regionsFolder)) {
                files.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".json"))
                    .forEach(regionFile -> {
                        try {
                            // Read and parse JSON
                            String jsonString = Files.readString(regionFile);
                            // getAsJsonObject throws when the top level is not a JSON object, and
                            // the catch below counts that file as an error.
                            JsonObject json = JsonParser.parseString(jsonString).getAsJsonObject();

                            // Use region factory to create region
                            AbstractRegion region = RegionFactory.fromJson(json);

                            // Restore region to manager
                            regionManager.restoreRegion(region);

                            // The count rises only after restoreRegion returns. A file on which
                            // the factory or the manager throws counts as an error instead.
                            loadedCount.getAndIncrement();

                            RegionManagerPlugin.LOGGER.at(Level.FINE)
                                    .log("Loaded region: " + region.getName() + " from " + regionFile.getFileName());

                        } catch (Exception e) {
                            // One bad file does not stop the load; the remaining files are still
                            // read.
                            errorCount.getAndIncrement();
                            RegionManagerPlugin.LOGGER.at(Level.WARNING)
                                    .log("Failed to load region from: " + regionFile.getFileName(), e);
                        }
                    });
            }

            long duration = System.currentTimeMillis() - startTime;
            RegionManagerPlugin.LOGGER.at(Level.INFO).log(
                    String.format("Loaded %d regions, %d errors (took %dms)",
                            loadedCount.get(), errorCount.get(), duration)
            );

        } catch (IOException e) {
            // Only failures from listing the folder land here, since per-file errors are handled
            // inside the loop. On this path no summary line is logged.
            RegionManagerPlugin.LOGGER.at(Level.SEVERE).log("Error listing region files", e);
        }
    }

    /**
     * Delete a region file
     */
    public void deleteRegionFile(String regionName) {
        // Takes the same per-name lock as saveRegion. The finally block then drops the lock entry,
        // so a later save of that name creates a new lock object.
        synchronized (saveLocks.computeIfAbsent(regionName, k -> new Object())) {
            try {
                Path regionFile = getRegionFile(regionName);
                // A missing file is not treated as an error; the delete is skipped and the lock
                // entry is still removed.
                if (Files.exists(regionFile)) {
                    Files.delete(regionFile);
                    RegionManagerPlugin.LOGGER.at(Level.FINE).log("Deleted region file: " + regionName);
                }
            } catch (IOException e) {
                RegionManagerPlugin.LOGGER.at(Level.WARNING)
                        .log("Failed to delete region file: " + regionName, e);
            } finally {
                // Clean up the lock object
                saveLocks.remove(regionName);
            }
        }
    }

    /**
     * Mark a region as modified and save it
     */
    public void markRegionModified(AbstractRegion region) {
        // Each modification writes that region's whole file immediately; nothing is batched or
        // deferred.
        saveRegion(region);
    }

    /**
     * Shutdown and save all data
     */
    public void shutdown() {
        saveAllRegions();
        RegionManagerPlugin.LOGGER.at(Level.INFO).log("Region persistence manager shut down");
    }
}
