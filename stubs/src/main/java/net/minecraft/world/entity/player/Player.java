// Stand-in for Minecraft's Player (runtime member names): a living entity with an inventory whose selected slot is its main hand.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>("player");
    private final Inventory inventory;

    public Player(Level level, String name, Inventory inventory) {
        super(TYPE, level, name, 20.0F);
        this.inventory = inventory;
    }

    @Override
    public ItemStack m_21205_() {
        return inventory.getSelected();
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** isCreative */
    public boolean m_7500_() {
        // Always false here; Minecraft checks the game mode.
        return false;
    }

    /** displayClientMessage: on the action bar, or in chat */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
