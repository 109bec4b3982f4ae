/* Stand-in for the Bukkit/Spigot API (no registry here serves it): only the members SKBillford calls, own code. */
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes items as objects; here through Java's own serialization of the stand-in's items. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
