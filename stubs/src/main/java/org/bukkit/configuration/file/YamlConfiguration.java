// Stand-in for the Paper server API: a settings tree read from and saved to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** Reads [file]; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }

    private void load(Reader reader) {
        // A YAML root that is not a mapping is silently ignored here, while Bukkit rejects it with
        // InvalidConfigurationException.
        if (new Yaml().load(reader) instanceof Map<?, ?> root) map.putAll(sections(root));
    }

    /** Nested maps become sections with string keys; lists keep their values as read. */
    private static Map<String, Object> sections(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        raw.forEach((key, value) -> out.put(String.valueOf(key), value instanceof Map<?, ?> m ? sections(m) : value));
        return out;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Bukkit creates the file's parent folders before saving and this stub does not, so a
        // missing folder makes FileOutputStream throw.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(copyDefaults ? withDefaults(map, defaults) : map, writer);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> withDefaults(Map<String, Object> own, ConfigurationSection defaults) {
        Map<String, Object> out = new LinkedHashMap<>(own);
        if (defaults == null) return out;
        for (String key : defaults.getKeys(false)) {
            Object value = out.get(key);
            if (value == null) out.put(key, defaults.get(key));
            else if (value instanceof Map) out.put(key, withDefaults((Map<String, Object>) value, defaults.getConfigurationSection(key)));
        }
        return out;
    }
}
