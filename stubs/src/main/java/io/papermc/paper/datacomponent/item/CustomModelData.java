// Stand-in for the Paper server API, for running the plug-in without Paper.
package io.papermc.paper.datacomponent.item;

import java.util.List;

public interface CustomModelData {
    List<String> strings();
}
