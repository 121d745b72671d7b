// Stand-in for Minecraft's EntityType (net.minecraft.world.entity): an entity kind with its id, size and factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<LightningBolt> f_20465_ =
            new EntityType<>("minecraft:lightning_bolt", 0.0, 0.0, LightningBolt::new);
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6, 1.8, null);

    private final String id;
    final double width;
    final double height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String id, double width, double height, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public String getId() {
        return id;
    }

    /** create: a new entity of this type, not yet added to the level; null for types made otherwise (players). */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    @Override
    public String toString() {
        return id;
    }
}
