// Stand-in for Minecraft's SoundEvents (net.minecraft.sounds): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only three sounds here; Minecraft's SoundEvents declares hundreds.
 */
public final class SoundEvents {
    public static final SoundEvent f_12286_ = sound("block.portal.ambient");
    public static final SoundEvent f_12288_ = sound("block.portal.trigger");
    public static final SoundEvent f_11983_ = sound("block.glass.break");

    private SoundEvents() {
    }

    private static SoundEvent sound(String path) {
        return new SoundEvent(new ResourceLocation("minecraft", path));
    }
}
