// Stand-in for Bukkit's PluginDescriptionFile: plugin.yml of a plug-in jar or classes folder.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's PluginDescriptionFile is built from a stream or reader of plugin.yml, not from the
 * plug-in's jar or folder.
 */
public class PluginDescriptionFile {
    private final File source;
    private final Map<?, ?> yml;

    /** Reads plugin.yml from the root of the jar or folder. */
    public PluginDescriptionFile(File source) {
        this.source = source;
        try (InputStream in = open("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml in " + source);
            }
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file at the root of the plug-in's jar or folder, or null when there is none. */
    public InputStream open(String name) throws IOException {
        if (source.isDirectory()) {
            File f = new File(source, name);
            return f.isFile() ? new FileInputStream(f) : null;
        }
        JarFile jar = new JarFile(source);
        ZipEntry entry = jar.getEntry(name);
        if (entry == null) {
            jar.close();
            return null;
        }
        return new FilterInputStream(jar.getInputStream(entry)) {
            @Override
            public void close() throws IOException {
                super.close();
                jar.close();
            }
        };
    }

    /**
     * A missing name or main gives the string "null" here, while Bukkit rejects such a plugin.yml
     * with InvalidDescriptionException.
     */
    public String getName() { return String.valueOf(yml.get("name")); }

    public String getMain() { return String.valueOf(yml.get("main")); }

    public Map<String, Map<String, Object>> getCommands() { return entries("commands"); }

    public Map<String, Map<String, Object>> getPermissions() { return entries("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> entries(String key) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) yml.get(key)).entrySet()) {
                map.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : new LinkedHashMap<>());
            }
        }
        return map;
    }
}
