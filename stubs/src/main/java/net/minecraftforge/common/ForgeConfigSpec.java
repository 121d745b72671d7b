// Stand-in for Forge's ForgeConfigSpec (net.minecraftforge.common): typed TOML config values with defaults.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ForgeConfigSpec");

    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> value : values) {
            value.spec = this;
        }
    }

    /**
     * Reads the values from the file and keeps the file for later saves. A missing or unreadable file, a
     * missing key, or a value of the wrong type, out of range or refused by its validator gives the default;
     * the file is then rewritten with the corrected values and comments.
     */
    public synchronized void load(Path file) {
        // In Forge the mod config system reads and corrects the file, not the spec itself. Here
        // registerConfig calls this directly, and each value holds its default until then.
        this.file = file;
        CommentedConfig parsed = null;
        boolean rewrite = true;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                parsed = new TomlParser().parse(reader);
                rewrite = false;
            } catch (Exception e) {
                LOGGER.warn("Config file {} could not be read ({}); writing the defaults", file, e.toString());
            }
        }
        for (ConfigValue<?> value : values) {
            Object raw = parsed == null ? null : parsed.get(value.path);
            if (!value.loadRaw(raw)) {
                if (parsed != null) {
                    LOGGER.warn("Incorrect key {} was corrected from {} to its default, {}",
                            String.join(".", value.path), raw, value.defaultValue);
                }
                rewrite = true;
            }
        }
        if (rewrite) {
            save();
        }
    }

    /** Writes every value with its comment to the loaded file (nothing before the first load). */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.get());
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        StringWriter text = new StringWriter();
        new TomlWriter().write(config, text);
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, text.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save config " + file, e);
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment;

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop the config root");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, value -> true);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(fullPath(path), defaultValue,
                    value -> type.isInstance(value) && validator.test(value)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            IntValue value = new IntValue(fullPath(path), defaultValue, min, max);
            String range = "Range: " + min + " ~ " + max;
            pendingComment = pendingComment == null ? range : pendingComment + "\n" + range;
            return add(value);
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = pendingComment;
            pendingComment = null;
            values.add(value);
            return value;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        String comment;
        private ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        /**
         * Forge's get throws IllegalStateException while the config is not yet loaded. This stub
         * instead returns the default, or the last set value, at any time.
         */
        public T get() {
            return value;
        }

        /** Stores the value; the config file is saved at once once the spec is loaded. */
        public void set(T newValue) {
            // Forge's set only changes the value and leaves writing to a separate save call. This
            // stub rewrites the whole file on every set once load has given it a file.
            value = newValue;
            if (spec != null) {
                spec.save();
            }
        }

        /** Takes a value read from the file; false (and the default is kept) when missing or invalid. */
        boolean loadRaw(Object raw) {
            if (raw != null && validator.test(raw)) {
                value = convert(raw);
                return true;
            }
            value = defaultValue;
            return false;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, value -> (value instanceof Integer || value instanceof Long)
                    && ((Number) value).longValue() >= min && ((Number) value).longValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }
}
