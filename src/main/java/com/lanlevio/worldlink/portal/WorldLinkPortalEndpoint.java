/*
 * Holds one portal endpoint as an immutable value: its own save folder and id, a display name, a
 * destination save folder, a dimension id, and the frame's anchor, axis and interior size. The
 * constructor normalizes each input once, so the getters and checks never see null. Strings become
 * trimmed text, with null mapped to empty. A null axis defaults to X, and negative sizes clamp to
 * zero. Callers use hasValidIdentity, hasValidGeometry and hasLocalDestination to judge whether
 * the endpoint is usable, and belongsToSave and pointsToSave to match it against a save folder.
 */
package com.lanlevio.worldlink.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class WorldLinkPortalEndpoint {
    private final String saveFolder;
    private final String portalId;
    private final String portalName;
    private final String destinationSaveFolder;
    private final String dimensionId;
    private final BlockPos portalAnchor;
    private final Direction.Axis portalAxis;
    private final int portalWidth;
    private final int portalHeight;

    public WorldLinkPortalEndpoint(
        String saveFolder,
        String portalId,
        String portalName,
        String destinationSaveFolder,
        String dimensionId,
        BlockPos portalAnchor,
        Direction.Axis portalAxis,
        int portalWidth,
        int portalHeight
    ) {
        this.saveFolder = sanitize(saveFolder);
        this.portalId = sanitize(portalId);
        this.portalName = sanitize(portalName);
        this.destinationSaveFolder = sanitize(destinationSaveFolder);
        this.dimensionId = sanitize(dimensionId);
        // A null anchor is replaced by the BlockPos.f_121853_ constant instead of being stored, so
        // getPortalAnchor never returns null.
        this.portalAnchor = portalAnchor == null ? BlockPos.f_121853_ : portalAnchor.m_7949_();
        this.portalAxis = portalAxis == null ? Direction.Axis.X : portalAxis;
        // Clamping stores a width of -3 as 0, which hasValidGeometry then rejects; both sizes must
        // be at least 1 to pass.
        this.portalWidth = Math.max(0, portalWidth);
        this.portalHeight = Math.max(0, portalHeight);
    }

    public String getSaveFolder() {
        return saveFolder;
    }

    public String getPortalId() {
        return portalId;
    }

    public String getPortalName() {
        return portalName;
    }

    public String getDestinationSaveFolder() {
        return destinationSaveFolder;
    }

    public String getDimensionId() {
        return dimensionId;
    }

    public BlockPos getPortalAnchor() {
        return portalAnchor;
    }

    public Direction.Axis getPortalAxis() {
        return portalAxis;
    }

    public int getPortalWidth() {
        return portalWidth;
    }

    public int getPortalHeight() {
        return portalHeight;
    }

    public boolean hasValidIdentity() {
        // The fields are already trimmed, so a folder or id given as only spaces counts as missing
        // here.
        return !saveFolder.isBlank() && !portalId.isBlank();
    }

    public boolean hasValidGeometry() {
        return portalWidth > 0 && portalHeight > 0;
    }

    public boolean hasLocalDestination() {
        return !destinationSaveFolder.isBlank();
    }

    public boolean belongsToSave(String saveFolder) {
        // The argument goes through the same sanitize step, so " world1 " matches a stored
        // "world1", and a null argument matches an endpoint whose folder was null or blank.
        return this.saveFolder.equals(sanitize(saveFolder));
    }

    public boolean pointsToSave(String saveFolder) {
        return destinationSaveFolder.equals(sanitize(saveFolder));
    }

    private static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }

    @Override
    public String toString() {
        return "WorldLinkPortalEndpoint{"
            + "saveFolder='" + saveFolder + '\''
            + ", portalId='" + portalId + '\''
            + ", portalName='" + portalName + '\''
            + ", destinationSaveFolder='" + destinationSaveFolder + '\''
            + ", dimensionId='" + dimensionId + '\''
            + ", portalAnchor=" + portalAnchor
            + ", portalAxis=" + portalAxis
            + ", portalWidth=" + portalWidth
            + ", portalHeight=" + portalHeight
            + '}';
    }
}
