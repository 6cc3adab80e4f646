/*
 * Checks the PacketEvents listener that rewrites waystone GUI items in outgoing window-items and
 * set-slot packets for Bedrock players. An item whose custom_data has pk_data.gui set to 1 is
 * replaced by the item type its item model names. The replacement keeps the original's amount and
 * custom data and loses the player-head object from its lore. Items without the flag, packets for
 * Java players and models that do not resolve pass through as the same object.
 */
package com.talvaren.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemLore;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemModel;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.nbt.NBTByte;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.object.ObjectContents;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class InventoryPatchTest extends PluginTest {

    /**
     * After patching only the trailing space and "Home" remain, so the leading space and the
     * player-head object are both dropped.
     */
    static final Component LORE_LINE = Component.text("").children(List.of(
            Component.text(" "), Component.object(ObjectContents.playerHead("Steve")), Component.text(" "),
            Component.text("Home")));

    /** A cooked_cod with custom_data {pk_data:{gui:gui}}, the item model and the lore line. */
    static ItemStack guiItem(byte gui, String model) {
        NBTCompound pkData = new NBTCompound();
        pkData.setTag("gui", new NBTByte(gui));
        NBTCompound customData = new NBTCompound();
        customData.setTag("pk_data", pkData);
        // Amount 3 lets the tests see that the count carries over to the replacement item.
        ItemStack item = ItemStack.builder().type(ItemTypes.COOKED_COD).amount(3).build();
        item.setComponent(ComponentTypes.CUSTOM_DATA, customData);
        item.setComponent(ComponentTypes.ITEM_MODEL, new ItemModel(new ResourceLocation(model)));
        item.setComponent(ComponentTypes.LORE, new ItemLore(List.of(LORE_LINE)));
        return item;
    }

    @Test
    void waystoneGuiItemsBecomeTheirModelsItemForBedrockPlayers() throws Exception {
        start(null);
        // The mixed-case model path still resolves to ender_pearl.
        ItemStack gui = guiItem((byte) 1, "minecraft:Ender_Pearl");
        // gui byte 0 marks an ordinary item, which must stay the identical object.
        ItemStack notGui = guiItem((byte) 0, "minecraft:ender_pearl");
        var event = send(PacketType.Play.Server.WINDOW_ITEMS, join("Alex", true),
                new WrapperPlayServerWindowItems(List.of(notGui, gui)));
        List<ItemStack> items = event.<WrapperPlayServerWindowItems>getLastUsedWrapper().getItems();
        // Re-encoding is flagged because one entry of the list was swapped.
        assertTrue(event.needsReEncode());
        assertSame(notGui, items.get(0));
        ItemStack patched = items.get(1);
        assertEquals("ender_pearl", patched.getType().getName().getKey());
        assertEquals(3, patched.getAmount());
        // The same NBT compound object is moved onto the new item, not rebuilt.
        assertSame(gui.getComponent(ComponentTypes.CUSTOM_DATA).get(), patched.getComponent(ComponentTypes.CUSTOM_DATA).get());
        Component line = patched.getComponent(ComponentTypes.LORE).get().getLines().get(0);
        assertEquals(List.of(Component.text(" "), Component.text("Home")), line.children());

        // The same GUI item sent to a Java player is left alone, and the packet is not re-encoded.
        event = send(PacketType.Play.Server.SET_SLOT, join("Steve", false), new WrapperPlayServerSetSlot(5, gui));
        assertSame(gui, event.<WrapperPlayServerSetSlot>getLastUsedWrapper().getItem());
        assertFalse(event.needsReEncode());
    }

    @Test
    void setSlotIsPatchedAndAnUnknownModelLeavesTheItem() throws Exception {
        start(null);
        StandInPlayer bedrock = join("Alex", true);
        // A model without a namespace, here "compass", resolves as well.
        var event = send(PacketType.Play.Server.SET_SLOT, bedrock, new WrapperPlayServerSetSlot(5, guiItem((byte) 1, "compass")));
        assertEquals("compass", event.<WrapperPlayServerSetSlot>getLastUsedWrapper().getItem().getType().getName().getKey());
        assertTrue(event.needsReEncode());

        // An unresolvable key leaves the item as it was; the log names only the key's path,
        // waystone_icon.
        ItemStack unknown = guiItem((byte) 1, "pk_waystones:waystone_icon");
        event = send(PacketType.Play.Server.SET_SLOT, bedrock, new WrapperPlayServerSetSlot(5, unknown));
        assertSame(unknown, event.<WrapperPlayServerSetSlot>getLastUsedWrapper().getItem());
        assertTrue(logged("Could not resolve ItemType for key: waystone_icon"));
    }
}
