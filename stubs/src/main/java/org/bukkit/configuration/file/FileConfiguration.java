// Stand-in for the Paper server API: a settings tree that lives in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    /** Whether a save writes the defaults' values beside this file's own. */
    protected boolean copyDefaults;

    protected FileConfiguration() { super(new LinkedHashMap<>(), null); }

    public ConfigurationSection getDefaults() { return defaults; }

    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public Options options() { return new Options(); }

    public abstract void save(File file) throws IOException;

    public final class Options {
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }
}
