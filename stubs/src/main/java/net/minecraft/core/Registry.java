// Stand-in for Minecraft's Registry (runtime member names): entries made from their keys on first use.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Registry<T> {
    private final Function<ResourceKey<T>, T> factory;
    private final Map<ResourceKey<T>, Holder<T>> holders = new ConcurrentHashMap<>();

    public Registry(Function<ResourceKey<T>, T> factory) {
        this.factory = factory;
    }

    /** getHolderOrThrow */
    public Holder<T> m_246971_(ResourceKey<T> key) {
        // Unknown keys never throw here, unlike Minecraft.
        return holders.computeIfAbsent(key, k -> new Holder<>(factory.apply(k)));
    }
}
