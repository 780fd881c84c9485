// Stand-in for the game server's API: how a player name is matched.
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT,
    EXACT_IGNORE_CASE;

    public boolean matches(String candidate, String wanted) {
        if (candidate == null || wanted == null) {
            return false;
        }
        return this == EXACT ? candidate.equals(wanted) : candidate.equalsIgnoreCase(wanted);
    }
}
