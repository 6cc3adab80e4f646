// Stand-in for the Floodgate API, for running the plug-in without Floodgate.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public interface FloodgateApi {

    /** The players that joined from Bedrock; the host side adds them. */
    Set<UUID> BEDROCK_PLAYERS = ConcurrentHashMap.newKeySet();

    static FloodgateApi getInstance() { return BEDROCK_PLAYERS::contains; }

    boolean isFloodgatePlayer(UUID uuid);
}
