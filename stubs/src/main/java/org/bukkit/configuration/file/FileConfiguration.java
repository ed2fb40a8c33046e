// Stand-in for Bukkit's FileConfiguration: a whole YAML file as a configuration section.
package org.bukkit.configuration.file;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    /** Reads the YAML (none gives an empty configuration); missing keys come from the defaults. */
    public FileConfiguration(InputStream yaml, ConfigurationSection defaults) {
        super(read(yaml), defaults);
    }

    private static Map<?, ?> read(InputStream yaml) {
        Object o = yaml == null ? null : new Yaml().load(yaml);
        return o instanceof Map ? (Map<?, ?>) o : new LinkedHashMap<>();
    }
}
