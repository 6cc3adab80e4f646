/*
 * Rewrites outgoing inventory packets for Bedrock players, as reported by Floodgate, and drops one
 * sound packet. onPacketSend routes WINDOW_ITEMS, SET_SLOT and SOUND_EFFECT packets to their
 * handlers. The two item handlers pass stacks through patchItem, which acts only on cooked cod
 * flagged as a GUI item in custom data: it rebuilds the stack with the type named by its
 * item_model component and strips object children from the lore lines. A patched packet is written
 * back and marked for re-encoding, while unchanged packets go out as they were. The
 * waystoneGuiOpen set is shared state filled and cleared from outside through three small
 * accessors, and the sound handler cancels the barrel-open sound only while a player's UUID is in
 * it.
 */
package com.talvaren.sync.listener;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemLore;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemModel;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.nbt.NBT;
import com.github.retrooper.packetevents.protocol.nbt.NBTByte;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSoundEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;
import com.talvaren.sync.TalvaRenCompanionPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * PacketEvents PacketListenerAbstract.
 * Patches item displays on WINDOW_ITEMS and SET_SLOT packets for Bedrock players,
 * and suppresses the barrel open sound while the waystone GUI is open.
 */
public final class InventoryPatchListener extends PacketListenerAbstract {

    /**
     * Compared against the full namespaced sound id string, so the namespace prefix must match
     * exactly.
     */
    private static final String SOUND_BARREL_OPEN = "minecraft:block.barrel.open";

    private final TalvaRenCompanionPlugin plugin;
    private final Logger log;
    /**
     * UUIDs of players with the waystone GUI open. It is backed by a concurrent map, so the
     * accessors and the packet callbacks can read and write it without extra locking, and an entry
     * stays until clearWaystoneGuiOpen removes it.
     */
    private final Set<UUID> waystoneGuiOpen = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public InventoryPatchListener(TalvaRenCompanionPlugin plugin) {
        super(PacketListenerPriority.NORMAL);
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    /**
     * Open and close bookkeeping is driven from outside; nothing in this class adds or removes
     * entries on its own.
     */
    public boolean isWaystoneGuiOpen(UUID uuid) { return waystoneGuiOpen.contains(uuid); }
    public void addWaystoneGuiOpen(UUID uuid) { waystoneGuiOpen.add(uuid); }
    public void clearWaystoneGuiOpen(UUID uuid) { waystoneGuiOpen.remove(uuid); }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Each packet type goes to exactly one handler, and every other packet passes through
        // untouched.
        if (event.getPacketType() == PacketType.Play.Server.WINDOW_ITEMS) {
            handleWindowItems(event);
        } else if (event.getPacketType() == PacketType.Play.Server.SET_SLOT) {
            handleSetSlot(event);
        } else if (event.getPacketType() == PacketType.Play.Server.SOUND_EFFECT) {
            handleSoundEffect(event);
        }
    }

    // ── SOUND_EFFECT ──────────────────────────────────────────────────────────

    private void handleSoundEffect(PacketSendEvent event) {
        Player player = event.getPlayer();
        // Java players and events with no player are skipped before any parsing, so their packets
        // are never re-encoded.
        if (player == null || !isBedrock(player)) return;

        WrapperPlayServerSoundEffect wrapper;
        // A packet that fails to parse is logged and sent as it is rather than dropped.
        try {
            wrapper = new WrapperPlayServerSoundEffect(event);
        } catch (Exception ex) {
            log.warning("Failed to parse SOUND_EFFECT: " + ex.getMessage());
            return;
        }

        String soundId = wrapper.getSound().getSoundId().toString();
        // Cancelling drops the packet for this player only; the same sound for other players, or
        // for this player while not in the set, still goes out.
        if (SOUND_BARREL_OPEN.equals(soundId) && waystoneGuiOpen.contains(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    // ── WINDOW_ITEMS ──────────────────────────────────────────────────────────

    private void handleWindowItems(PacketSendEvent event) {
        Player player = event.getPlayer();
        if (player == null || !isBedrock(player)) return;

        WrapperPlayServerWindowItems wrapper;
        try {
            wrapper = new WrapperPlayServerWindowItems(event);
        } catch (Exception ex) {
            log.warning("Failed to parse WINDOW_ITEMS: " + ex.getMessage());
            return;
        }

        List<ItemStack> items = wrapper.getItems();
        // patchList returns null when no slot changed, which keeps the original packet and skips
        // re-encoding.
        List<ItemStack> patched = patchList(items);
        if (patched != null) {
            wrapper.setItems(patched);
            // markForReEncode makes PacketEvents serialize the edited wrapper instead of the
            // original packet buffer.
            event.markForReEncode(true);
            if (plugin.isLogVisualSend()) log.info("WINDOW_ITEMS patched for " + player.getName());
        }
    }

    // ── SET_SLOT ──────────────────────────────────────────────────────────────

    private void handleSetSlot(PacketSendEvent event) {
        Player player = event.getPlayer();
        if (player == null || !isBedrock(player)) return;

        WrapperPlayServerSetSlot wrapper;
        try {
            wrapper = new WrapperPlayServerSetSlot(event);
        } catch (Exception ex) {
            log.warning("Failed to parse SET_SLOT: " + ex.getMessage());
            return;
        }

        // patchItem returns null for unchanged items, including empty slots, so the slot update is
        // rewritten only when a GUI item was swapped.
        ItemStack patched = patchItem(wrapper.getItem());
        if (patched != null) {
            wrapper.setItem(patched);
            event.markForReEncode(true);
            if (plugin.isLogVisualSend()) {
                log.info("SET_SLOT patched slot=" + wrapper.getSlot()
                        + " (" + patched.getType().getName().getKey() + ") for " + player.getName());
            }
        }
    }

    // ── Item patching core ────────────────────────────────────────────────────

    /**
     * Patches a list of items, returns a new list if anything changed, null otherwise.
     */
    private List<ItemStack> patchList(List<ItemStack> items) {
        // The list is copied only at the first replacement. For example, with three items where
        // only index 1 is a GUI cod item, the copy is made at i=1 and slot 1 is replaced, while
        // slots 0 and 2 keep their original stacks; with no replacements, null is returned.
        List<ItemStack> result = null;
        for (int i = 0; i < items.size(); i++) {
            ItemStack replacement = patchItem(items.get(i));
            if (replacement != null) {
                if (result == null) result = new ArrayList<>(items);
                result.set(i, replacement);
            }
        }
        return result;
    }

    /**
     * If this item is a waystone GUI billboard, returns a patched copy:
     * 1. item_model swapped to real target item
     * 2. player_head entry stripped from LORE component
     * Returns null if no patch needed.
     */
    private ItemStack patchItem(ItemStack item) {
        // The cheap AIR check runs first, and the custom-data flag check comes before the type
        // check, so an item must carry both the flag and the COOKED_COD type to be patched.
        if (item == null || item.getType() == ItemTypes.AIR) return null;
        if (!isWaystoneGuiItem(item)) return null;
        if (item.getType() != ItemTypes.COOKED_COD) return null;

        // Layer 1: swap item_model to real target item
        ItemType renderType = resolveItemModel(item);
        // Without a resolvable model the item stays as it is, and its lore is not touched either.
        if (renderType == null) return null;

        // The new stack keeps the amount, the NBT and, when the item has component patches, its
        // components; only the type changes, to the item type named by the model.
        ItemStack result = ItemStack.builder()
                .type(renderType)
                .amount(item.getAmount())
                .nbt(item.getNBT())
                .components(item.hasComponentPatches() ? item.getComponents() : null)
                .build();

        // Layer 2: strip player_head from LORE component
        ItemLore patchedLore = patchLore(item);
        // Lore is replaced only when at least one line changed; otherwise the result keeps
        // whatever lore came with the components passed to the builder.
        if (patchedLore != null) {
            result.setComponent(ComponentTypes.LORE, patchedLore);
        }

        return result;
    }

    // ── LORE patching ─────────────────────────────────────────────────────────

    /**
     * Reads the LORE component, strips player_head object components (and their
     * trailing space) from each line, returns the patched ItemLore or null if unchanged.
     */
    private ItemLore patchLore(ItemStack item) {
        try {
            Optional<ItemLore> loreOpt = item.getComponent(ComponentTypes.LORE);
            if (loreOpt.isEmpty()) return null;
            List<Component> lines = loreOpt.get().getLines();
            List<Component> patched = null;
            for (int i = 0; i < lines.size(); i++) {
                Component patchedLine = stripPlayerHead(lines.get(i));
                // Identity comparison works because stripPlayerHead returns the very same instance
                // when it removed nothing.
                if (patchedLine != lines.get(i)) {
                    if (patched == null) patched = new ArrayList<>(lines);
                    patched.set(i, patchedLine);
                }
            }
            // Returning null for unchanged lore lets patchItem skip setComponent.
            return patched != null ? new ItemLore(patched) : null;
        } catch (Exception e) {
            // Any failure while reading or rebuilding the lore keeps the existing lore; the type
            // swap already made in patchItem still applies.
            log.warning("Failed to patch lore: " + e.getMessage());
            return null;
        }
    }

    /**
     * Strips any ObjectComponentImpl (player_head) from a single Component line,
     * plus its trailing space component, leaving remaining text blocks intact.
     * Returns the original component unchanged if no player_head is present.
     * Walks children non-recursively.
     */
    private Component stripPlayerHead(Component component) {
        // Only direct children are inspected, so a head nested deeper, or a line whose root is
        // itself an object component, stays in place.
        List<Component> children = component.children();
        if (children.isEmpty()) return component;

        List<Component> newChildren = null;
        for (int i = 0; i < children.size(); i++) {
            Component child = children.get(i);
            // Heads are matched by the simple name of the child's runtime class, so any child
            // whose class is named ObjectComponentImpl counts.
            if (child.getClass().getSimpleName().equals("ObjectComponentImpl")) {
                if (newChildren == null) newChildren = new ArrayList<>(children);
                // Earlier heads are already gone, so the first equal child is this one.
                int at = newChildren.indexOf(child);
                newChildren.remove(at);
                // Also remove trailing space if present
                if (i + 1 < children.size() && isSpace(children.get(i + 1))) {
                    newChildren.remove(at);
                }
            }
        }
        if (newChildren == null) return component;
        // Adventure components are immutable, so children(list) returns a new component and the
        // caller sees a different instance.
        return component.children(newChildren);
    }

    private boolean isSpace(Component c) {
        // Only a text component whose content is exactly one space counts as the trailing
        // separator.
        return c instanceof TextComponent tc
                && " ".equals(tc.content());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isWaystoneGuiItem(ItemStack item) {
        try {
            Optional<NBTCompound> opt = item.getComponent(ComponentTypes.CUSTOM_DATA);
            if (opt.isEmpty()) return false;
            NBTCompound pkData = opt.get().getCompoundTagOrNull("pk_data");
            if (pkData == null) return false;
            NBT gui = pkData.getTagOrNull("gui");
            // Only an NBT byte tag with value 1 marks a GUI item. The same value stored as another
            // tag type returns false, as does any exception.
            return gui instanceof NBTByte b && b.getAsByte() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private ItemType resolveItemModel(ItemStack item) {
        try {
            Optional<ItemModel> modelOpt = item.getComponent(ComponentTypes.ITEM_MODEL);
            if (modelOpt.isEmpty()) return null;
            // Only the key part of the model location is used, and it is lowercased, so the
            // namespace is dropped; a location of "minecraft:Diamond" is looked up as "diamond".
            String key = modelOpt.get().getModelLocation().getKey().toLowerCase(Locale.ROOT);
            ItemType type = ItemTypes.getByName(key);
            // An unknown key is logged and yields null, which leaves the item unpatched.
            if (type == null) log.warning("Could not resolve ItemType for key: " + key);
            return type;
        } catch (Exception e) {
            log.warning("Failed to resolve item_model: " + e.getMessage());
            return null;
        }
    }

    private boolean isBedrock(Player player) {
        // Floodgate is queried on every packet; no result is cached here.
        return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
    }
}
