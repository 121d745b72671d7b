// Stand-in for Minecraft's RandomSource (net.minecraft.util): a source of random numbers.
package net.minecraft.util;

import standin.JavaRandomSource;

public interface RandomSource {
    /** A new random source (vanilla create()). */
    static RandomSource m_216327_() {
        return new JavaRandomSource();
    }

    /** nextFloat, in [0, 1). */
    float m_188501_();

    /** nextDouble, in [0, 1). */
    double m_188500_();

    /** nextBoolean. */
    boolean m_188499_();
}
