/*
 * Holds the outcome of capturing capability data: either a success that carries a non-null tag, or
 * a failure that may name the handler that failed. Instances are built only through the two static
 * factories. Both the constructor and getCapturedData pass the tag through m_6426_ rather than
 * handing out the field itself.
 */
package com.lanlevio.worldlink.player.capability;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Represents the result of capturing data from the WorldLink capability transfer handlers.
 */
public final class WorldLinkCapabilityCaptureResult {

    /**
     * Decides which kind of result this is, so isSuccess and isFailure always return opposite
     * values.
     */
    private final boolean success;

    @Nullable
    private final CompoundTag capturedData;

    @Nullable
    private final ResourceLocation failedHandlerId;

    /**
     * Private, so only success and failure can build a result. A failure always holds null data.
     */
    private WorldLinkCapabilityCaptureResult(
            boolean success,
            @Nullable CompoundTag capturedData,
            @Nullable ResourceLocation failedHandlerId
    ) {
        this.success = success;
        this.capturedData = capturedData == null ? null : capturedData.m_6426_();
        this.failedHandlerId = failedHandlerId;
    }

    public static WorldLinkCapabilityCaptureResult success(CompoundTag capturedData) {
        // Rejecting null here means a successful result always holds a non-null data field.
        if (capturedData == null) {
            throw new IllegalArgumentException("WorldLink capability capture success cannot contain null data.");
        }

        return new WorldLinkCapabilityCaptureResult(true, capturedData, null);
    }

    public static WorldLinkCapabilityCaptureResult failure(@Nullable ResourceLocation failedHandlerId) {
        return new WorldLinkCapabilityCaptureResult(false, null, failedHandlerId);
    }

    public boolean isSuccess() {
        return this.success;
    }

    public boolean isFailure() {
        return !this.success;
    }

    @Nullable
    public CompoundTag getCapturedData() {
        return this.capturedData == null ? null : this.capturedData.m_6426_();
    }

    @Nullable
    public ResourceLocation getFailedHandlerId() {
        return this.failedHandlerId;
    }

    /**
     * A result made with failure(null) returns false here, which separates a failure not tied to
     * any handler from one that is. A success always returns false.
     */
    public boolean hasFailedHandlerId() {
        return this.failedHandlerId != null;
    }
}
