// Stand-in for Minecraft's client: its level and player copies, screens, connection, tick loop and rendered frames.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import standin.DisconnectedScreen;
import standin.Out;
import standin.render.RecordingBufferSource;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final File f_91069_;

    private final GameProfile profile;
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final Map<String, DedicatedServer> dedicatedServers = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> rendererProviders = new HashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Random random = new Random();
    private Connection connection;
    private ClientPacketListener listener;
    private IntegratedServer integratedServer;
    private ServerData currentServer;
    private List<String> lastFrame = new ArrayList<>();

    public Minecraft(File gameDirectory, GameProfile profile) {
        this.f_91069_ = gameDirectory;
        this.profile = profile;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * Null only closes the screen in this stub, whereas the game opens its title screen when no
     * level is loaded.
     */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            // Every screen is sized 427 by 240 here, where the game passes the window's scaled
            // size, and the old screen is not told it was removed.
            screen.init(this, 427, 240);
            Out.print("screen", "opened " + screen.getClass().getSimpleName());
        }
    }

    public ClientPacketListener m_91403_() {
        return listener;
    }

    public IntegratedServer m_91092_() {
        return integratedServer;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Connection connection() {
        return connection;
    }

    public Map<String, DedicatedServer> dedicatedServers() {
        return dedicatedServers;
    }

    public void setRendererProviders(Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> providers) {
        rendererProviders.putAll(providers);
    }

    public List<String> lastFrame() {
        return lastFrame;
    }

    /** One game tick: every running server, then the client's packets, tick events and one rendered frame. */
    public void tick() {
        // Servers tick on the client's thread and in step with it here, whereas the game runs an
        // integrated server on a thread of its own.
        if (integratedServer != null) {
            integratedServer.tick();
        }
        for (DedicatedServer server : dedicatedServers.values()) {
            server.tick();
        }
        if (connection != null && !connection.isConnected()) {
            clearLevel();
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) {
            f_91073_.tickTime();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render();
    }

    public void requestDisconnect(Connection link, Component reason) {
        if (link == connection) {
            Out.print("client", "disconnecting: " + reason.getString());
        }
    }

    /** Leaves the current world: the player is saved by its server; an integrated server stops. */
    public void clearLevel() {
        Connection link = connection;
        connection = null;
        listener = null;
        f_91073_ = null;
        f_91074_ = null;
        currentServer = null;
        tasks.clear();
        if (link != null) {
            link.close();
            link.server.logout(link.player);
            if (link.server == integratedServer) {
                integratedServer.stop();
                integratedServer = null;
            }
            Out.print("client", "left the world");
        }
    }

    /** Opens saves/NAME as from the world list: a new integrated server starts and the player logs in. */
    public void openSave(String folder) {
        Path saveDir = f_91069_.toPath().resolve("saves").resolve(folder);
        if (!Files.isRegularFile(saveDir.resolve("level.dat"))) {
            m_91152_(new DisconnectedScreen("Failed to load world", "No world in saves/" + folder));
            return;
        }
        clearLevel();
        try {
            IntegratedServer server = new IntegratedServer(saveDir);
            integratedServer = server;
            server.start();
            join(server, null);
        } catch (IOException exception) {
            integratedServer = null;
            m_91152_(new DisconnectedScreen("Failed to load world", exception.toString()));
        }
    }

    /** Connects to the in-process server at that address on the next tick, as a connect screen does. */
    public void connectTo(ServerAddress address, ServerData data) {
        clearLevel();
        currentServer = data;
        execute(() -> {
            DedicatedServer server = dedicatedServers.get(address.toString());
            if (server == null || server.m_129918_()) {
                currentServer = null;
                m_91152_(new DisconnectedScreen("Failed to connect to the server",
                        "Connection refused: " + address));
                return;
            }
            try {
                join(server, data);
            } catch (IOException exception) {
                currentServer = null;
                m_91152_(new DisconnectedScreen("Failed to connect to the server", exception.toString()));
            }
        });
    }

    private void join(MinecraftServer server, ServerData data) throws IOException {
        ServerPlayer serverPlayer = server.login(profile);
        Connection link = new Connection(server, serverPlayer);
        serverPlayer.f_8906_ = new ServerGamePacketListenerImpl(link);
        ClientLevel level = new ClientLevel();
        for (Map.Entry<BlockPos, BlockState> entry : server.overworld().blocks().entrySet()) {
            level.m_7731_(entry.getKey(), entry.getValue(), 3);
        }
        for (Map.Entry<BlockPos, BlockEntity> entry : server.overworld().blockEntities().entrySet()) {
            BlockEntity copy = level.m_7702_(entry.getKey());
            if (copy != null) {
                copy.m_142466_(entry.getValue().m_5995_());
            }
        }
        LocalPlayer player = new LocalPlayer(level, profile);
        player.m_6027_(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        connection = link;
        listener = new ClientPacketListener(link);
        currentServer = data;
        f_91073_ = level;
        f_91074_ = player;
        f_91080_ = null;
        Out.print("client", profile.getName() + " joined " + server.describe());
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Runs a chat command as the player, on the server the player is on. */
    public void runPlayerCommand(String command, int permissionLevel) {
        if (connection == null) {
            Out.print("console-error", "not in a world");
            return;
        }
        MinecraftServer server = connection.server;
        ServerPlayer player = connection.player;
        server.runCommand(new net.minecraft.commands.CommandSourceStack(server, player, permissionLevel), command);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render() {
        if (f_91073_ != null && f_91074_ != null) {
            // The angles are posted as zero and the base field of view as 70, where the game posts
            // the camera's own angles and the player's setting.
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(0.0, 0f, 0f, 0f);
            MinecraftForge.EVENT_BUS.post(angles);
            ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(0.0, 70.0);
            MinecraftForge.EVENT_BUS.post(fov);
            // The eyes are placed 1.62 above the feet whatever the player's pose.
            f_91063_.m_109153_().setPosition(new Vec3(f_91074_.getX(), f_91074_.getY() + 1.62, f_91074_.getZ()));
            RecordingBufferSource buffers = new RecordingBufferSource();
            List<String> frame = new ArrayList<>();
            frame.add(String.format("camera roll %.2f fov %.2f", angles.getRoll(), fov.getFOV()));
            Vec3 camera = f_91063_.m_109153_().m_90583_();
            for (Map.Entry<BlockPos, BlockEntity> entry : f_91073_.blockEntities().entrySet()) {
                BlockEntity blockEntity = entry.getValue();
                BlockEntityRendererProvider provider = rendererProviders.get(blockEntity.getType());
                if (provider == null || distanceSqr(entry.getKey()) > 64 * 64) {
                    continue;
                }
                BlockEntityRenderer renderer = renderers.computeIfAbsent(blockEntity.getType(),
                        type -> provider.create(new BlockEntityRendererProvider.Context()));
                PoseStack pose = new PoseStack();
                pose.translate(entry.getKey().m_123341_() - camera.f_82479_, entry.getKey().m_123342_() - camera.f_82480_,
                        entry.getKey().m_123343_() - camera.f_82481_);
                renderer.m_6922_(blockEntity, 0f, pose, buffers, 15728880, OverlayTexture.f_118083_);
            }
            frame.add("block entity renderers drew " + buffers.quadCount() + " quads");
            frame.addAll(buffers.summary());
            lastFrame = frame;
            animateTick();
        }
    }

    /** A client display tick for one random block near the player, as the game does for ambient effects. */
    private void animateTick() {
        // At most one block within 16 is touched, on a quarter of frames, whereas the game runs
        // ambient block ticks from its client tick over many random positions.
        if (random.nextInt(4) != 0) {
            return;
        }
        List<BlockPos> near = new ArrayList<>();
        for (BlockPos pos : f_91073_.blocks().keySet()) {
            if (distanceSqr(pos) <= 16 * 16) {
                near.add(pos);
            }
        }
        if (!near.isEmpty()) {
            BlockPos pos = near.get(random.nextInt(near.size()));
            BlockState state = f_91073_.m_8055_(pos);
            state.m_60734_().m_214162_(state, f_91073_, pos, f_91073_.f_46441_);
        }
    }

    private double distanceSqr(BlockPos pos) {
        return f_91074_.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }
}
