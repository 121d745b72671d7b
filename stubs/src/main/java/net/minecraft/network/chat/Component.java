// Stand-in for Minecraft's Component (net.minecraft.network.chat): chat text.
package net.minecraft.network.chat;

public interface Component {
    /** Literal text. */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    /** Empty text. */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }

    /** The plain text, § colour codes kept. */
    String getString();
}
