// Stand-in for the game server's API: anything a packet handler can send to a client.
package com.hypixel.hytale.protocol;

public interface Packet {
}
