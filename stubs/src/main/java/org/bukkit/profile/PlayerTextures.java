/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {
    URL getSkin();

    void setSkin(URL skin);
}
