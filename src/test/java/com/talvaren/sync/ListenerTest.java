/*
 * Drives the plug-in's Bukkit event listeners with hand-built events and checks the cache and the
 * fake blocks sent to each player. All tests use the copper waystone at 10,64,-4, its controller
 * marker at 10.5,65,-3.5 and chunk (0,-1), which every joined player already has. Placing a
 * waystone head leads to a delayed read of its entry. Removing the marker uncaches the waystone
 * and resends the real blocks. Chunk and entity loads decide which waystones a Bedrock player is
 * sent. GUI advancements, clicks, mining and teleports control when the barrel above the waystone
 * is shown or hidden.
 */
package com.talvaren.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInMarker;
import standin.StandInPlayer;

class ListenerTest extends PluginTest {

    static final String BARREL = "minecraft:barrel[facing=down]";
    /**
     * Each advancement is a lambda that supplies only its key, which is all the listener reads
     * from it.
     */
    static final Advancement OPENED = () -> new NamespacedKey("pkwc", "waystone_opened");
    static final Advancement CLOSED = () -> new NamespacedKey("pkwc", "waystone_closed");

    /** The real barrel one block above the waystone at 10,64,-4. */
    Block barrel(String data) {
        // The barrel sits where a Bedrock player is otherwise shown chiseled copper.
        Block block = server.world.getBlockAt(10, 65, -4);
        block.setBlockData(Bukkit.createBlockData(data));
        return block;
    }

    static ItemStack head(String model) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // The model string is second in the list, so it is not only the first custom-model-data
        // string that counts.
        item.setData(DataComponentTypes.CUSTOM_MODEL_DATA, () -> List.of("other", model));
        return item;
    }

    PlayerInteractEvent click(StandInPlayer player, Action action, int y) {
        // Every click targets x=10, z=-4 with the main hand; only the height varies.
        var event = new PlayerInteractEvent(player, action, server.world.getBlockAt(10, y, -4), EquipmentSlot.HAND);
        fire(event);
        return event;
    }

    @Test
    void placingAWaystoneHeadReadsItsEntryAndShowsItToBedrockPlayersWithTheChunk() throws Exception {
        start(null);
        // The entry is written at the path that matches its location, and the cache stays empty
        // until a placement reads it.
        run("data modify storage pk:waystones database.waystones[{location:{x:10,y:64,z:-4,"
                + "dimension:\"minecraft:overworld\"}}] set value " + HOME_ENTRY);
        StandInPlayer bedrock = join("Alex", true);
        StandInPlayer java = join("Steve", false);
        // With the marker at the controller position, the placement reads its single entry rather
        // than falling back to a full scan.
        marker();
        fire(new BlockPlaceEvent(server.world.getBlockAt(10, 64, -4), head("pk_waystones:copper_waystone"), java));
        // Four ticks after placement nothing is cached yet; the fifth tick runs the read.
        server.tick(4);
        assertEquals(List.of(), cached());
        server.tick(1);
        assertEquals(1, cached().size());
        // The Bedrock player gets the waystone at once because it already has the chunk.
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));
        assertEquals(Map.of(), fakeBlocks(java));
    }

    @Test
    void placingWithoutMarkerScansAllAndOtherOrCancelledPlacementsAreIgnored() throws Exception {
        start(null);
        // The storage already holds HOME, so an empty cache after the ignored placements shows no
        // scan ran.
        run("data modify storage pk:waystones database set value " + HOME);
        StandInPlayer player = join("Steve", false);
        Block block = server.world.getBlockAt(10, 64, -4);
        // A head with a non-waystone model, a plain stone block and a cancelled placement are each
        // ignored.
        fire(new BlockPlaceEvent(block, head("pk_waystones:copper_banner"), player));
        fire(new BlockPlaceEvent(block, new ItemStack(Material.STONE), player));
        var cancelled = new BlockPlaceEvent(block, head("pk_waystones:copper_waystone"), player);
        cancelled.setCancelled(true);
        fire(cancelled);
        server.tick(10);
        assertEquals(List.of(), cached());
        fire(new BlockPlaceEvent(block, head("pk_waystones:copper_waystone"), player));
        server.tick(6);
        // With no marker found, a valid placement scans the whole storage instead, within six
        // ticks.
        assertTrue(logged("falling back to full scan"));
        assertEquals(1, cached().size());
    }

    @Test
    void removingTheMarkerUncachesAndResendsRealBlocksToBedrockPlayers() throws Exception {
        start(HOME);
        server.world.getBlockAt(10, 63, -4).setBlockData(Bukkit.createBlockData("stone"));
        StandInPlayer bedrock = join("Alex", true);
        StandInPlayer java = join("Steve", false);
        StandInMarker marker = marker();
        // An unload keeps the entry cached; only a discard counts as removal.
        fire(new EntityRemoveEvent(marker, EntityRemoveEvent.Cause.UNLOAD));
        assertEquals(1, cached().size());
        fire(new EntityRemoveEvent(marker, EntityRemoveEvent.Cause.DISCARD));
        assertEquals(List.of(), cached());
        // Only the slab and carpet positions are resent, carrying the real stone and air.
        assertEquals(Map.of("10,63,-4", "minecraft:stone", "10,66,-4", "minecraft:air"), fakeBlocks(bedrock));
        assertEquals(Map.of(), fakeBlocks(java));
    }

    @Test
    void chunkLoadSendsTrackedWaystonesToBedrockPlayersOnly() throws Exception {
        start(HOME);
        var chunk = server.world.getChunkAt(0, -1);
        StandInMarker marker = marker();
        StandInPlayer early = join("Early", true);
        // This chunk load comes before the marker is tracked, and the later entity load does not
        // send to it.
        fire(new PlayerChunkLoadEvent(chunk, early));
        fire(new EntitiesLoadEvent(chunk, List.of(marker)));
        StandInPlayer bedrock = join("Alex", true);
        StandInPlayer java = join("Steve", false);
        fire(new PlayerChunkLoadEvent(chunk, bedrock));
        fire(new PlayerChunkLoadEvent(chunk, java));
        assertEquals(Map.of(), fakeBlocks(early));
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));
        assertEquals(Map.of(), fakeBlocks(java));

        // Covering the carpet spot with stone makes that block be left out, leaving three of the
        // four.
        server.world.getBlockAt(10, 66, -4).setBlockData(Bukkit.createBlockData("stone"));
        StandInPlayer covered = join("Covered", true);
        fire(new PlayerChunkLoadEvent(chunk, covered));
        assertFalse(fakeBlocks(covered).containsKey("10,66,-4"));
        assertEquals(3, fakeBlocks(covered).size());

        // With visuals off the chunk load sends nothing. After the entities unload, the waystone
        // is no longer tracked, so the next load also sends nothing.
        run("pkcom set visuals false");
        StandInPlayer off = join("Off", true);
        fire(new PlayerChunkLoadEvent(chunk, off));
        run("pkcom set visuals true");
        fire(new EntitiesUnloadEvent(chunk, List.of(marker)));
        fire(new PlayerChunkLoadEvent(chunk, off));
        assertEquals(Map.of(), fakeBlocks(off));
    }

    @Test
    void unknownOrMiscasedVariantSendsNothing() throws Exception {
        // Variant names are matched exactly, so "Copper" is unknown, logged, and nothing is sent
        // for it.
        start("{waystones:[{id:1,location:{x:10,y:64,z:-4},variant:\"Copper\"}]}");
        var chunk = server.world.getChunkAt(0, -1);
        fire(new EntitiesLoadEvent(chunk, List.of(marker())));
        StandInPlayer bedrock = join("Alex", true);
        fire(new PlayerChunkLoadEvent(chunk, bedrock));
        assertEquals(Map.of(), fakeBlocks(bedrock));
        assertTrue(logged("[Bedrock] Unknown variant: Copper"));
    }

    @Test
    void guiHooksRevokeTheAdvancementAndTrackTheOpenGuiOfBedrockPlayers() throws Exception {
        start(HOME);
        barrel(BARREL);
        StandInPlayer bedrock = join("Alex", true);
        // The right-click on the barrel opens the GUI session whose blocks are resent later.
        click(bedrock, Action.RIGHT_CLICK_BLOCK, 65);
        bedrock.fakeBlocks.clear();
        bedrock.getAdvancementProgress(OPENED).awardCriteria("requirement");
        fire(new PlayerAdvancementDoneEvent(bedrock, OPENED));
        server.tick(1);
        // The advancement is revoked one tick after it is granted, so the datapack can grant it
        // again on the next open.
        assertEquals(List.of(), List.copyOf(bedrock.getAdvancementProgress(OPENED).getAwardedCriteria()));
        // While the GUI is open, the barrel-open sound is cancelled for this player.
        assertTrue(barrelSoundCancelled(bedrock));
        assertEquals(Map.of(), fakeBlocks(bedrock));
        server.tick(1);
        // One tick later only the wall at the waystone position is resent, and the barrel stays
        // visible.
        assertEquals(Map.of("10,64,-4", HOME_VISUAL.get("10,64,-4")), fakeBlocks(bedrock));

        fire(new PlayerAdvancementDoneEvent(bedrock, CLOSED));
        server.tick(1);
        assertFalse(barrelSoundCancelled(bedrock));
        server.tick(1);
        // After closing, the sound passes again, and on the next tick the whole visual is
        // restored.
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));

        StandInPlayer java = join("Steve", false);
        java.getAdvancementProgress(OPENED).awardCriteria("requirement");
        fire(new PlayerAdvancementDoneEvent(java, OPENED));
        server.tick(3);
        // A Java player's advancement is revoked too, but no GUI state is tracked for it, so its
        // sound is not cancelled.
        assertEquals(0, java.getAdvancementProgress(OPENED).getAwardedCriteria().size());
        assertFalse(barrelSoundCancelled(java));
    }

    @Test
    void bedrockClicksOnTheBarrelResendItAndOnWaystoneBlocksAreCancelledAndRestored() throws Exception {
        start(HOME);
        barrel(BARREL);
        StandInPlayer bedrock = join("Alex", true);
        // A right-click on the barrel is allowed and shows the real barrel to the Bedrock player.
        assertFalse(click(bedrock, Action.RIGHT_CLICK_BLOCK, 65).isCancelled());
        assertEquals(Map.of("10,65,-4", BARREL), fakeBlocks(bedrock));
        assertFalse(click(bedrock, Action.LEFT_CLICK_BLOCK, 65).isCancelled());
        // Right-clicks on the slab, wall and carpet positions are cancelled; the left-click above
        // them at 67 is not.
        for (int y : new int[]{63, 64, 66}) assertTrue(click(bedrock, Action.RIGHT_CLICK_BLOCK, y).isCancelled());
        assertFalse(click(bedrock, Action.LEFT_CLICK_BLOCK, 67).isCancelled());
        server.tick(1);
        // One tick after the clicks, the fake blocks are sent again, hiding the barrel.
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));

        StandInPlayer java = join("Steve", false);
        // Java players and off-hand clicks are never cancelled.
        assertFalse(click(java, Action.LEFT_CLICK_BLOCK, 64).isCancelled());
        var offHand = new PlayerInteractEvent(bedrock, Action.LEFT_CLICK_BLOCK, server.world.getBlockAt(10, 64, -4),
                EquipmentSlot.OFF_HAND);
        fire(offHand);
        assertFalse(offHand.isCancelled());
    }

    @Test
    void miningTheDownFacingBarrelShowsItUntilAbortUnlessTheGuiIsOpen() throws Exception {
        start(HOME);
        Block block = barrel(BARREL);
        StandInPlayer bedrock = join("Alex", true);
        fire(new BlockDamageEvent(bedrock, block));
        // Starting to mine the down-facing barrel shows it, and aborting puts the fake blocks
        // back.
        assertEquals(Map.of("10,65,-4", BARREL), fakeBlocks(bedrock));
        fire(new BlockDamageAbortEvent(bedrock, block));
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));

        fire(new PlayerAdvancementDoneEvent(bedrock, OPENED));
        fire(new BlockDamageEvent(bedrock, block));
        // With the GUI open the abort does not hide the barrel.
        fire(new BlockDamageAbortEvent(bedrock, block));
        assertEquals(BARREL, fakeBlocks(bedrock).get("10,65,-4"));

        fire(new PlayerAdvancementDoneEvent(bedrock, CLOSED));
        run("pkcom set visuals false");
        server.tick(3);
        bedrock.fakeBlocks.clear();
        fire(new BlockDamageEvent(bedrock, block));
        fire(new BlockDamageAbortEvent(bedrock, block));
        run("pkcom set visuals true");
        fire(new BlockDamageEvent(bedrock, barrel("barrel[facing=up]")));
        // With visuals off, and for a barrel facing up, mining sends nothing.
        assertEquals(Map.of(), fakeBlocks(bedrock));
    }

    @Test
    void commandTeleportResendsTheSessionThenSentChunksAndPlaysTheSound() throws Exception {
        start(HOME);
        barrel(BARREL);
        StandInPlayer bedrock = join("Alex", true);
        // A plugin-caused teleport plays no sound.
        fire(new PlayerTeleportEvent(bedrock, PlayerTeleportEvent.TeleportCause.PLUGIN));
        server.tick(3);
        assertEquals(List.of(), bedrock.sounds);
        click(bedrock, Action.RIGHT_CLICK_BLOCK, 65);
        bedrock.fakeBlocks.clear();
        fire(new PlayerTeleportEvent(bedrock, PlayerTeleportEvent.TeleportCause.COMMAND));
        // A command teleport at once resends the waystone of the GUI session opened by the click.
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));
        bedrock.fakeBlocks.clear();
        server.tick(1);
        // One tick later the portal travel sound plays, and no blocks are sent.
        assertEquals(List.of(Sound.BLOCK_PORTAL_TRAVEL), bedrock.sounds);
        assertEquals(Map.of(), fakeBlocks(bedrock));
        server.tick(1);
        // On the next tick the waystones in the player's sent chunks are sent again.
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));
    }
}
