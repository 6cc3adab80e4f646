// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
