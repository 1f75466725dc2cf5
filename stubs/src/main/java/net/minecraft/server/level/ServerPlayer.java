// Stand-in for Minecraft's ServerPlayer (runtime member names): a player on the server; what it is told is printed.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import standin.Log;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name) {
        super(level, name, new Inventory());
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_213846_(Component message) {
        Log.say("chat", m_7755_().getString(), message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        Log.say(actionBar ? "action bar" : "chat", m_7755_().getString(), message.getString());
    }
}
