// Stand-in for Minecraft's CommandSourceStack (runtime member names): who runs a command, with what permission
// level; what the command answers is printed with who got it.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import standin.Log;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, String name, int permissionLevel) {
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** sendSuccess; the broadcast flag only matters to other operators, whom the stand-in has none of */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Log.say("reply", name, message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        Log.say("failure", name, message.getString());
    }

    /** sendSystemMessage */
    public void m_243053_(Component message) {
        Log.say("reply", name, message.getString());
    }
}
