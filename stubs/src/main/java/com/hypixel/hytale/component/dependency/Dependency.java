// Stand-in for the game server's API: an ordering constraint of a system (the stand-in keeps registration order).
package com.hypixel.hytale.component.dependency;

public interface Dependency<ECS> {
}
