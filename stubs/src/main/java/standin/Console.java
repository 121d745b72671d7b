// Stand-in game's console: loads the mod as FML would, then runs one player action per line of standard input.
package standin;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Console {
    private final Minecraft minecraft;
    private int permissionLevel;

    private Console(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        String playerName = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--mods")) {
                for (String id : args[i + 1].split(",")) {
                    ModList.get().setLoaded(id.trim(), true);
                }
            } else if (args[i].equals("--player")) {
                playerName = args[i + 1];
            }
        }
        Console console = start(playerName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!console.run(line)) {
                break;
            }
        }
        console.quit();
        System.exit(0);
    }

    /** Loads the mod as FML would and creates the client; the game directory is FMLPaths.GAMEDIR. */
    public static Console start(String playerName) throws Exception {
        Path gameDir = FMLPaths.GAMEDIR.get();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        Minecraft minecraft = new Minecraft(gameDir.toFile(), new GameProfile(id, playerName));
        String modId = ModLoader.readModId();
        IEventBus modBus = new EventBus();
        Class<?> modClass = ModLoader.findModClass(modId);
        String modPackage = modClass.getPackageName();
        ModLoader.load(modId, modClass, ModLoader.findSubscribers(modPackage), modBus);
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        minecraft.setRendererProviders(renderers.getRenderers());
        OptionalMods.registerItems();
        return new Console(minecraft);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Runs one action; false when the console should stop. */
    public boolean run(String rawLine) {
        String line = rawLine.strip();
        int comment = line.indexOf('#');
        if (comment >= 0) {
            line = line.substring(0, comment).strip();
        }
        if (line.isEmpty()) {
            return true;
        }
        try {
            if (line.startsWith("/")) {
                minecraft.runPlayerCommand(line, permissionLevel);
                return true;
            }
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "quit" -> {
                    return false;
                }
                case "crash" -> Runtime.getRuntime().halt(0);
                case "save" -> save(words);
                case "disconnect" -> minecraft.clearLevel();
                case "server" -> server(words);
                case "console" -> console(words, line);
                case "tick" -> {
                    int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < count; i++) {
                        tick();
                    }
                }
                case "op" -> permissionLevel = Integer.parseInt(words[1]);
                case "fill" -> fill(words);
                case "item" -> setSlot(words, false);
                case "ender" -> setSlot(words, true);
                case "hold" -> hold(words);
                case "effect" -> serverPlayer().m_7292_(new MobEffectInstance(
                        new ResourceLocation(words[1]),
                        Integer.parseInt(words[2]) * 20, Integer.parseInt(words[3])));
                case "xp" -> xp(Integer.parseInt(words[1]), Float.parseFloat(words[2]));
                case "health" -> serverPlayer().m_21153_(Float.parseFloat(words[1]));
                case "food" -> {
                    serverPlayer().m_36324_().m_38705_(Integer.parseInt(words[1]));
                    serverPlayer().m_36324_().m_38717_(Float.parseFloat(words[2]));
                }
                case "use" -> use(pos(words, 1), direction(words[4]));
                case "break" -> breakBlock(pos(words, 1));
                case "explode" -> explode(pos(words, 1), Double.parseDouble(words[4]));
                case "move" -> move(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]));
                case "screen" -> screen(words, line);
                case "show" -> show(words);
                default -> {
                    if (!OptionalMods.run(this, words, line)) {
                        Out.print("console-error", "unknown action: " + words[0]);
                    }
                }
            }
        } catch (ConsoleException | IllegalArgumentException | ArrayIndexOutOfBoundsException exception) {
            Out.print("console-error", exception.getMessage() == null ? exception.toString() : exception.getMessage());
        }
        return true;
    }

    public void tick() {
        LocalPlayer player = minecraft.f_91074_;
        minecraft.tick();
        if (player != null) {
            player.f_108618_.f_108567_ = 0f;
            player.f_108618_.f_108566_ = 0f;
        }
    }

    public void quit() {
        minecraft.clearLevel();
        for (DedicatedServer server : minecraft.dedicatedServers().values()) {
            server.stop();
        }
    }

    private void save(String[] words) throws ConsoleException {
        need(words, 3, "save create NAME | save open NAME");
        if (words[1].equals("create")) {
            Path dir = FMLPaths.GAMEDIR.get().resolve("saves").resolve(words[2]);
            try {
                LevelStorage.create(dir, words[2]);
            } catch (IOException exception) {
                throw new ConsoleException("could not create save: " + exception);
            }
            Out.print("console", "created save " + words[2]);
        } else if (words[1].equals("open")) {
            minecraft.openSave(words[2]);
        } else {
            throw new ConsoleException("save create NAME | save open NAME");
        }
    }

    private void server(String[] words) throws ConsoleException {
        if (words.length >= 4 && words[1].equals("start")) {
            String address = ServerAddress.m_171864_(words[2]).toString();
            if (minecraft.dedicatedServers().containsKey(address)) {
                throw new ConsoleException("a server already runs at " + address);
            }
            Path dir = FMLPaths.GAMEDIR.get().resolve("servers").resolve(words[3]);
            try {
                LevelStorage.create(dir, words[3]);
                DedicatedServer server = new DedicatedServer(address, dir);
                minecraft.dedicatedServers().put(address, server);
                server.start();
            } catch (IOException exception) {
                throw new ConsoleException("could not start server: " + exception);
            }
        } else if (words.length >= 3 && words[1].equals("connect")) {
            ServerAddress address = ServerAddress.m_171864_(words[2]);
            ConnectScreen.m_278792_(minecraft.f_91080_, minecraft, address,
                    new ServerData(address.toString(), address.toString(), false), false);
        } else {
            throw new ConsoleException("server start HOST:PORT NAME | server connect HOST:PORT");
        }
    }

    private void console(String[] words, String line) throws ConsoleException {
        need(words, 3, "console HOST:PORT /COMMAND");
        DedicatedServer server = minecraft.dedicatedServers().get(ServerAddress.m_171864_(words[1]).toString());
        if (server == null) {
            throw new ConsoleException("no server at " + words[1]);
        }
        server.runCommand(server.createConsoleSource(), after(line, 2));
    }

    private void fill(String[] words) throws ConsoleException {
        need(words, 8, "fill X1 Y1 Z1 X2 Y2 Z2 BLOCK");
        BlockPos a = pos(words, 1);
        BlockPos b = pos(words, 4);
        Block block = Blocks.byId(words[7]);
        if (block == null) {
            throw new ConsoleException("unknown block: " + words[7]);
        }
        ServerLevel level = serverLevel();
        for (int x = Math.min(a.m_123341_(), b.m_123341_()); x <= Math.max(a.m_123341_(), b.m_123341_()); x++) {
            for (int y = Math.min(a.m_123342_(), b.m_123342_()); y <= Math.max(a.m_123342_(), b.m_123342_()); y++) {
                for (int z = Math.min(a.m_123343_(), b.m_123343_()); z <= Math.max(a.m_123343_(), b.m_123343_()); z++) {
                    level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
                }
            }
        }
    }

    private void setSlot(String[] words, boolean enderChest) throws ConsoleException {
        need(words, 3, (enderChest ? "ender" : "item") + " SLOT ITEM [COUNT]");
        int slot = Integer.parseInt(words[1]);
        ItemStack stack = stack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
        for (Player player : bothPlayers()) {
            Container container = enderChest ? player.m_36327_() : player.m_150109_();
            if (slot < 0 || slot >= container.m_6643_()) {
                throw new ConsoleException("slot out of range: " + slot);
            }
            container.m_6836_(slot, copy(stack));
        }
    }

    private void hold(String[] words) throws ConsoleException {
        need(words, 2, "hold ITEM | hold empty");
        ItemStack stack = words[1].equals("empty") ? ItemStack.f_41583_ : stack(words[1], 1);
        for (Player player : bothPlayers()) {
            player.m_150109_().m_6836_(player.m_150109_().f_35977_, copy(stack));
        }
    }

    static ItemStack copy(ItemStack stack) {
        return stack.m_41619_() ? ItemStack.f_41583_ : ItemStack.of(stack.save(new CompoundTag()));
    }

    static ItemStack stack(String id, int count) throws ConsoleException {
        var item = Items.byId(id);
        if (item == null) {
            throw new ConsoleException("unknown item: " + id);
        }
        return new ItemStack(item, count);
    }

    private void xp(int level, float progress) throws ConsoleException {
        ServerPlayer player = serverPlayer();
        int total = 0;
        for (int i = 0; i < level; i++) {
            total += xpNeeded(i);
        }
        player.f_36078_ = level;
        player.f_36080_ = progress;
        player.f_36079_ = total + Math.round(progress * xpNeeded(level));
    }

    private static int xpNeeded(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** A right click on a block face, once per hand, the client's event first and then the server's. */
    private void use(BlockPos pos, Direction face) throws ConsoleException {
        ServerPlayer serverPlayer = serverPlayer();
        if (serverLevel().m_8055_(pos).m_60795_()) {
            throw new ConsoleException("no block at " + pos);
        }
        LocalPlayer localPlayer = minecraft.f_91074_;
        for (InteractionHand hand : InteractionHand.values()) {
            PlayerInteractEvent.RightClickBlock clientEvent =
                    new PlayerInteractEvent.RightClickBlock(localPlayer, hand, pos, face);
            if (MinecraftForge.EVENT_BUS.post(clientEvent)) {
                return;
            }
            PlayerInteractEvent.RightClickBlock serverEvent =
                    new PlayerInteractEvent.RightClickBlock(serverPlayer, hand, pos, face);
            if (MinecraftForge.EVENT_BUS.post(serverEvent)) {
                return;
            }
            ItemStack held = serverPlayer.m_21120_(hand);
            // Flint and steel is the only item with an effect here: fire on the air next to the
            // clicked face, and one point of durability used. Block interactions such as opening a
            // chest or a door, which vanilla runs on a right click, never happen.
            if (held.m_150930_(Items.f_42409_)) {
                ServerLevel level = serverPlayer.m_284548_();
                BlockPos firePos = pos.m_121945_(face);
                if (level.m_8055_(firePos).m_60795_()) {
                    level.m_7731_(firePos, Blocks.f_50083_.m_49966_(), 3);
                    held.m_41622_(1, serverPlayer, player -> player.m_21190_(hand));
                }
                return;
            }
            if (!held.m_41619_()) {
                return;
            }
        }
    }

    private void breakBlock(BlockPos pos) throws ConsoleException {
        ServerLevel level = serverLevel();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) {
            throw new ConsoleException("no block at " + pos);
        }
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, serverPlayer()))) {
            // The block is removed without dropping anything, whereas a vanilla break by a
            // survival player drops the block's loot.
            level.m_7471_(pos, false);
        }
    }

    private void explode(BlockPos center, double radius) throws ConsoleException {
        ServerLevel level = serverLevel();
        List<BlockPos> affected = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // Every non-air block inside the sphere is destroyed, and none of them drop
                    // anything. A vanilla explosion instead traces rays whose strength falls with
                    // distance and with each block's blast resistance, so blocks such as bedrock
                    // and obsidian survive it.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !level.m_8055_(pos).m_60795_()) {
                        affected.add(pos);
                    }
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, affected));
        for (BlockPos pos : affected) {
            if (!level.m_8055_(pos).m_60795_()) {
                level.m_7471_(pos, false);
            }
        }
        level.record("sound", "minecraft:entity.generic.explode "
                + Level.at(center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5));
    }

    private void move(double x, double y, double z) throws ConsoleException {
        for (Player player : bothPlayers()) {
            player.m_6027_(x, y, z);
        }
        minecraft.f_91074_.f_108618_.f_108567_ = 1f;
    }

    private void screen(String[] words, String line) throws ConsoleException {
        Screen screen = minecraft.f_91080_;
        if (words.length == 1) {
            if (screen == null) {
                Out.print("screen", "no screen open");
                return;
            }
            net.minecraft.client.gui.GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphics();
            screen.m_88315_(graphics, 0, 0, 0f);
            Out.print("screen", screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
            List<AbstractWidget> widgets = screen.widgets();
            for (int i = 0; i < widgets.size(); i++) {
                Out.print("screen", "  " + i + " " + widgets.get(i).describe());
            }
            for (String text : graphics.drawnText()) {
                Out.print("screen", "  text: " + text);
            }
            return;
        }
        if (screen == null) {
            throw new ConsoleException("no screen open");
        }
        switch (words[1]) {
            case "type" -> {
                need(words, 3, "screen type INDEX [TEXT]");
                AbstractWidget widget = widget(screen, words[2]);
                if (!(widget instanceof EditBox box)) {
                    throw new ConsoleException("widget " + words[2] + " is not a text field");
                }
                String text = words.length > 3 ? after(line, 3) : "";
                if (!box.type(text)) {
                    Out.print("screen", "the field did not take \"" + text + "\"");
                }
            }
            case "click" -> {
                need(words, 3, "screen click LABEL");
                String label = after(line, 2);
                for (AbstractWidget widget : screen.widgets()) {
                    if (widget.getMessage().getString().equals(label)) {
                        if (!widget.click()) {
                            Out.print("screen", "\"" + label + "\" is not active");
                        }
                        return;
                    }
                }
                throw new ConsoleException("no widget labelled " + label);
            }
            case "slide" -> {
                need(words, 4, "screen slide INDEX VALUE");
                AbstractWidget widget = widget(screen, words[2]);
                if (!(widget instanceof AbstractSliderButton slider)) {
                    throw new ConsoleException("widget " + words[2] + " is not a slider");
                }
                slider.slideTo(Double.parseDouble(words[3]));
            }
            case "close" -> screen.m_7379_();
            default -> throw new ConsoleException("screen | screen type|click|slide|close");
        }
    }

    private static AbstractWidget widget(Screen screen, String index) throws ConsoleException {
        int i = Integer.parseInt(index);
        if (i < 0 || i >= screen.widgets().size()) {
            throw new ConsoleException("no widget " + index);
        }
        return screen.widgets().get(i);
    }

    private void show(String[] words) throws ConsoleException {
        need(words, 2, "show blocks|block|player|frame");
        switch (words[1]) {
            case "blocks" -> {
                need(words, 8, "show blocks X1 Y1 Z1 X2 Y2 Z2");
                BlockPos a = pos(words, 2);
                BlockPos b = pos(words, 5);
                int count = 0;
                for (Map.Entry<BlockPos, BlockState> entry : LevelStorage.sorted(serverLevel().blocks())) {
                    BlockPos p = entry.getKey();
                    if (between(p.m_123341_(), a.m_123341_(), b.m_123341_())
                            && between(p.m_123342_(), a.m_123342_(), b.m_123342_())
                            && between(p.m_123343_(), a.m_123343_(), b.m_123343_())) {
                        Out.print("block", p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_() + " "
                                + entry.getValue());
                        count++;
                    }
                }
                Out.print("block", count + " blocks");
            }
            case "block" -> {
                need(words, 5, "show block X Y Z");
                BlockPos pos = pos(words, 2);
                showBlock("server", serverLevel(), pos);
                showBlock("client", minecraft.f_91073_, pos);
            }
            case "player" -> PlayerView.show(serverPlayer());
            case "frame" -> {
                for (String text : minecraft.lastFrame()) {
                    Out.print("frame", text);
                }
            }
            default -> throw new ConsoleException("show blocks|block|player|frame");
        }
    }

    private static void showBlock(String side, Level level, BlockPos pos) {
        if (level == null) {
            Out.print("block", side + ": no level");
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        CompoundTag tag = blockEntity == null ? null : blockEntity.m_187482_();
        Out.print("block", side + " " + level.m_8055_(pos) + (tag == null ? "" : " " + tag));
    }

    private static boolean between(int value, int a, int b) {
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    public ServerPlayer serverPlayer() throws ConsoleException {
        if (minecraft.connection() == null) {
            throw new ConsoleException("not in a world");
        }
        return minecraft.connection().player;
    }

    private ServerLevel serverLevel() throws ConsoleException {
        return serverPlayer().m_284548_();
    }

    private List<Player> bothPlayers() throws ConsoleException {
        return Arrays.asList(serverPlayer(), minecraft.f_91074_);
    }

    private static BlockPos pos(String[] words, int from) throws ConsoleException {
        need(words, from + 3, "x y z expected");
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static Direction direction(String name) throws ConsoleException {
        Direction direction = Direction.byName(name);
        if (direction == null) {
            throw new ConsoleException("unknown face: " + name);
        }
        return direction;
    }

    private static String after(String line, int wordCount) {
        String rest = line.strip();
        for (int i = 0; i < wordCount; i++) {
            rest = rest.substring(rest.indexOf(' ') + 1).stripLeading();
        }
        return rest;
    }

    static void need(String[] words, int count, String usage) throws ConsoleException {
        if (words.length < count) {
            throw new ConsoleException("usage: " + usage);
        }
    }

    /** A bad action or argument: printed as [console-error], and the console goes on. */
    public static final class ConsoleException extends Exception {
        public ConsoleException(String message) {
            super(message);
        }
    }
}
