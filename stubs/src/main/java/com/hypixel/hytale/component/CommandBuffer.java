// Stand-in for the game server's API: handed to systems; the stand-in defers nothing through it.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS> {
}
