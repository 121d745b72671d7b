// Stand-in game's console actions for the stand-ins of the optional mods (Curios, Project MMO, Sophisticated Backpacks, Tool Belt).
package standin;

import net.minecraft.server.level.ServerPlayer;

final class OptionalMods {
    private OptionalMods() {
    }

    /** Runs an optional mod's console action; false when the action is not one of theirs. */
    static boolean run(Console console, String[] words, String line) {
        return false;
    }

    static void show(ServerPlayer player) {
    }
}
