// Stand-in game's world storage: level.dat (name, blocks, block entities) and playerdata/<uuid>.dat, as gzip NBT.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelStorage {
    private LevelStorage() {
    }

    /** Makes a new empty world folder holding level.dat; an existing world is left as it is. */
    public static void create(Path dir, String name) throws IOException {
        if (Files.exists(dir.resolve("level.dat"))) {
            return;
        }
        CompoundTag data = new CompoundTag();
        // LevelName sits at the top level here; the game's level.dat nests it in a Data tag.
        data.m_128359_("LevelName", name);
        write(dir.resolve("level.dat"), data);
    }

    /** Loads the blocks and block entities of a world into the level; returns the level name. */
    public static String load(Level level, Path dir) throws IOException {
        CompoundTag data = read(dir.resolve("level.dat"));
        // Blocks are one list in level.dat here; the game stores them by chunk in region files.
        ListTag blocks = data.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.m_128728_(i);
            BlockState state = Blocks.stateOf(entry.m_128461_("State"));
            if (state != null) {
                level.loadBlock(BlockPos.m_122022_(entry.m_128454_("Pos")), state);
            }
        }
        ListTag blockEntities = data.m_128437_("BlockEntities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag entry = blockEntities.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(entry.m_128454_("Pos"));
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.m_142194_(pos, state);
                if (blockEntity != null) {
                    blockEntity.m_142466_(entry.m_128469_("Data"));
                    level.putBlockEntity(pos, blockEntity);
                }
            }
        }
        String name = data.m_128461_("LevelName");
        return name.isEmpty() ? dir.getFileName().toString() : name;
    }

    public static void save(Level level, Path dir, String name) throws IOException {
        CompoundTag data = new CompoundTag();
        data.m_128359_("LevelName", name);
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : sorted(level.blocks())) {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Pos", entry.getKey().m_121878_());
            tag.m_128359_("State", entry.getValue().toString());
            blocks.add(tag);
        }
        data.m_128365_("Blocks", blocks);
        ListTag blockEntities = new ListTag();
        for (Map.Entry<BlockPos, BlockEntity> entry : sorted(level.blockEntities())) {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Pos", entry.getKey().m_121878_());
            tag.m_128365_("Data", entry.getValue().m_187482_());
            blockEntities.add(tag);
        }
        data.m_128365_("BlockEntities", blockEntities);
        write(dir.resolve("level.dat"), data);
    }

    public static void loadPlayer(Player player, Path dir) throws IOException {
        Path file = playerFile(player, dir);
        if (!Files.exists(file)) {
            // A player with no file starts at a fixed point; the game uses the world spawn.
            player.m_6027_(0.5, 64.0, 0.5);
            return;
        }
        CompoundTag data = read(file);
        player.loadPlayerData(data.m_128469_("Player"));
        // Position uses X, Y, Z doubles beside the Player tag; the game keeps a Pos list inside
        // the player tag.
        player.m_6027_(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
    }

    public static void savePlayer(Player player, Path dir) throws IOException {
        CompoundTag data = new CompoundTag();
        CompoundTag state = new CompoundTag();
        player.savePlayerData(state);
        data.m_128365_("Player", state);
        data.putDouble("X", player.getX());
        data.putDouble("Y", player.getY());
        data.putDouble("Z", player.getZ());
        write(playerFile(player, dir), data);
    }

    /** Entries ordered by x, then y, then z. */
    public static <V> List<Map.Entry<BlockPos, V>> sorted(Map<BlockPos, V> map) {
        List<Map.Entry<BlockPos, V>> entries = new ArrayList<>(map.entrySet());
        entries.sort(Comparator.<Map.Entry<BlockPos, V>>comparingInt(e -> e.getKey().m_123341_())
                .thenComparingInt(e -> e.getKey().m_123342_())
                .thenComparingInt(e -> e.getKey().m_123343_()));
        return entries;
    }

    private static Path playerFile(Player player, Path dir) {
        return dir.resolve("playerdata").resolve(player.m_20148_() + ".dat");
    }

    private static CompoundTag read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return NbtIo.m_128939_(in);
        }
    }

    private static void write(Path file, CompoundTag data) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            // Written in place, with no temporary file or backup copy, unlike the game's level.dat
            // saving.
            NbtIo.m_128947_(data, out);
        }
    }
}
