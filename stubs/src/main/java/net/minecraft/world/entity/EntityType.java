// Stand-in for Minecraft's EntityType: the kind of an entity, named by its toString().
package net.minecraft.world.entity;

public record EntityType<T extends Entity>(String name) {
    @Override
    public String toString() {
        return name;
    }
}
