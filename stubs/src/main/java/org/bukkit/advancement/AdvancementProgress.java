// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    Collection<String> getAwardedCriteria();
    boolean awardCriteria(String criteria);
    boolean revokeCriteria(String criteria);
}
