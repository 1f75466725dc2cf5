// Stand-in for Minecraft's MinecraftServer (runtime member names): its levels, players, command dispatcher,
// and a queue of tasks that run on the server thread at the next tick or while it waits for one.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final ServerLevel overworld = new ServerLevel(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<String, ServerPlayer> players = new ConcurrentHashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** getAllLevels */
    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Queues the task; it runs on the server thread at the next tick or while it waits for one. */
    public void execute(Runnable task) {
        // Queues even on the server thread, where Minecraft's runs it at once.
        tasks.add(task);
    }

    /** Runs the tasks queued before this call. */
    public void runQueuedTasks() {
        for (int pending = tasks.size(); pending > 0; pending--) {
            Runnable task = tasks.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public void addPlayer(ServerPlayer player) {
        players.put(player.m_7755_().getString(), player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player.m_7755_().getString());
    }

    public ServerPlayer getPlayerByName(String name) {
        // Case must match here; Minecraft ignores case.
        return players.get(name);
    }

    public Collection<ServerPlayer> getPlayers() {
        return players.values();
    }
}
