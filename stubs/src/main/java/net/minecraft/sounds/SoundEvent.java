// Stand-in for Minecraft's SoundEvent: a sound, named by its toString().
package net.minecraft.sounds;

public record SoundEvent(String name) {
    @Override
    public String toString() {
        return name;
    }
}
