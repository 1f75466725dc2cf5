// Stand-in for Minecraft's ParticleOptions: a particle type to send, named by its toString().
package net.minecraft.core.particles;

public interface ParticleOptions {
}
