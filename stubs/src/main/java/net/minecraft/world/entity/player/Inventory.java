// Stand-in for Minecraft's Inventory (runtime member names): the hotbar and its selected slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** selected hotbar slot */
    public int f_35977_;
    private final ItemStack[] hotbar = new ItemStack[9];

    public Inventory() {
        java.util.Arrays.fill(hotbar, ItemStack.EMPTY);
    }

    public ItemStack getSelected() {
        // A slot outside 0-8 throws here; Minecraft returns an empty stack.
        return hotbar[f_35977_];
    }

    public void setSelected(ItemStack stack) {
        hotbar[f_35977_] = stack;
    }
}
