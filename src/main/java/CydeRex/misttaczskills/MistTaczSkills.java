/*
 * Forge constructs this mod class, and its subscription to the Forge event bus means the static
 * handler runs whenever the server registers commands. That handler passes the dispatcher to
 * MistTaczSkillsCommand, which adds the /misttacz command tree.
 */
package CydeRex.misttaczskills;

import CydeRex.misttaczskills.command.MistTaczSkillsCommand;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 模组主类
 * Forge通过它加载模组，并在服务器注册指令时注册 /misttacz
 */
@Mod("misttaczskills")
@Mod.EventBusSubscriber(modid = "misttaczskills", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MistTaczSkills {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        MistTaczSkillsCommand.register(event.getDispatcher());
    }
}
