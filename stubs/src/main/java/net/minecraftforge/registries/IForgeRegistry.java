// Stand-in for Forge's IForgeRegistry: ids and the values registered under them.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new ConcurrentHashMap<>();
    private final Map<V, ResourceLocation> keys = new ConcurrentHashMap<>();

    /** The value under that id, registered on first use. */
    public V getOrRegister(ResourceLocation id, Function<ResourceLocation, V> factory) {
        return values.computeIfAbsent(id, key -> {
            V value = factory.apply(key);
            keys.put(value, key);
            return value;
        });
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }
}
