// Stand-in for Minecraft's Player (net.minecraft.world.entity.player): profile, inventories, XP, food and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.Out;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress */
    public float f_36080_;
    /** inventoryMenu */
    public final InventoryMenu f_36095_ = new InventoryMenu();
    /** containerMenu */
    public AbstractContainerMenu f_36096_ = f_36095_;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getEnderChestInventory */
    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    /** getFoodData */
    public FoodData m_36324_() {
        return foodData;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getItemInHand: main hand = selected hotbar slot, off hand = offhand slot. */
    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return inventory.f_35976_.get(0);
        }
        int selected = inventory.f_35977_;
        return selected >= 0 && selected < 9 ? inventory.f_35974_.get(selected) : ItemStack.f_41583_;
    }

    /** displayClientMessage(text, actionBar) */
    public void m_5661_(Component text, boolean actionBar) {
        // Prints the text; Minecraft's Player does nothing here, leaving the sending to
        // ServerPlayer.
        Out.print(actionBar ? "actionbar" : "chat", text.getString());
    }

    /** Writes the whole player state (as a playerdata file holds it), through the same members the mod uses. */
    public void savePlayerData(CompoundTag tag) {
        // Writes only these fields; Minecraft's player save also holds position, rotation,
        // abilities and more.
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128365_("EnderItems", enderChest.m_7927_());
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : m_21220_()) {
            effects.add(effect.m_19555_(new CompoundTag()));
        }
        tag.m_128365_("ActiveEffects", effects);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128405_("foodLevel", foodData.m_38702_());
        tag.m_128350_("foodSaturationLevel", foodData.m_38722_());
        tag.m_128350_("foodExhaustionLevel", foodData.m_150380_());
    }

    /** Reads what savePlayerData wrote (health and food keep their values when absent, as for a new player). */
    public void loadPlayerData(CompoundTag tag) {
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        enderChest.m_7797_(tag.m_128437_("EnderItems", 10));
        m_21219_();
        ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
            if (effect != null) {
                m_7292_(effect);
            }
        }
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36080_ = tag.m_128457_("XpP");
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        if (tag.m_128441_("foodLevel")) {
            foodData.m_38705_(tag.m_128451_("foodLevel"));
            foodData.m_38717_(tag.m_128457_("foodSaturationLevel"));
            foodData.m_150378_(tag.m_128457_("foodExhaustionLevel"));
        }
    }
}
