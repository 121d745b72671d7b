// Stand-in for Project MMO's data storage (harmonised.pmmo.storage): each player's XP per skill on one server.
package harmonised.pmmo.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PmmoSavedData {
    private final Map<UUID, Map<String, Long>> xp = new HashMap<>();

    /** The player's XP by skill (a copy; empty for a player with none). */
    public synchronized Map<String, Long> getXpMap(UUID playerId) {
        return new HashMap<>(xp.getOrDefault(playerId, Map.of()));
    }

    /** Replaces the player's XP by skill. */
    public synchronized void setXpMap(UUID playerId, Map<String, Long> map) {
        xp.put(playerId, new HashMap<>(map));
    }
}
