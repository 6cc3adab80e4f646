// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public class ItemStack {

    private final Material type;
    private final Map<DataComponentType, Object> data = new HashMap<>();

    /**
     * No amount is kept, unlike Bukkit, where this constructor makes a stack of one.
     */
    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() { return type; }

    public boolean hasData(DataComponentType type) { return data.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) data.get(type); }

    public <T> void setData(DataComponentType.Valued<T> type, T value) { data.put(type, value); }
}
