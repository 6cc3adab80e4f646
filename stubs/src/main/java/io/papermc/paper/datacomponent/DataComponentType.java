// Stand-in for the Paper server API, for running the plug-in without Paper.
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    /** A component type that holds a value of type T. */
    interface Valued<T> extends DataComponentType {}
}
