// Stand-in for the Paper server API (io.papermc.paper.plugin.configuration.PluginMeta): what plugin.yml declares.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
    List<String> getAuthors();
    List<String> getPluginDependencies();
    List<String> getPluginSoftDependencies();

    /** "name vversion", as logs show it. */
    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
