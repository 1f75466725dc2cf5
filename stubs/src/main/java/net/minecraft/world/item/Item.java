// Stand-in for Minecraft's Item (runtime member names): an item kind, known by its id.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final ResourceLocation id;

    public Item(ResourceLocation id) {
        this.id = id;
    }

    /** getName: the stand-in has no translations, so the id's path */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_(id.path());
    }

    @Override
    public String toString() {
        return id.path();
    }
}
