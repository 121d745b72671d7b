// Stand-in implementation of Minecraft's RandomSource over java.util.Random.
package standin;

import java.util.Random;
import net.minecraft.util.RandomSource;

public final class JavaRandomSource implements RandomSource {
    private final Random random;

    /**
     * Has no seed control, unlike the game's random sources.
     */
    public JavaRandomSource() {
        this.random = new Random();
    }

    @Override
    public float m_188501_() {
        return random.nextFloat();
    }

    @Override
    public double m_188500_() {
        return random.nextDouble();
    }

    @Override
    public boolean m_188499_() {
        return random.nextBoolean();
    }
}
