// Stand-in game's console view of a player: what "show player" prints.
package standin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class PlayerView {
    private PlayerView() {
    }

    static void show(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        Out.print("player", player.m_36316_().getName() + " on " + player.getServer().describe()
                + " " + Level.at(player.getX(), player.getY(), player.getZ()));
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (!inventory.m_8020_(slot).m_41619_()) {
                Out.print("player", "slot " + slot + ": " + withTag(inventory.m_8020_(slot)));
            }
        }
        Out.print("player", "selected hotbar slot: " + inventory.f_35977_);
        PlayerEnderChestContainer enderChest = player.m_36327_();
        for (int slot = 0; slot < enderChest.m_6643_(); slot++) {
            if (!enderChest.m_8020_(slot).m_41619_()) {
                Out.print("player", "ender " + slot + ": " + withTag(enderChest.m_8020_(slot)));
            }
        }
        Out.print("player", "xp level " + player.f_36078_ + " progress " + player.f_36080_
                + " total " + player.f_36079_);
        Out.print("player", "health " + player.m_21223_() + " absorption " + player.m_6103_());
        Out.print("player", "food " + player.m_36324_().m_38702_() + " saturation "
                + player.m_36324_().m_38722_());
        for (MobEffectInstance effect : player.m_21220_()) {
            Out.print("player", "effect " + effect);
        }
        OptionalMods.show(player);
    }

    /** "1 minecraft:flint_and_steel {Damage:1}": the stack and its tag, if any. */
    private static String withTag(ItemStack stack) {
        return stack.getTag() == null ? stack.toString() : stack + " " + stack.getTag();
    }
}
