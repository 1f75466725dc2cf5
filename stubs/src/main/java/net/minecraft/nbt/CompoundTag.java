// Stand-in for Minecraft's CompoundTag (runtime member names): named NBT values. A missing key reads as 0, ""
// or a new empty tag that is not stored until it is put.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    private record Value(Object value) implements Tag {
        @Override
        public String toString() {
            if (value instanceof String text) {
                // Quotes and backslashes inside the text are not escaped here, as they are in the
                // game's text form.
                return "\"" + text + "\"";
            }
            return value + (value instanceof Long ? "L" : value instanceof Double ? "d" : "");
        }
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value value && value.value() instanceof Number number ? number : 0;
    }

    /** contains */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** getInt */
    public int m_128451_(String key) {
        return number(key).intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        return number(key).longValue();
    }

    /** getDouble */
    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    /** getString */
    public String m_128461_(String key) {
        return tags.get(key) instanceof Value value && value.value() instanceof String text ? text : "";
    }

    /** getCompound */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** getList: the stored list, or a new empty one (type 10 = compounds) */
    public ListTag m_128437_(String key, int type) {
        // The type argument is ignored: any stored list comes back, where the game's getList gives
        // a new empty list when the stored list holds another element type.
        return tags.get(key) instanceof ListTag list ? list : new ListTag();
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        tags.put(key, new Value(value));
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        tags.put(key, new Value(value));
    }

    /** putDouble */
    public void m_128347_(String key, double value) {
        tags.put(key, new Value(value));
    }

    /** putString */
    public void m_128359_(String key, String value) {
        tags.put(key, new Value(value));
    }

    /** put */
    public Tag m_128365_(String key, Tag tag) {
        return tags.put(key, tag);
    }

    /** remove */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** isEmpty */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** get */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
