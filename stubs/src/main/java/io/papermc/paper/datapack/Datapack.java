// Stand-in for the Paper server API, for running the plug-in without Paper.
package io.papermc.paper.datapack;

public interface Datapack {
    String getName();
    void setEnabled(boolean enabled);
}
