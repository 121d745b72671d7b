// Stand-in for Minecraft's MutableComponent (net.minecraft.network.chat): literal chat text.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Literal text only, without the style or siblings vanilla keeps.
 */
public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
