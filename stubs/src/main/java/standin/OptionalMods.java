// Stand-in game's console actions for the stand-ins of the optional mods (Curios, Project MMO, Sophisticated Backpacks, Tool Belt).
package standin;

import dev.gigaherz.toolbelt.slot.BeltExtensionSlot;
import harmonised.pmmo.core.Core;
import harmonised.pmmo.storage.PmmoSavedData;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import standin.Console.ConsoleException;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.CuriosItemHandler;

final class OptionalMods {
    private OptionalMods() {
    }

    /** Registers the optional mods' items, for the mods marked loaded (as the loader would). */
    static void registerItems() {
        // Item registration rides on the class's static initialiser here; the real mod registers
        // its backpack items through Forge deferred registers.
        if (ModList.get().isLoaded("sophisticatedbackpacks")) {
            // The first use of the class registers its item.
            Objects.requireNonNull(BackpackItem.BACKPACK);
        }
    }

    /** Runs an optional mod's console action; false when the action is not one of theirs. */
    static boolean run(Console console, String[] words, String line) throws ConsoleException {
        switch (words[0]) {
            case "curios" -> {
                Console.need(words, 3, "curios SLOT ITEM");
                loaded("curios");
                curios(console.serverPlayer()).setStack(words[1], stack(words[2]));
            }
            case "pmmo" -> {
                Console.need(words, 3, "pmmo SKILL XP");
                loaded("pmmo");
                ServerPlayer player = console.serverPlayer();
                PmmoSavedData data = Core.get(player.m_9236_()).getData();
                Map<String, Long> xp = data.getXpMap(player.m_20148_());
                xp.put(words[1], Long.parseLong(words[2]));
                data.setXpMap(player.m_20148_(), xp);
            }
            case "backpack" -> {
                Console.need(words, 3, "backpack SLOT TEXT");
                loaded("sophisticatedbackpacks");
                ServerPlayer player = console.serverPlayer();
                int slot = Integer.parseInt(words[1]);
                if (slot < 0 || slot >= player.m_150109_().m_6643_()) {
                    throw new ConsoleException("slot out of range: " + slot);
                }
                ItemStack backpack = new ItemStack(BackpackItem.BACKPACK, 1);
                UUID contentsId = new BackpackWrapper(backpack).createContentsUuid();
                // Contents get a plain Text string here; the real mod's backpack contents hold
                // inventory and upgrade data.
                BackpackStorage.of(player.getServer()).getOrCreateBackpackContents(contentsId)
                        .m_128359_("Text", line.strip().split("\\s+", 3)[2]);
                player.m_150109_().m_6836_(slot, backpack);
                // The client player's copy is set directly here, where the game would sync it over
                // the network.
                if (console.minecraft().f_91074_ != null) {
                    console.minecraft().f_91074_.m_150109_().m_6836_(slot, Console.copy(backpack));
                }
            }
            case "toolbelt" -> {
                Console.need(words, 2, "toolbelt ITEM");
                loaded("toolbelt");
                belt(console.serverPlayer()).setBelt(stack(words[1]));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Prints each loaded optional mod's data for the player (part of "show player"). */
    static void show(ServerPlayer player) {
        if (ModList.get().isLoaded("curios")) {
            Map<String, ItemStack> slots = curios(player).getSlots();
            if (slots.isEmpty()) {
                Out.print("player", "curios: none");
            }
            for (Map.Entry<String, ItemStack> entry : slots.entrySet()) {
                Out.print("player", "curio " + entry.getKey() + ": " + entry.getValue());
            }
        }
        if (ModList.get().isLoaded("pmmo")) {
            Map<String, Long> xp = new TreeMap<>(Core.get(player.m_9236_()).getData().getXpMap(player.m_20148_()));
            Out.print("player", "pmmo xp: " + (xp.isEmpty() ? "none" : xp.toString()));
        }
        if (ModList.get().isLoaded("sophisticatedbackpacks")) {
            Inventory inventory = player.m_150109_();
            BackpackStorage storage = BackpackStorage.of(player.getServer());
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (stack.m_41720_() instanceof BackpackItem) {
                    UUID id = new BackpackWrapper(stack).getContentsUuid().orElse(null);
                    CompoundTag contents = id == null ? null : storage.peekBackpackContents(id);
                    Out.print("player", "backpack in slot " + slot + ": "
                            + (contents == null ? "no stored contents" : contents.toString()));
                }
            }
        }
        if (ModList.get().isLoaded("toolbelt")) {
            ItemStack belt = belt(player).getBelt();
            Out.print("player", "tool belt slot: " + (belt.m_41619_() ? "empty" : belt.toString()));
        }
    }

    private static void loaded(String modId) throws ConsoleException {
        if (!ModList.get().isLoaded(modId)) {
            throw new ConsoleException(modId + " is not loaded (start with --mods " + modId + ")");
        }
    }

    private static CuriosItemHandler curios(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).resolve().orElseThrow();
    }

    private static BeltExtensionSlot belt(ServerPlayer player) {
        return BeltExtensionSlot.get(player).resolve().orElseThrow();
    }

    private static ItemStack stack(String id) throws ConsoleException {
        return id.equals("empty") ? ItemStack.f_41583_ : Console.stack(id, 1);
    }
}
