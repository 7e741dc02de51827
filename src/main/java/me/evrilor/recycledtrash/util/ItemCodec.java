/*
 * Converts an ItemStack to a single string and back. A static block looks up the byte
 * serialization methods on ItemStack by reflection once; either handle stays null if the lookup
 * fails. encode always produces YAML. When the byte method exists and succeeds, it prefixes Base64
 * bytes and a marker; otherwise it prefixes only "yaml:\n". decode tries the Base64 bytes first
 * and falls back to the embedded YAML. Strings with neither prefix are parsed whole as YAML.
 */
package me.evrilor.recycledtrash.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Uses Paper's native ItemStack byte codec when available, while always
 * storing a YAML representation as a fallback.
 */
public final class ItemCodec {

    private static final String RAW_PREFIX = "paper-bytes:";
    /**
     * The marker begins with a newline, which the Base64 alphabet never produces, so its first
     * occurrence cleanly ends the Base64 section.
     */
    private static final String YAML_MARKER = "\nyaml:\n";

    private static final Method SERIALIZE_AS_BYTES;
    private static final Method DESERIALIZE_BYTES;

    static {
        Method serialize = null;
        Method deserialize = null;
        try {
            serialize = ItemStack.class.getMethod("serializeAsBytes");
            deserialize = ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (ReflectiveOperationException ignored) {
            // Non-Paper servers use the YAML fallback.
        } catch (SecurityException ignored) {
            // Fall back rather than failing plugin startup.
        }
        SERIALIZE_AS_BYTES = serialize;
        DESERIALIZE_BYTES = deserialize;
    }

    private ItemCodec() {}

    public static String encode(ItemStack item) {
        // The YAML is built before the byte attempt so that every encoded form carries a fallback,
        // including the error paths below.
        String yaml = encodeYaml(item);
        if (SERIALIZE_AS_BYTES == null) return "yaml:\n" + yaml;

        try {
            byte[] raw = (byte[]) SERIALIZE_AS_BYTES.invoke(item);
            // Resulting layout: "paper-bytes:", then Base64 text, then "\nyaml:\n", then the YAML
            // document.
            return RAW_PREFIX + Base64.getEncoder().encodeToString(raw) + YAML_MARKER + yaml;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return "yaml:\n" + yaml;
        } catch (RuntimeException ignored) {
            return "yaml:\n" + yaml;
        }
    }

    public static ItemStack decode(String value) throws InvalidConfigurationException {
        if (value == null) return null;

        if (value.startsWith(RAW_PREFIX)) {
            // If the marker is missing, the prefixed string falls through to the last line and is
            // parsed whole as YAML.
            int yamlStart = value.indexOf(YAML_MARKER);
            if (yamlStart >= 0) {
                String encoded = value.substring(RAW_PREFIX.length(), yamlStart);
                if (DESERIALIZE_BYTES != null) {
                    try {
                        // Malformed Base64 throws IllegalArgumentException, which the catch below
                        // handles by using the YAML copy.
                        byte[] raw = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.US_ASCII));
                        Object result = DESERIALIZE_BYTES.invoke(null, new Object[]{raw});
                        // A result that is not an ItemStack, including null, also falls through to
                        // the YAML copy.
                        if (result instanceof ItemStack) return (ItemStack) result;
                    } catch (IllegalAccessException | InvocationTargetException
                            | IllegalArgumentException ignored) {
                        // Recover below from the YAML fallback.
                    }
                }
                return decodeYaml(value.substring(yamlStart + YAML_MARKER.length()));
            }
        }
        if (value.startsWith("yaml:\n")) return decodeYaml(value.substring("yaml:\n".length()));
        return decodeYaml(value);
    }

    private static String encodeYaml(ItemStack item) {
        YamlConfiguration config = new YamlConfiguration();
        // The key "item" must match the key read in decodeYaml, or decoding finds nothing and
        // returns null.
        config.set("item", item);
        return config.saveToString();
    }

    private static ItemStack decodeYaml(String value) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(value);
        return config.getItemStack("item");
    }
}
