// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ItemStack {

    private final ItemType type;
    private final int amount;
    private final NBTCompound nbt;
    private final Map<ComponentType<?>, Object> components;

    private ItemStack(ItemType type, int amount, NBTCompound nbt, Map<ComponentType<?>, Object> components) {
        this.type = type;
        this.amount = amount;
        this.nbt = nbt;
        this.components = components;
    }

    public static Builder builder() { return new Builder(); }

    public ItemType getType() { return type; }
    public int getAmount() { return amount; }
    public NBTCompound getNBT() { return nbt; }
    public boolean hasComponentPatches() { return !components.isEmpty(); }
    public Map<ComponentType<?>, Object> getComponents() { return components; }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getComponent(ComponentType<T> type) {
        // Finds only components set on this stack, whereas PacketEvents also falls back to the
        // item type's default components.
        return Optional.ofNullable((T) components.get(type));
    }

    public <T> void setComponent(ComponentType<T> type, T value) { components.put(type, value); }

    public static final class Builder {

        private ItemType type;
        private int amount = 1;
        private NBTCompound nbt;
        private Map<ComponentType<?>, Object> components;

        public Builder type(ItemType type) { this.type = type; return this; }
        public Builder amount(int amount) { this.amount = amount; return this; }
        public Builder nbt(NBTCompound nbt) { this.nbt = nbt; return this; }
        public Builder components(Map<ComponentType<?>, Object> components) { this.components = components; return this; }

        public ItemStack build() {
            return new ItemStack(type, amount, nbt, components != null ? new HashMap<>(components) : new HashMap<>());
        }
    }
}
