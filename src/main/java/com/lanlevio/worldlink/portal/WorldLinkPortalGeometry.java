/*
 * Finds and checks rectangular portal frames made of blocks accepted by isBlackstone around open
 * interior cells, scanning the level near a position. findPortalFrame and
 * findPortalFrameContainingInterior walk a search box on the X axis first, then Z. Each spot with
 * frame blocks below it and to its left goes to inspectBottomLeftInterior, which measures width
 * with findWidth, then height with findHeight, builds a PortalFrame and re-checks the whole
 * perimeter and interior. PortalFrame maps local interior coordinates to world positions through
 * offsetHorizontal. isValidFrame and isRequiredFramePosition let callers re-check a frame or test
 * whether a position is one of its frame blocks.
 */
package com.lanlevio.worldlink.portal;

import com.lanlevio.worldlink.WorldLinkMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Portal frame detection for WorldLink.
 *
 * A valid WorldLink frame is a Blackstone rectangle whose interior is between
 * 2x2 and 32x32 blocks and contains only open blocks.
 */
public final class WorldLinkPortalGeometry {
    public static final int MIN_INTERIOR_WIDTH = 2;
    public static final int MIN_INTERIOR_HEIGHT = 2;
    public static final int MAX_INTERIOR_WIDTH = 32;
    public static final int MAX_INTERIOR_HEIGHT = 32;

    /**
     * Reach in each direction from the search position: 32 + 2 = 34 blocks. Horizontally the scan
     * covers offsets -34..34 (69 positions) and vertically -34..2 (37 rows), so one axis tests up
     * to 69 x 37 = 2553 candidate spots.
     */
    private static final int SEARCH_RADIUS = MAX_INTERIOR_WIDTH + 2;

    /**
     * Only inspectBottomLeftInterior in this class constructs one, after the width and height
     * checks, so every instance has an interior between 2 and 32 on both sides.
     */
    public static final class PortalFrame {
        private final BlockPos frameBottomLeft;
        private final Direction.Axis axis;
        private final int interiorWidth;
        private final int interiorHeight;

        private PortalFrame(BlockPos frameBottomLeft, Direction.Axis axis, int interiorWidth, int interiorHeight) {
            this.frameBottomLeft = frameBottomLeft.m_7949_();
            this.axis = axis;
            this.interiorWidth = interiorWidth;
            this.interiorHeight = interiorHeight;
        }

        public BlockPos getFrameBottomLeft() {
            return frameBottomLeft;
        }

        public BlockPos getInteriorBottomLeft() {
            // Reverses how inspectBottomLeftInterior derives frameBottomLeft: one block back up
            // and one step forward along the axis. Example: frame corner (10,64,5) on X gives
            // interior bottom-left (11,65,5).
            return offsetHorizontal(frameBottomLeft.m_7494_(), axis, 1);
        }

        public Direction.Axis getAxis() {
            return axis;
        }

        public int getInteriorWidth() {
            return interiorWidth;
        }

        public int getInteriorHeight() {
            return interiorHeight;
        }

        /**
         * Outer sizes add one frame block on each side, so a 3x4 interior gives a 5x6 frame.
         */
        public int getOuterWidth() {
            return interiorWidth + 2;
        }

        public int getOuterHeight() {
            return interiorHeight + 2;
        }

        /**
         * Local coordinates count from the interior bottom-left, with localX along the axis and
         * localY upward. For a 3-wide, 4-tall interior, (2,3) is the top-right interior cell,
         * while (3,0) throws because it would land on the right frame column.
         */
        public BlockPos getInteriorPosition(int localX, int localY) {
            if (localX < 0 || localX >= interiorWidth || localY < 0 || localY >= interiorHeight) {
                throw new IllegalArgumentException("WorldLink portal coordinate out of range: " + localX + ", " + localY);
            }

            return offsetHorizontal(getInteriorBottomLeft().m_6630_(localY), axis, localX);
        }

        public boolean containsInteriorPosition(BlockPos pos) {
            if (pos == null) {
                return false;
            }

            // Brute-force test over every interior cell, at most 32 x 32 = 1024 comparisons.
            // getInteriorPosition cannot throw here because the loops stay inside its range.
            for (int x = 0; x < interiorWidth; x++) {
                for (int y = 0; y < interiorHeight; y++) {
                    if (getInteriorPosition(x, y).equals(pos)) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public String toString() {
            return "PortalFrame{"
                + "frameBottomLeft=" + frameBottomLeft
                + ", axis=" + axis
                + ", interiorWidth=" + interiorWidth
                + ", interiorHeight=" + interiorHeight
                + '}';
        }
    }

    private WorldLinkPortalGeometry() {
    }

    /**
     * Returns the first frame found near origin, trying X-axis frames before Z. An X frame
     * anywhere in the box is returned even if a Z frame sits closer. A null level or origin, or no
     * frame on either axis, gives null.
     */
    public static PortalFrame findPortalFrame(ServerLevel level, BlockPos origin) {
        if (level == null || origin == null) {
            return null;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] DYNAMIC FRAME SEARCH STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Search origin: {}", origin);

        WorldLinkMod.LOGGER.info("[WorldLink] Searching X-axis frames...");
        PortalFrame frame = searchAxis(level, origin, Direction.Axis.X);
        if (frame != null) {
            logSuccessfulFrame(frame);
            return frame;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] No X-axis frame found.");
        WorldLinkMod.LOGGER.info("[WorldLink] Searching Z-axis frames...");

        frame = searchAxis(level, origin, Direction.Axis.Z);
        if (frame != null) {
            logSuccessfulFrame(frame);
            return frame;
        }

        WorldLinkMod.LOGGER.warn("[WorldLink] DYNAMIC FRAME SEARCH FAILED");
        WorldLinkMod.LOGGER.warn("[WorldLink] No valid frame found on either axis.");
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        return null;
    }

    /**
     * Finds a valid WorldLink frame whose interior contains the given
     * position. Valid frames nearby that do not contain it are skipped.
     */
    public static PortalFrame findPortalFrameContainingInterior(ServerLevel level, BlockPos targetInteriorPos) {
        if (level == null || targetInteriorPos == null) {
            return null;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] TARGETED DYNAMIC FRAME SEARCH STARTED");
        WorldLinkMod.LOGGER.info("[WorldLink] Required interior position: {}", targetInteriorPos);

        // The Z search runs only if no X-axis frame contains the target, so when frames on both
        // axes would contain it, the X frame is returned.
        PortalFrame frame = searchAxisContainingInterior(level, targetInteriorPos, Direction.Axis.X);
        if (frame == null) {
            frame = searchAxisContainingInterior(level, targetInteriorPos, Direction.Axis.Z);
        }

        if (frame != null) {
            WorldLinkMod.LOGGER.info("[WorldLink] TARGETED FRAME FOUND: {}", frame);
            WorldLinkMod.LOGGER.info("[WorldLink] Target {} is inside selected membrane.", targetInteriorPos);
        } else {
            WorldLinkMod.LOGGER.info("[WorldLink] No valid portal frame contains intended interior position {}.", targetInteriorPos);
        }

        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        return frame;
    }

    private static PortalFrame searchAxisContainingInterior(ServerLevel level, BlockPos targetInteriorPos, Direction.Axis axis) {
        // Rows run from 34 below the target to 2 above it, each scanned from the negative to the
        // positive side along the axis. The first containing frame in that order wins. A
        // containing frame's interior bottom-left is never above the target, so candidates from
        // the two upward rows are always skipped at the containment check.
        for (int yOffset = -SEARCH_RADIUS; yOffset <= 2; yOffset++) {
            for (int horizontalOffset = -SEARCH_RADIUS; horizontalOffset <= SEARCH_RADIUS; horizontalOffset++) {
                BlockPos candidate = offsetHorizontal(targetInteriorPos.m_7918_(0, yOffset, 0), axis, horizontalOffset);

                // Inspect every possible Blackstone anchor in the search volume,
                // then skip any frame that does not contain the intended
                // endpoint.
                if (!isBlackstone(level, candidate.m_7495_())) {
                    continue;
                }

                // Like the check below it, this left-side test is repeated inside
                // inspectBottomLeftInterior. Here it only spares the full inspection and its
                // logging for spots that cannot be an interior bottom-left corner.
                BlockPos left = offsetHorizontal(candidate, axis, -1);
                if (!isBlackstone(level, left)) {
                    continue;
                }

                PortalFrame frame = inspectBottomLeftInterior(level, candidate, axis);
                if (frame == null) {
                    continue;
                }

                // A valid frame that misses the target does not end the scan. The loop moves on,
                // so an adjacent portal is not returned in place of the intended one.
                if (frame.containsInteriorPosition(targetInteriorPos)) {
                    return frame;
                }

                WorldLinkMod.LOGGER.info(
                    "[WorldLink] Ignoring neighboring valid frame {} because it does not contain intended interior position {}.",
                    frame,
                    targetInteriorPos
                );
            }
        }

        return null;
    }

    /**
     * The same scan as searchAxisContainingInterior, but it returns the first valid frame anywhere
     * in the box, whether or not that frame includes origin. promisingCandidates counts spots that
     * pass both pre-filter checks and is reported only when the axis yields nothing.
     */
    private static PortalFrame searchAxis(ServerLevel level, BlockPos origin, Direction.Axis axis) {
        int promisingCandidates = 0;

        for (int yOffset = -SEARCH_RADIUS; yOffset <= 2; yOffset++) {
            for (int horizontalOffset = -SEARCH_RADIUS; horizontalOffset <= SEARCH_RADIUS; horizontalOffset++) {
                BlockPos candidate = offsetHorizontal(origin.m_7918_(0, yOffset, 0), axis, horizontalOffset);

                if (!isBlackstone(level, candidate.m_7495_())) {
                    continue;
                }

                BlockPos left = offsetHorizontal(candidate, axis, -1);
                if (!isBlackstone(level, left)) {
                    continue;
                }

                promisingCandidates++;

                WorldLinkMod.LOGGER.info("[WorldLink] ----------------------------------------");
                WorldLinkMod.LOGGER.info("[WorldLink] PROMISING FRAME CANDIDATE");
                WorldLinkMod.LOGGER.info("[WorldLink] Axis: {}", axis);
                WorldLinkMod.LOGGER.info("[WorldLink] Candidate interior bottom-left: {}", candidate);
                WorldLinkMod.LOGGER.info("[WorldLink] Block at candidate: {}", getBlockName(level, candidate));
                WorldLinkMod.LOGGER.info("[WorldLink] Bottom frame block: {} = {}", candidate.m_7495_(), getBlockName(level, candidate.m_7495_()));
                WorldLinkMod.LOGGER.info("[WorldLink] Left frame block: {} = {}", left, getBlockName(level, left));

                PortalFrame frame = inspectBottomLeftInterior(level, candidate, axis);
                if (frame != null) {
                    return frame;
                }
            }
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Axis {} search finished. Promising candidates examined: {}", axis, promisingCandidates);
        return null;
    }

    /**
     * Checks a candidate in this order: the cell is open, frame blocks sit below it and to its
     * left, the width is measured, then the height across that width, then the whole frame is
     * re-validated. Width must come first because findHeight checks each row's right side at
     * offset width. Any failure logs a reason and returns null.
     */
    private static PortalFrame inspectBottomLeftInterior(ServerLevel level, BlockPos interiorBottomLeft, Direction.Axis axis) {
        if (!isOpenInterior(level, interiorBottomLeft)) {
            reject("Candidate interior is obstructed", interiorBottomLeft, level);
            return null;
        }

        BlockPos bottom = interiorBottomLeft.m_7495_();
        if (!isBlackstone(level, bottom)) {
            reject("Required bottom frame is missing", bottom, level);
            return null;
        }

        BlockPos left = offsetHorizontal(interiorBottomLeft, axis, -1);
        if (!isBlackstone(level, left)) {
            reject("Required left frame is missing", left, level);
            return null;
        }

        int width = findWidth(level, interiorBottomLeft, axis);
        WorldLinkMod.LOGGER.info("[WorldLink] Width detection result: {}", width);

        if (width < MIN_INTERIOR_WIDTH) {
            WorldLinkMod.LOGGER.warn("[WorldLink] REJECTED: detected width {} is smaller than minimum {}.", width, MIN_INTERIOR_WIDTH);
            return null;
        }

        if (width > MAX_INTERIOR_WIDTH) {
            WorldLinkMod.LOGGER.warn("[WorldLink] REJECTED: detected width {} exceeds maximum {}.", width, MAX_INTERIOR_WIDTH);
            return null;
        }

        int height = findHeight(level, interiorBottomLeft, axis, width);
        WorldLinkMod.LOGGER.info("[WorldLink] Height detection result: {}", height);

        if (height < MIN_INTERIOR_HEIGHT) {
            WorldLinkMod.LOGGER.warn("[WorldLink] REJECTED: detected height {} is smaller than minimum {}.", height, MIN_INTERIOR_HEIGHT);
            return null;
        }

        if (height > MAX_INTERIOR_HEIGHT) {
            WorldLinkMod.LOGGER.warn("[WorldLink] REJECTED: detected height {} exceeds maximum {}.", height, MAX_INTERIOR_HEIGHT);
            return null;
        }

        // Converts to the frame corner, one block below the interior and one step back along the
        // axis; PortalFrame.getInteriorBottomLeft undoes this.
        BlockPos frameBottomLeft = offsetHorizontal(interiorBottomLeft.m_7495_(), axis, -1);
        PortalFrame frame = new PortalFrame(frameBottomLeft, axis, width, height);
        WorldLinkMod.LOGGER.info("[WorldLink] Candidate geometry: {}", frame);

        // This final pass covers the bottom and top rows across the interior width, both side
        // columns over the interior height, and every interior cell. The four corner blocks are
        // not among the positions checked.
        if (!validateFrameWithDiagnostics(level, frame)) {
            WorldLinkMod.LOGGER.warn("[WorldLink] REJECTED: final perimeter/interior validation failed.");
            return null;
        }

        WorldLinkMod.LOGGER.info("[WorldLink] Candidate passed complete validation.");
        return frame;
    }

    /**
     * Walks along the axis from the interior bottom-left and returns the offset of the first frame
     * block, which equals the interior width. Example: open cells at offsets 0, 1 and 2 with a
     * frame block at 3 return 3. Any other block first, or no frame block within offsets 0..32,
     * returns -1, which the caller's minimum check rejects.
     */
    private static int findWidth(ServerLevel level, BlockPos interiorBottomLeft, Direction.Axis axis) {
        for (int x = 0; x <= MAX_INTERIOR_WIDTH; x++) {
            BlockPos pos = offsetHorizontal(interiorBottomLeft, axis, x);

            if (isBlackstone(level, pos)) {
                WorldLinkMod.LOGGER.info("[WorldLink] Right frame found at local X {} -> {}", x, pos);
                return x;
            }

            if (!isOpenInterior(level, pos)) {
                WorldLinkMod.LOGGER.warn("[WorldLink] WIDTH FAILED at local X {}.", x);
                WorldLinkMod.LOGGER.warn("[WorldLink] Position: {}", pos);
                WorldLinkMod.LOGGER.warn("[WorldLink] Unexpected block: {}", getBlockName(level, pos));
                return -1;
            }
        }

        WorldLinkMod.LOGGER.warn("[WorldLink] WIDTH FAILED: no right Blackstone frame found within {} blocks.", MAX_INTERIOR_WIDTH);
        return -1;
    }

    /**
     * Climbs row by row from the interior bottom. From row 2 upward, a row made entirely of frame
     * blocks across the width ends the climb, and its index is the height. Each earlier row must
     * be open across the width, with frame blocks at offsets -1 and width. Example: width 3, rows
     * 0..2 open and row 3 all frame blocks returns 3. Rows 0 and 1 are never taken as the top,
     * which enforces the minimum height; no top by row 32 returns -1.
     */
    private static int findHeight(ServerLevel level, BlockPos interiorBottomLeft, Direction.Axis axis, int width) {
        for (int y = 0; y <= MAX_INTERIOR_HEIGHT; y++) {
            BlockPos rowStart = interiorBottomLeft.m_6630_(y);

            // A full Blackstone row ends the interior, so check for it before
            // the row is treated as interior.
            if (y >= MIN_INTERIOR_HEIGHT && isTopFrameRow(level, rowStart, axis, width)) {
                WorldLinkMod.LOGGER.info("[WorldLink] Top frame detected at local Y {}.", y);
                return y;
            }

            for (int x = 0; x < width; x++) {
                BlockPos interior = offsetHorizontal(rowStart, axis, x);

                if (!isOpenInterior(level, interior)) {
                    WorldLinkMod.LOGGER.warn("[WorldLink] HEIGHT FAILED: interior obstruction.");
                    WorldLinkMod.LOGGER.warn("[WorldLink] Local coordinate: {}, {}", x, y);
                    WorldLinkMod.LOGGER.warn("[WorldLink] Position: {}", interior);
                    WorldLinkMod.LOGGER.warn("[WorldLink] Block: {}", getBlockName(level, interior));
                    return -1;
                }
            }

            BlockPos left = offsetHorizontal(rowStart, axis, -1);
            if (!isBlackstone(level, left)) {
                WorldLinkMod.LOGGER.warn("[WorldLink] HEIGHT FAILED: left side frame missing.");
                WorldLinkMod.LOGGER.warn("[WorldLink] Local Y: {}", y);
                WorldLinkMod.LOGGER.warn("[WorldLink] Position: {}", left);
                WorldLinkMod.LOGGER.warn("[WorldLink] Block: {}", getBlockName(level, left));
                return -1;
            }

            BlockPos right = offsetHorizontal(rowStart, axis, width);
            if (!isBlackstone(level, right)) {
                WorldLinkMod.LOGGER.warn("[WorldLink] HEIGHT FAILED: right side frame missing.");
                WorldLinkMod.LOGGER.warn("[WorldLink] Local Y: {}", y);
                WorldLinkMod.LOGGER.warn("[WorldLink] Position: {}", right);
                WorldLinkMod.LOGGER.warn("[WorldLink] Block: {}", getBlockName(level, right));
                return -1;
            }
        }

        WorldLinkMod.LOGGER.warn("[WorldLink] HEIGHT FAILED: no top frame found within {} blocks.", MAX_INTERIOR_HEIGHT);
        return -1;
    }

    /**
     * Logging twin of validateFrameWithoutLogging. Both test the same positions in the same order,
     * so any change to the frame rules has to be made in both.
     */
    private static boolean validateFrameWithDiagnostics(ServerLevel level, PortalFrame frame) {
        BlockPos interiorBottomLeft = frame.getInteriorBottomLeft();
        Direction.Axis axis = frame.getAxis();
        int width = frame.getInteriorWidth();
        int height = frame.getInteriorHeight();

        for (int x = 0; x < width; x++) {
            BlockPos bottom = offsetHorizontal(interiorBottomLeft.m_7495_(), axis, x);
            if (!isBlackstone(level, bottom)) {
                reject("Bottom frame validation failed", bottom, level);
                return false;
            }

            BlockPos top = offsetHorizontal(interiorBottomLeft.m_6630_(height), axis, x);
            if (!isBlackstone(level, top)) {
                reject("Top frame validation failed", top, level);
                return false;
            }
        }

        for (int y = 0; y < height; y++) {
            BlockPos row = interiorBottomLeft.m_6630_(y);

            BlockPos left = offsetHorizontal(row, axis, -1);
            if (!isBlackstone(level, left)) {
                reject("Left frame validation failed", left, level);
                return false;
            }

            BlockPos right = offsetHorizontal(row, axis, width);
            if (!isBlackstone(level, right)) {
                reject("Right frame validation failed", right, level);
                return false;
            }

            for (int x = 0; x < width; x++) {
                BlockPos interior = offsetHorizontal(row, axis, x);
                if (!isOpenInterior(level, interior)) {
                    reject("Interior validation failed", interior, level);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Re-checks a frame's perimeter and interior against the blocks currently in the level without
     * writing to the log; a null level or frame counts as invalid.
     */
    public static boolean isValidFrame(ServerLevel level, PortalFrame frame) {
        if (level == null || frame == null) {
            return false;
        }

        return validateFrameWithoutLogging(level, frame);
    }

    private static boolean validateFrameWithoutLogging(ServerLevel level, PortalFrame frame) {
        BlockPos interiorBottomLeft = frame.getInteriorBottomLeft();
        Direction.Axis axis = frame.getAxis();
        int width = frame.getInteriorWidth();
        int height = frame.getInteriorHeight();

        for (int x = 0; x < width; x++) {
            if (!isBlackstone(level, offsetHorizontal(interiorBottomLeft.m_7495_(), axis, x))) {
                return false;
            }

            if (!isBlackstone(level, offsetHorizontal(interiorBottomLeft.m_6630_(height), axis, x))) {
                return false;
            }
        }

        for (int y = 0; y < height; y++) {
            BlockPos row = interiorBottomLeft.m_6630_(y);

            if (!isBlackstone(level, offsetHorizontal(row, axis, -1))) {
                return false;
            }

            if (!isBlackstone(level, offsetHorizontal(row, axis, width))) {
                return false;
            }

            for (int x = 0; x < width; x++) {
                if (!isOpenInterior(level, offsetHorizontal(row, axis, x))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Pure geometry with no level access. Returns true when pos is one of the perimeter blocks the
     * validators test: the bottom and top rows across the interior width and the side columns over
     * the interior height. Corner blocks return false. Example: a 2x2 interior has 8 such
     * positions.
     */
    public static boolean isRequiredFramePosition(PortalFrame frame, BlockPos pos) {
        if (frame == null || pos == null) {
            return false;
        }

        BlockPos interiorBottomLeft = frame.getInteriorBottomLeft();
        Direction.Axis axis = frame.getAxis();
        int width = frame.getInteriorWidth();
        int height = frame.getInteriorHeight();

        for (int x = 0; x < width; x++) {
            if (offsetHorizontal(interiorBottomLeft.m_7495_(), axis, x).equals(pos)) {
                return true;
            }

            if (offsetHorizontal(interiorBottomLeft.m_6630_(height), axis, x).equals(pos)) {
                return true;
            }
        }

        for (int y = 0; y < height; y++) {
            BlockPos row = interiorBottomLeft.m_6630_(y);
            if (offsetHorizontal(row, axis, -1).equals(pos)) {
                return true;
            }
            if (offsetHorizontal(row, axis, width).equals(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when all width cells from rowStart along the axis are frame blocks. The side columns at
     * -1 and width are not examined here.
     */
    private static boolean isTopFrameRow(ServerLevel level, BlockPos rowStart, Direction.Axis axis, int width) {
        for (int x = 0; x < width; x++) {
            if (!isBlackstone(level, offsetHorizontal(rowStart, axis, x))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A cell counts as open if any of three tests on its state passes. The same test governs the
     * candidate cell, width, height and final validation, so changing it changes every stage at
     * once.
     */
    private static boolean isOpenInterior(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_()
            || state.m_60713_(Blocks.f_50083_)
            || state.m_60713_(Blocks.f_50084_);
    }

    private static boolean isBlackstone(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60713_(Blocks.f_50730_);
    }

    /**
     * Turns the block's registry key into text; used only in log messages.
     */
    private static String getBlockName(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_().m_204297_().m_205785_().m_135782_().toString();
    }

    private static void reject(String reason, BlockPos pos, ServerLevel level) {
        WorldLinkMod.LOGGER.warn("[WorldLink] REJECTED: {}", reason);
        WorldLinkMod.LOGGER.warn("[WorldLink] Position: {}", pos);
        WorldLinkMod.LOGGER.warn("[WorldLink] Block found: {}", getBlockName(level, pos));
    }

    private static void logSuccessfulFrame(PortalFrame frame) {
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
        WorldLinkMod.LOGGER.info("[WorldLink] VALID DYNAMIC WORLDLINK FRAME FOUND");
        WorldLinkMod.LOGGER.info("[WorldLink] Axis: {}", frame.getAxis());
        WorldLinkMod.LOGGER.info("[WorldLink] Interior anchor: {}", frame.getInteriorBottomLeft());
        WorldLinkMod.LOGGER.info("[WorldLink] Interior size: {} x {}", frame.getInteriorWidth(), frame.getInteriorHeight());
        WorldLinkMod.LOGGER.info("[WorldLink] Outer size: {} x {}", frame.getOuterWidth(), frame.getOuterHeight());
        WorldLinkMod.LOGGER.info("[WorldLink] ========================================");
    }

    /**
     * Shifts along X for the X axis and along Z for any other axis value, including Y; a negative
     * amount moves toward the frame's left side. Vertical steps are made separately by the
     * callers.
     */
    public static BlockPos offsetHorizontal(BlockPos origin, Direction.Axis axis, int amount) {
        if (axis == Direction.Axis.X) {
            return origin.m_7918_(amount, 0, 0);
        }
        return origin.m_7918_(0, 0, amount);
    }
}
