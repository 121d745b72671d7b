/*
 * Drives a client-side camera wobble and field-of-view swing while a transition or countdown is
 * active. At the end of each client tick, a shared strength value eases toward a target and an
 * animation clock advances. The two viewport handlers then blend strength by partial tick and add
 * summed sine waves to roll, pitch, yaw and FOV. Everything is cleared whenever the client or
 * either checked field is null.
 */
package com.lanlevio.worldlink.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "worldlink", value = Dist.CLIENT)
public final class WorldLinkPortalDistortion {

    /**
     * Countdown ticks at which progress counts as zero; 100 or more remaining gives linear
     * progress 0.
     */
    private static final float FULL_COUNTDOWN_TICKS = 100.0F;

    /**
     * Fraction of the remaining gap closed per tick, so rising from 0 toward 1 gives 0.2, then
     * 0.36.
     */
    private static final float ATTACK_SPEED = 0.20F;
    private static final float RELEASE_SPEED = 0.12F;

    private static final float MAX_ROLL_DEGREES = 7.25F;
    private static final float MAX_PITCH_DEGREES = 2.05F;
    private static final float MAX_YAW_DEGREES = 1.55F;

    private static final double MAX_FOV_SWING = 12.0D;

    private static float distortionStrength;
    /**
     * Last tick's strength, kept so render-time handlers can interpolate between ticks.
     */
    private static float previousDistortionStrength;
    private static float animationTicks;

    private WorldLinkPortalDistortion() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }

        // Saved before the update so interpolation blends from the old tick value to the new one.
        previousDistortionStrength = distortionStrength;

        float targetStrength = calculateTargetStrength();
        // Rise faster than it fades
        float smoothing = targetStrength > distortionStrength ? ATTACK_SPEED : RELEASE_SPEED;

        distortionStrength += (targetStrength - distortionStrength) * smoothing;

        // Exponential easing never reaches zero exactly, so without this snap the clock would keep
        // running and the handlers would keep applying tiny offsets.
        if (targetStrength <= 0.0F && distortionStrength < 0.0025F) {
            distortionStrength = 0.0F;
            previousDistortionStrength = 0.0F;
        }

        // The clock is not reset on fade-out, so the waves resume mid-phase next time.
        if (distortionStrength > 0.0F || targetStrength > 0.0F) {
            animationTicks += 1.0F;
        }
    }

    private static float calculateTargetStrength() {
        if (WorldLinkLocalWorldManager.isTransitionInProgress()) {
            return 1.0F;
        }

        if (!WorldLinkClientTickHandler.isCountdownActive()) {
            return 0.0F;
        }

        int ticksRemaining = WorldLinkClientTickHandler.getCountdownTicks();
        // Worked example with 50 ticks left: progress 0.5, shaped 0.56, smoothstep 0.3136 × 1.88 ≈
        // 0.59; at 100 or more ticks it is about 0.04, and at 0 ticks it is 1.
        float linearProgress = 1.0F - clamp01(ticksRemaining / FULL_COUNTDOWN_TICKS);

        // Start slightly above zero, then ease in and out with a smoothstep curve
        float shaped = 0.12F + linearProgress * 0.88F;
        float smoothStep = shaped * shaped * (3.0F - (2.0F * shaped));

        return clamp01(smoothStep);
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float strength = getInterpolatedStrength((float) event.getPartialTick());
        // Near-zero strength leaves the camera angles untouched.
        if (strength <= 0.0001F) {
            return;
        }

        double time = animationTicks + event.getPartialTick();

        double slowWave = Math.sin(time * 0.105D);
        double mediumWave = Math.sin((time * 0.173D) + 1.37D);
        double fastWave = Math.sin((time * 0.311D) + 0.42D);

        // An exponent above 1 damps weak strength more, so 0.5 becomes about 0.44.
        float dramaticStrength = (float) Math.pow(strength, 1.18D);

        // The wave weights cap roll at 1.12 × 7.25 ≈ 8.1 degrees at full strength, added on top of
        // the existing angles.
        float roll = (float) ((slowWave * 0.78D) + (mediumWave * 0.34D)) * MAX_ROLL_DEGREES * dramaticStrength;
        float pitch = (float) ((mediumWave * 0.78D) + (fastWave * 0.38D)) * MAX_PITCH_DEGREES * dramaticStrength;
        float yaw = (float) ((slowWave * 0.44D) - (fastWave * 0.74D)) * MAX_YAW_DEGREES * dramaticStrength;

        event.setRoll(event.getRoll() + roll);
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
    }

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        float strength = getInterpolatedStrength((float) event.getPartialTick());
        if (strength <= 0.0001F) {
            return;
        }

        double time = animationTicks + event.getPartialTick();
        double breath = Math.sin((time * 0.122D) + 0.85D);
        double secondary = Math.sin((time * 0.247D) + 2.1D);
        double combinedWave = (breath * 0.80D) + (secondary * 0.36D);

        double dramaticStrength = Math.pow(strength, 1.28D);
        // The combined wave peaks at 1.16, so the FOV shifts by at most about 13.9 at full
        // strength.
        double fovOffset = combinedWave * MAX_FOV_SWING * dramaticStrength;
        event.setFOV(event.getFOV() + fovOffset);
    }

    private static float getInterpolatedStrength(float partialTick) {
        // Clamping prevents extrapolating beyond the latest tick value.
        float clampedPartialTick = clamp01(partialTick);
        return previousDistortionStrength
                + ((distortionStrength - previousDistortionStrength) * clampedPartialTick);
    }

    public static void reset() {
        distortionStrength = 0.0F;
        previousDistortionStrength = 0.0F;
        animationTicks = 0.0F;
    }

    /**
     * Returns the raw latest-tick value, not the interpolated one.
     */
    public static float getDistortionStrength() {
        return distortionStrength;
    }

    private static float clamp01(float value) {
        if (value < 0.0F) {
            return 0.0F;
        }
        if (value > 1.0F) {
            return 1.0F;
        }
        return value;
    }
}
