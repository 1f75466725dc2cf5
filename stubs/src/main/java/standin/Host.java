// Part of the stand-in host: one running server with one flat level, and the game actions the console (and the
// tests) play: players join and leave, hold items, switch slots, shoot, hit, kill, reload and melee, time ticks,
// the client renders a frame. Each action posts the Forge or TACZ event the game would.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunDrawEvent;
import com.tacz.guns.api.event.common.GunFinishReloadEvent;
import com.tacz.guns.api.event.common.GunMeleeEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Host {
    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = server.overworld();
    private final Map<String, LivingEntity> entities = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private long nextTick;

    private Host() {
    }

    /** Loads the mods (once per JVM), starts a server with a flat level and posts RegisterCommandsEvent. */
    public static Host start() {
        Loader.loadMods();
        Host host = new Host();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(host.server.getDispatcher()));
        return host;
    }

    public ServerLevel level() {
        return level;
    }

    public LivingEntity entity(String name) {
        LivingEntity entity = entities.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("no entity named " + name);
        }
        return entity;
    }

    public ServerPlayer player(String name) {
        if (entity(name) instanceof ServerPlayer player) {
            return player;
        }
        throw new IllegalArgumentException(name + " is not a player");
    }

    /** Runs a command as the console (name null, level 4) or as a player; prints and returns its result, -1 when refused. */
    public int command(String playerName, String line) {
        String who = playerName == null ? "console" : player(playerName).m_7755_().getString();
        // Operators get permission level 2 here, while a dedicated server's op-permission-level
        // setting defaults to 4; the console gets level 4, as it does in the game.
        int level = playerName == null ? 4 : operators.contains(playerName) ? 2 : 0;
        try {
            int result = server.getDispatcher().execute(line, new CommandSourceStack(server, who, level));
            Log.say("result", who, String.valueOf(result));
            return result;
        } catch (CommandSyntaxException e) {
            Log.say("error", who, e.getMessage());
            return -1;
        }
    }

    /** The completions the dispatcher offers for a partly typed line run by the console. */
    public List<Suggestion> complete(String partial) throws CommandSyntaxException {
        return server.getDispatcher().getCompletionSuggestions(partial, new CommandSourceStack(server, "console", 4)).list();
    }

    public ServerPlayer join(String name, boolean op) {
        ServerPlayer player = new ServerPlayer(level, name);
        player.moveTo(0, 64, 0, 0, 0);
        add(name, player);
        server.addPlayer(player);
        if (op) {
            operators.add(name);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(String name) {
        ServerPlayer player = player(name);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.removePlayer(player);
        player.remove();
        entities.remove(name);
        operators.remove(name);
    }

    /** A new stack of that item in the selected hotbar slot; whole numbers are stored as ints, the rest as strings. */
    public ItemStack hold(String playerName, String itemId, Map<String, String> nbt) {
        ResourceLocation id = ResourceLocation.parse(itemId);
        ItemStack stack = id.equals(ResourceLocation.parse("air")) ? ItemStack.EMPTY
                : new ItemStack(ForgeRegistries.ITEMS.getOrRegister(id, Item::new));
        if (!nbt.isEmpty()) {
            CompoundTag tag = stack.m_41784_();
            nbt.forEach((key, value) -> {
                if (value.matches("-?\\d{1,9}")) {
                    tag.m_128405_(key, Integer.parseInt(value));
                } else {
                    tag.m_128359_(key, value);
                }
            });
        }
        player(playerName).m_150109_().setSelected(stack);
        return stack;
    }

    public void slot(String playerName, int slot) {
        ServerPlayer player = player(playerName);
        ItemStack previous = player.m_21205_();
        player.m_150109_().f_35977_ = slot;
        MinecraftForge.EVENT_BUS.post(new GunDrawEvent(player, previous, player.m_21205_(), LogicalSide.SERVER));
    }

    public LivingEntity spawn(String name, String type, double x, double y, double z, float health) {
        LivingEntity entity = new LivingEntity(new EntityType<>(type), level, name, health);
        entity.moveTo(x, y, z, 0, 0);
        add(name, entity);
        return entity;
    }

    private void add(String name, LivingEntity entity) {
        if (entities.containsKey(name)) {
            throw new IllegalArgumentException("an entity named " + name + " is already here");
        }
        entities.put(name, entity);
        level.addFreshEntity(entity);
    }

    public void tp(String name, double x, double y, double z, float yaw, float pitch) {
        entity(name).moveTo(x, y, z, yaw, pitch);
    }

    public void tp(String name, double x, double y, double z) {
        Entity entity = entity(name);
        tp(name, x, y, z, entity.getYRot(), entity.getXRot());
    }

    public void shoot(String playerName) {
        ServerPlayer player = player(playerName);
        MinecraftForge.EVENT_BUS.post(new GunShootEvent(player, player.m_21205_(), LogicalSide.SERVER));
    }

    public void hit(String attackerName, String targetName, float damage) {
        LivingEntity target = entity(targetName);
        target.m_6469_(level.m_269111_().m_269264_(), damage);
        // Only the Post event is posted, after the damage is applied. TACZ also posts a
        // cancellable Pre event before a gun hit lands, so handlers of the Pre event never run in
        // this host.
        MinecraftForge.EVENT_BUS.post(new EntityHurtByGunEvent.Post(target, entity(attackerName), LogicalSide.SERVER));
    }

    public void kill(String attackerName, String targetName) {
        LivingEntity target = entity(targetName);
        target.setHealth(0);
        MinecraftForge.EVENT_BUS.post(new EntityKillByGunEvent(target, entity(attackerName), LogicalSide.SERVER));
    }

    public void reload(String playerName) {
        ServerPlayer player = player(playerName);
        MinecraftForge.EVENT_BUS.post(new GunReloadEvent(player, player.m_21205_(), LogicalSide.SERVER));
        // The finish event is posted straight after the start event, so no reload time passes
        // between them. In TACZ, a reload finishes only once its duration has run out.
        MinecraftForge.EVENT_BUS.post(new GunFinishReloadEvent(player.m_21205_(), LogicalSide.SERVER));
    }

    public void melee(String playerName, String targetName) {
        ServerPlayer player = player(playerName);
        LivingEntity target = targetName == null ? null : entity(targetName);
        MinecraftForge.EVENT_BUS.post(new GunMeleeEvent(player, player.m_21205_(), target, LogicalSide.SERVER));
    }

    /**
     * Runs n server ticks at 20 a second of real time: queued tasks, then the server and player tick events.
     * Like a server, it runs the tasks queued meanwhile while it waits for the next tick.
     */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            long now = System.currentTimeMillis();
            while (nextTick > now) {
                server.runQueuedTasks();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                now = System.currentTimeMillis();
            }
            nextTick = Math.max(now, nextTick) + 50;
            server.runQueuedTasks();
            // Each phase posts the server tick event and then every player's tick event, so the
            // order is server START, players START, server END, players END. In Forge, both player
            // phases fall between the server START and END events, because players tick inside the
            // server tick.
            for (TickEvent.Phase phase : TickEvent.Phase.values()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(phase, server));
                for (ServerPlayer player : new ArrayList<>(server.getPlayers())) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(phase, player));
                }
            }
        }
    }

    /** One client frame with that player as the client's player; returns the calls the HUD made. */
    public List<String> render(String playerName) {
        ServerPlayer player = player(playerName);
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(level, playerName, player.m_150109_());
        GuiGraphics graphics = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics));
        return graphics.calls();
    }

    /** Each entity's state (all when no name is given), then the level's particle and sound counts. */
    public List<String> status(List<String> names) {
        List<String> lines = new ArrayList<>();
        for (String name : names.isEmpty() ? new ArrayList<>(entities.keySet()) : names) {
            LivingEntity entity = entity(name);
            StringBuilder line = new StringBuilder(String.format("%s (%s) at %s health %.2f/%.2f alive %s fire %d effects [",
                    name, entity.m_6095_(), entity.m_20182_(), entity.m_21223_(), entity.m_21233_(), entity.m_6084_(),
                    entity.getRemainingFireTicks()));
            List<String> effects = new ArrayList<>();
            for (MobEffectInstance effect : entity.m_21220_()) {
                effects.add(effect.m_19544_() + " " + effect.m_19557_() + " ticks amplifier " + effect.m_19564_());
            }
            line.append(String.join(", ", effects)).append(']');
            if (entity instanceof Player player) {
                ItemStack held = player.m_21205_();
                line.append(" holding ").append(held.m_41619_() ? "nothing" : ForgeRegistries.ITEMS.getKey(held.m_41720_())
                        + " " + (held.m_41783_() == null ? "{}" : held.m_41783_()));
            }
            lines.add(line.toString());
        }
        lines.add("particles " + level.getParticleCounts());
        lines.add("sounds " + level.getSoundCounts());
        return lines;
    }

    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}
