// Stand-in for Minecraft's StateDefinition (net.minecraft.world.level.block.state): every state of one block.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(Map<String, Property<?>> properties, List<S> states) {
        this.properties = properties;
        this.states = states;
    }

    /** any(): the first state, every property at its first value. */
    public S m_61090_() {
        return states.get(0);
    }

    /** The property of that name, or null. */
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** Makes one state from its owner, its values and the table of all states (filled once all are made). */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, S> table);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /** add: registers the properties (names must be unique). */
        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException("Duplicate property " + property.getName() + " in " + owner);
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        /** Builds one state for every combination of values. */
        public StateDefinition<O, S> create(Factory<O, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
            combinations.add(new LinkedHashMap<>());
            for (Property<?> property : properties.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> combination : combinations) {
                    for (Comparable<?> value : property.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                        extended.put(property, value);
                        next.add(extended);
                    }
                }
                combinations = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> table = new HashMap<>();
            List<S> states = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combination : combinations) {
                Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combination);
                S state = factory.create(owner, values, table);
                table.put(values, state);
                states.add(state);
            }
            return new StateDefinition<>(Collections.unmodifiableMap(new LinkedHashMap<>(properties)),
                    Collections.unmodifiableList(states));
        }
    }
}
