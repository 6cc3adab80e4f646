// Stand-in for the Paper server API, for running the plug-in without Paper.
package io.papermc.paper.datapack;

import java.util.Collection;

public interface DatapackManager {
    Collection<Datapack> getPacks();
    Collection<Datapack> getEnabledPacks();
}
