// Stand-in for Minecraft's MinecraftServer: one world folder, its overworld, players, commands and tick loop.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import standin.LevelStorage;
import standin.Out;

public abstract class MinecraftServer {
    private final Path worldDir;
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final GameProfileCache profileCache;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private ServerLevel level;
    private String levelName;
    private boolean stopped;

    /** profileCacheFile: usercache.json of the game directory (integrated) or of the server's folder (dedicated). */
    protected MinecraftServer(Path worldDir, Path profileCacheFile) {
        this.worldDir = worldDir;
        this.profileCache = new GameProfileCache(profileCacheFile);
    }

    /** Loads the world, builds the command tree and posts ServerStartedEvent. */
    public void start() throws IOException {
        level = new ServerLevel(this);
        levelName = LevelStorage.load(level, worldDir);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        Out.print("server", describe() + " started");
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public abstract String describe();

    /**
     * Always queued until the next tick here, while vanilla runs the task at once when called on
     * the server thread.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        if (stopped) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        level.tickTime();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** A player joins: their state for this world is read from playerdata/. */
    public ServerPlayer login(GameProfile profile) throws IOException {
        ServerPlayer player = new ServerPlayer(level, profile);
        LevelStorage.loadPlayer(player, worldDir);
        players.add(player);
        profileCache.add(profile);
        profileCache.save();
        return player;
    }

    public void logout(ServerPlayer player) {
        if (players.remove(player)) {
            try {
                LevelStorage.savePlayer(player, worldDir);
            } catch (IOException exception) {
                Out.print("server", "could not save player " + player.m_36316_().getName() + ": " + exception);
            }
        }
    }

    /** Saves the players and the world, then stops. */
    public void stop() {
        if (stopped) {
            return;
        }
        for (ServerPlayer player : new ArrayList<>(players)) {
            logout(player);
        }
        try {
            LevelStorage.save(level, worldDir, levelName);
        } catch (IOException exception) {
            Out.print("server", "could not save the world: " + exception);
        }
        stopped = true;
        Out.print("server", describe() + " stopped");
    }

    public void runCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            Out.print("command-error", exception.getMessage());
        } catch (RuntimeException exception) {
            Out.print("command-error", "An unexpected error occurred trying to execute that command: " + exception);
        }
    }

    public CommandSourceStack createConsoleSource() {
        return new CommandSourceStack(this, null, 4);
    }

    /**
     * A plain list here, where vanilla returns its PlayerList object.
     */
    public List<ServerPlayer> getPlayerList() {
        return players;
    }

    /**
     * The one level of this server; vanilla keeps a level per dimension and returns the overworld
     * among them.
     */
    public ServerLevel overworld() {
        return level;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId());
    }

    public WorldData m_129910_() {
        return () -> levelName;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public boolean m_129918_() {
        return stopped;
    }
}
