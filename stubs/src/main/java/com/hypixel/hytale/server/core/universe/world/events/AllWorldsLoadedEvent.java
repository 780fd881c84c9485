// Stand-in for the game server's API: fired once every world exists.
package com.hypixel.hytale.server.core.universe.world.events;

public class AllWorldsLoadedEvent {
}
