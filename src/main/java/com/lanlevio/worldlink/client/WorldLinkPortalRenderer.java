/*
 * Draws a portal block entity as a tinted, animated translucent pane. It lays a flat backdrop and
 * then four scrolling, frame-animated texture layers as quads at slightly different depths around
 * the block's centre plane. The entry method reads the block's axis and section, or the entity's
 * stored geometry, to find this block's column and row inside the larger portal. Each layer then
 * samples the matching slice of one continuous texture, so neighbouring blocks join seamlessly.
 * Which side of the pane the camera is on picks the vertex winding and normal. Slices that run
 * past the texture edge are split into sub-quads, and every quad goes out as four vertices through
 * emitVertex.
 */
package com.lanlevio.worldlink.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanlevio.worldlink.block.WorldLinkPortalBlock;
import com.lanlevio.worldlink.block.WorldLinkPortalBlockEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class WorldLinkPortalRenderer implements BlockEntityRenderer<WorldLinkPortalBlockEntity> {
    /**
     * Holds FRAME_COUNT animation frames stacked vertically; renderContinuousLayer picks one band
     * of V per frame and maps U across the full width.
     */
    private static final ResourceLocation PORTAL_TEXTURE = ResourceLocation.fromNamespaceAndPath("worldlink", "textures/block/worldlink_portal.png");
    /**
     * The backdrop uses this texture with corner UVs only, so its visible colour comes from the
     * vertex tint.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.fromNamespaceAndPath("worldlink", "textures/block/worldlink_portal_white.png");

    /**
     * Each frame takes 1/16 of the texture's V range, for example frame 3 spans V 0.1875 to 0.25.
     */
    private static final int FRAME_COUNT = 16;

    /**
     * In each layer, BLOCKS_PER_TILE is how many blocks one texture repeat covers, SCROLL values
     * are texture units per tick, and DEPTH offsets the quad from the centre plane. FRAME_TIME is
     * ticks per frame and FRAME_OFFSET shifts the frame index so layers don't animate in step.
     */
    private static final float LAYER_1_ALPHA = 0.68F;
    private static final float LAYER_1_BLOCKS_PER_TILE = 2.0F;
    private static final float LAYER_1_SCROLL_U = 0.0026F;
    private static final float LAYER_1_SCROLL_V = -0.0016F;
    private static final float LAYER_1_DEPTH = 0.0F;
    private static final int LAYER_1_FRAME_TIME = 3;
    private static final int LAYER_1_FRAME_OFFSET = 0;

    private static final float LAYER_2_ALPHA = 0.42F;
    private static final float LAYER_2_BLOCKS_PER_TILE = 3.25F;
    private static final float LAYER_2_SCROLL_U = -0.0014F;
    private static final float LAYER_2_SCROLL_V = 0.0021F;
    private static final float LAYER_2_DEPTH = 0.0012F;
    private static final int LAYER_2_FRAME_TIME = 4;
    private static final int LAYER_2_FRAME_OFFSET = 5;

    private static final float LAYER_3_ALPHA = 0.30F;
    private static final float LAYER_3_BLOCKS_PER_TILE = 1.45F;
    private static final float LAYER_3_SCROLL_U = 0.0018F;
    private static final float LAYER_3_SCROLL_V = 0.0013F;
    private static final float LAYER_3_DEPTH = -0.0012F;
    private static final int LAYER_3_FRAME_TIME = 5;
    private static final int LAYER_3_FRAME_OFFSET = 10;

    /**
     * At -0.0030 the backdrop sits farther from the centre plane on the negative side than any
     * layer, whose depths range from -0.0012 to 0.0022.
     */
    private static final float BACKDROP_ALPHA = 0.38F;
    private static final float BACKDROP_DEPTH = -0.0030F;

    private static final float LAYER_4_ALPHA = 0.22F;
    /**
     * Values below 1 are raised to 1 in renderContinuousLayer, so this layer effectively spans one
     * block per tile.
     */
    private static final float LAYER_4_BLOCKS_PER_TILE = 0.92F;
    private static final float LAYER_4_SCROLL_U = -0.0022F;
    private static final float LAYER_4_SCROLL_V = -0.0011F;
    private static final float LAYER_4_DEPTH = 0.0022F;
    private static final int LAYER_4_FRAME_TIME = 4;
    private static final int LAYER_4_FRAME_OFFSET = 13;

    /**
     * insetFrameCoordinate treats 1/256 of a frame as one texel, and HALF_TEXEL keeps sampling
     * half a texel inside each frame's edges so the neighbouring stacked frame isn't picked up.
     */
    private static final float FRAME_PIXEL_SIZE = 1.0F / 256.0F;
    private static final float HALF_TEXEL = 0.5F * FRAME_PIXEL_SIZE;
    /**
     * Quads sit at 0.5 along the pane's thin axis, and the same value gives the block's world
     * centre for the camera-side test.
     */
    private static final float PORTAL_CENTER = 0.5F;

    /**
     * The context is not kept; every value used for drawing is read from the block entity or the
     * client on each call.
     */
    public WorldLinkPortalRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Draws one block's share of the portal. The backdrop is emitted first, then layers 1 to 4 in
     * order, all with the same colour, side and block coordinates.
     */
    @Override
    public void m_6922_(WorldLinkPortalBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Level level = blockEntity.m_58904_();
        // renderContinuousLayer needs the level's time, so nothing can be drawn without a level.
        if (level == null) {
            return;
        }

        BlockState state = blockEntity.m_58900_();
        // AXIS and SECTION below are WorldLinkPortalBlock properties, so any other block state is
        // skipped.
        if (!(state.m_60734_() instanceof WorldLinkPortalBlock)) {
            return;
        }

        Direction.Axis axis = state.m_61143_(WorldLinkPortalBlock.AXIS);
        WorldLinkPortalBlock.PortalSection section = state.m_61143_(WorldLinkPortalBlock.SECTION);
        SectionInfo info = getSectionInfo(section);

        // Stored geometry wins. Without it, the section's fixed position is used; for example,
        // TALL_MIDDLE_RIGHT gives column 1, row 1.
        int logicalLocalX = blockEntity.hasPortalGeometry() ? blockEntity.getLocalX() : info.column;
        int logicalLocalY = blockEntity.hasPortalGeometry() ? blockEntity.getLocalY() : info.row;

        float portalRed = 1.0F;
        float portalGreen = 1.0F;
        float portalBlue = 1.0F;
        // AUTOMATIC mode leaves all three channels at 1.0. Other modes tint every quad with the
        // fully saturated colour of the entity's hue.
        if (blockEntity.getDestinationMode() != WorldLinkPortalBlockEntity.DestinationMode.AUTOMATIC) {
            float[] rgb = hueToRgb(blockEntity.getPortalHue());
            portalRed = rgb[0];
            portalGreen = rgb[1];
            portalBlue = rgb[2];
        }

        Minecraft minecraft = Minecraft.m_91087_();
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        BlockPos blockPos = blockEntity.m_58899_();
        final boolean reverse;
        // An X-axis pane lies in the XY plane, so the camera's z is compared with the block's z +
        // 0.5; otherwise x is used. For example, a block at z = 10 and a camera at z = 10.5 gives
        // reverse = true, since equality counts as reverse.
        if (axis == Direction.Axis.X) {
            double portalWorldZ = blockPos.m_123343_() + PORTAL_CENTER;
            reverse = cameraPosition.f_82481_ >= portalWorldZ;
        } else {
            double portalWorldX = blockPos.m_123341_() + PORTAL_CENTER;
            reverse = cameraPosition.f_82479_ >= portalWorldX;
        }

        renderSolidBackdrop(poseStack, bufferSource, packedOverlay, axis, reverse, portalRed, portalGreen, portalBlue, BACKDROP_ALPHA, BACKDROP_DEPTH);

        renderContinuousLayer(level, partialTick, poseStack, bufferSource, packedOverlay, axis, reverse, logicalLocalX, logicalLocalY, LAYER_1_ALPHA, LAYER_1_BLOCKS_PER_TILE, LAYER_1_SCROLL_U, LAYER_1_SCROLL_V, LAYER_1_DEPTH, LAYER_1_FRAME_TIME, LAYER_1_FRAME_OFFSET, portalRed, portalGreen, portalBlue, false);
        renderContinuousLayer(level, partialTick, poseStack, bufferSource, packedOverlay, axis, reverse, logicalLocalX, logicalLocalY, LAYER_2_ALPHA, LAYER_2_BLOCKS_PER_TILE, LAYER_2_SCROLL_U, LAYER_2_SCROLL_V, LAYER_2_DEPTH, LAYER_2_FRAME_TIME, LAYER_2_FRAME_OFFSET, portalRed, portalGreen, portalBlue, false);
        // Layers 3 and 4 pass true for reverseAnimation, so their frames count down while layers 1
        // and 2 count up.
        renderContinuousLayer(level, partialTick, poseStack, bufferSource, packedOverlay, axis, reverse, logicalLocalX, logicalLocalY, LAYER_3_ALPHA, LAYER_3_BLOCKS_PER_TILE, LAYER_3_SCROLL_U, LAYER_3_SCROLL_V, LAYER_3_DEPTH, LAYER_3_FRAME_TIME, LAYER_3_FRAME_OFFSET, portalRed, portalGreen, portalBlue, true);
        renderContinuousLayer(level, partialTick, poseStack, bufferSource, packedOverlay, axis, reverse, logicalLocalX, logicalLocalY, LAYER_4_ALPHA, LAYER_4_BLOCKS_PER_TILE, LAYER_4_SCROLL_U, LAYER_4_SCROLL_V, LAYER_4_DEPTH, LAYER_4_FRAME_TIME, LAYER_4_FRAME_OFFSET, portalRed, portalGreen, portalBlue, true);
    }

    /**
     * Fills the whole 0 to 1 face of the block with one colour at the given depth, reusing the
     * same side test as the layers.
     */
    private static void renderSolidBackdrop(PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay, Direction.Axis axis, boolean reverseView, float red, float green, float blue, float alpha, float depthOffset) {
        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_234338_(WHITE_TEXTURE));

        // Channels are converted to 0 to 255 once, so all four vertices share identical values.
        int r = colorChannel(red);
        int g = colorChannel(green);
        int b = colorChannel(blue);
        int a = colorChannel(alpha);

        poseStack.m_85836_();
        float depth = PORTAL_CENTER + depthOffset;
        if (axis == Direction.Axis.X) {
            drawSolidQuadXY(consumer, poseStack, packedOverlay, depth, 0.0F, 0.0F, 1.0F, 1.0F, r, g, b, a, reverseView);
        } else {
            drawSolidQuadZY(consumer, poseStack, packedOverlay, depth, 0.0F, 0.0F, 1.0F, 1.0F, r, g, b, a, reverseView);
        }
        poseStack.m_85849_();
    }

    /**
     * Draws one textured layer. It picks the animation frame from time, finds this block's slice
     * of the scrolling texture, splits that slice where it wraps past 1.0 in U or V, and emits one
     * sub-quad per U and V segment pair.
     */
    private static void renderContinuousLayer(Level level, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay, Direction.Axis axis, boolean reverseView, int localXBlock, int localYBlock, float alpha, float blocksPerTile, float scrollU, float scrollV, float depthOffset, int frameTime, int frameOffset, float portalRed, float portalGreen, float portalBlue, boolean reverseAnimation) {
        // A minimum of 1 keeps the source span at or below one full texture width, which
        // buildWrappedSegments relies on.
        float safeBlocksPerTile = Math.max(1.0F, blocksPerTile);
        // Adding partialTick to the level's tick counter from m_46467_ makes scrolling and frame
        // changes move smoothly between ticks.
        double renderTime = level.m_46467_() + partialTick;
        // Math.max guards against a zero frameTime. For example, renderTime 100.5 with frameTime 4
        // gives floor(25.125) = 25, and 25 % 16 = 9. Layer 2's offset of 5 then gives 14, and a
        // reversed layer would show frame 1.
        int frame = (int) (Math.floor(renderTime / Math.max(1, frameTime)) % FRAME_COUNT);
        // floorMod brings a negative remainder, which % can produce, back into 0 to 15.
        frame = Math.floorMod(frame + frameOffset, FRAME_COUNT);
        if (reverseAnimation) {
            frame = (FRAME_COUNT - 1) - frame;
        }
        float frameHeight = 1.0F / (float) FRAME_COUNT;
        float frameStartV = frame * frameHeight;

        // Phases grow without bound over time; wrapUnit folds them back into 0 to 1 inside
        // buildWrappedSegments.
        float phaseU = (float) (renderTime * scrollU);
        float phaseV = (float) (renderTime * scrollV);

        // Each block covers sourceSpan of the texture, starting at its index times that span, so
        // adjacent blocks continue the same image. For example, layer 2 gives a span of about
        // 0.3077, and column 2 starts at about 0.615 plus the phase.
        float sourceSpan = 1.0F / safeBlocksPerTile;
        float sourceUStart = localXBlock * sourceSpan + phaseU;
        float sourceVStart = localYBlock * sourceSpan + phaseV;

        // U and V are split independently, so a layer produces one, two or four sub-quads.
        float[][] uSegments = buildWrappedSegments(sourceUStart, sourceSpan);
        float[][] vSegments = buildWrappedSegments(sourceVStart, sourceSpan);

        VertexConsumer consumer = bufferSource.m_6299_(RenderType.m_234338_(PORTAL_TEXTURE));
        int red = colorChannel(portalRed);
        int green = colorChannel(portalGreen);
        int blue = colorChannel(portalBlue);
        int alphaChannel = colorChannel(alpha);

        poseStack.m_85836_();

        float depth = PORTAL_CENTER + depthOffset;

        // In each segment, entries 0 and 1 are the geometry range within the block and entries 2
        // and 3 are the source range within one texture repeat.
        for (float[] uSegment : uSegments) {
            for (float[] vSegment : vSegments) {
                float localTextureU0 = insetFrameCoordinate(uSegment[2]);
                float localTextureU1 = insetFrameCoordinate(uSegment[3]);
                float localTextureVBottom = insetFrameCoordinate(vSegment[2]);
                float localTextureVTop = insetFrameCoordinate(vSegment[3]);

                // The sub-quad's bottom edge samples the segment's source start (atlasV1) and its
                // top edge samples the source end (atlasV0), both scaled into the current frame's
                // band of V.
                float atlasV0 = frameStartV + localTextureVTop * frameHeight;
                float atlasV1 = frameStartV + localTextureVBottom * frameHeight;

                drawPortalSubQuad(consumer, poseStack, packedOverlay, red, green, blue, alphaChannel, axis, depth, uSegment[0], vSegment[0], uSegment[1], vSegment[1], localTextureU0, localTextureU1, atlasV0, atlasV1, reverseView);
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Returns rows of {geometry start, geometry end, source start, source end}. For example, start
     * 0.8 with span 0.5 has only 0.2 left before the edge. That gives {0, 0.4, 0.8, 1} and {0.4,
     * 1, 0, 0.3}.
     */
    private static float[][] buildWrappedSegments(float sourceStart, float sourceSpan) {
        // Span is held between 0.000001 and 1, which keeps the division below finite and means at
        // most one wrap can occur.
        float span = Math.max(0.000001F, Math.min(1.0F, sourceSpan));
        float wrappedStart = wrapUnit(sourceStart);
        float remaining = 1.0F - wrappedStart;

        // The small tolerance keeps a slice that ends at 1.0 within rounding as one segment
        // instead of adding a sliver.
        if (span <= remaining + 0.000001F) {
            return new float[][] {
                    {0.0F, 1.0F, wrappedStart, Math.min(1.0F, wrappedStart + span)}
            };
        }

        float firstSourceLength = remaining;
        float firstGeometryLength = firstSourceLength / span;
        float secondSourceLength = span - firstSourceLength;

        return new float[][] {
                {0.0F, firstGeometryLength, wrappedStart, 1.0F},
                {firstGeometryLength, 1.0F, 0.0F, secondSourceLength}
        };
    }

    /**
     * Maps 0 to 1 onto 0.5/256 to 1 − 0.5/256: 0 becomes about 0.00195 and 1 becomes about
     * 0.99805. Out-of-range input is clamped first.
     */
    private static float insetFrameCoordinate(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return HALF_TEXEL + clamped * (1.0F - FRAME_PIXEL_SIZE);
    }

    /**
     * Returns the fractional part, so -0.25 becomes 0.75 and 2.4 becomes about 0.4. Results within
     * 0.000001 of zero are snapped to exactly 0.
     */
    private static float wrapUnit(float value) {
        float wrapped = value - (float) Math.floor(value);
        if (Math.abs(wrapped) < 0.000001F) {
            return 0.0F;
        }
        return wrapped;
    }

    /**
     * For the X axis the quad lies in the XY plane at z = depth. Any other axis uses the ZY plane
     * at x = depth, with minX and maxX acting as the Z range.
     */
    private static void drawPortalSubQuad(VertexConsumer consumer, PoseStack poseStack, int packedOverlay, int red, int green, int blue, int alpha, Direction.Axis axis, float depth, float minX, float minY, float maxX, float maxY, float u0, float u1, float v0, float v1, boolean reverse) {
        if (axis == Direction.Axis.X) {
            drawQuadXY(consumer, poseStack, packedOverlay, red, green, blue, alpha, depth, minX, minY, maxX, maxY, u0, u1, v0, v1, reverse);
        } else {
            drawQuadZY(consumer, poseStack, packedOverlay, red, green, blue, alpha, depth, minX, minY, maxX, maxY, u0, u1, v0, v1, reverse);
        }
    }

    /**
     * The reverse branch swaps the two X columns in the vertex order, which flips the winding, and
     * negates the normal to -Z.
     */
    private static void drawSolidQuadXY(VertexConsumer consumer, PoseStack poseStack, int packedOverlay, float z, float minX, float minY, float maxX, float maxY, int red, int green, int blue, int alpha, boolean reverse) {
        PoseStack.Pose pose = poseStack.m_85850_();

        if (!reverse) {
            emitVertex(consumer, pose, minX, minY, z, red, green, blue, alpha, 0.0F, 1.0F, packedOverlay, 0.0F, 0.0F, 1.0F);
            emitVertex(consumer, pose, maxX, minY, z, red, green, blue, alpha, 1.0F, 1.0F, packedOverlay, 0.0F, 0.0F, 1.0F);
            emitVertex(consumer, pose, maxX, maxY, z, red, green, blue, alpha, 1.0F, 0.0F, packedOverlay, 0.0F, 0.0F, 1.0F);
            emitVertex(consumer, pose, minX, maxY, z, red, green, blue, alpha, 0.0F, 0.0F, packedOverlay, 0.0F, 0.0F, 1.0F);
        } else {
            emitVertex(consumer, pose, maxX, minY, z, red, green, blue, alpha, 0.0F, 1.0F, packedOverlay, 0.0F, 0.0F, -1.0F);
            emitVertex(consumer, pose, minX, minY, z, red, green, blue, alpha, 1.0F, 1.0F, packedOverlay, 0.0F, 0.0F, -1.0F);
            emitVertex(consumer, pose, minX, maxY, z, red, green, blue, alpha, 1.0F, 0.0F, packedOverlay, 0.0F, 0.0F, -1.0F);
            emitVertex(consumer, pose, maxX, maxY, z, red, green, blue, alpha, 0.0F, 0.0F, packedOverlay, 0.0F, 0.0F, -1.0F);
        }
    }

    /**
     * Same layout as drawSolidQuadXY, but the plane is at constant x, the Z range runs
     * horizontally, and the normal is ±X.
     */
    private static void drawSolidQuadZY(VertexConsumer consumer, PoseStack poseStack, int packedOverlay, float x, float minZ, float minY, float maxZ, float maxY, int red, int green, int blue, int alpha, boolean reverse) {
        PoseStack.Pose pose = poseStack.m_85850_();

        if (!reverse) {
            emitVertex(consumer, pose, x, minY, minZ, red, green, blue, alpha, 0.0F, 1.0F, packedOverlay, 1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, minY, maxZ, red, green, blue, alpha, 1.0F, 1.0F, packedOverlay, 1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, maxZ, red, green, blue, alpha, 1.0F, 0.0F, packedOverlay, 1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, minZ, red, green, blue, alpha, 0.0F, 0.0F, packedOverlay, 1.0F, 0.0F, 0.0F);
        } else {
            emitVertex(consumer, pose, x, minY, maxZ, red, green, blue, alpha, 0.0F, 1.0F, packedOverlay, -1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, minY, minZ, red, green, blue, alpha, 1.0F, 1.0F, packedOverlay, -1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, minZ, red, green, blue, alpha, 1.0F, 0.0F, packedOverlay, -1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, maxZ, red, green, blue, alpha, 0.0F, 0.0F, packedOverlay, -1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * Each corner keeps the same UV in both branches, with v1 on the bottom edge and v0 on the
     * top. Only the vertex order and the normal's sign change with reverse.
     */
    private static void drawQuadXY(VertexConsumer consumer, PoseStack poseStack, int packedOverlay, int red, int green, int blue, int alpha, float z, float minX, float minY, float maxX, float maxY, float u0, float u1, float v0, float v1, boolean reverse) {
        PoseStack.Pose pose = poseStack.m_85850_();

        if (!reverse) {
            emitVertex(consumer, pose, minX, minY, z, red, green, blue, alpha, u0, v1, packedOverlay, 0.0F, 0.0F, 1.0F);
            emitVertex(consumer, pose, maxX, minY, z, red, green, blue, alpha, u1, v1, packedOverlay, 0.0F, 0.0F, 1.0F);
            emitVertex(consumer, pose, maxX, maxY, z, red, green, blue, alpha, u1, v0, packedOverlay, 0.0F, 0.0F, 1.0F);
            emitVertex(consumer, pose, minX, maxY, z, red, green, blue, alpha, u0, v0, packedOverlay, 0.0F, 0.0F, 1.0F);
        } else {
            emitVertex(consumer, pose, maxX, minY, z, red, green, blue, alpha, u1, v1, packedOverlay, 0.0F, 0.0F, -1.0F);
            emitVertex(consumer, pose, minX, minY, z, red, green, blue, alpha, u0, v1, packedOverlay, 0.0F, 0.0F, -1.0F);
            emitVertex(consumer, pose, minX, maxY, z, red, green, blue, alpha, u0, v0, packedOverlay, 0.0F, 0.0F, -1.0F);
            emitVertex(consumer, pose, maxX, maxY, z, red, green, blue, alpha, u1, v0, packedOverlay, 0.0F, 0.0F, -1.0F);
        }
    }

    /**
     * The ZY counterpart of drawQuadXY: U follows Z, and the normal is +X, or -X when reversed.
     */
    private static void drawQuadZY(VertexConsumer consumer, PoseStack poseStack, int packedOverlay, int red, int green, int blue, int alpha, float x, float minZ, float minY, float maxZ, float maxY, float u0, float u1, float v0, float v1, boolean reverse) {
        PoseStack.Pose pose = poseStack.m_85850_();

        if (!reverse) {
            emitVertex(consumer, pose, x, minY, minZ, red, green, blue, alpha, u0, v1, packedOverlay, 1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, minY, maxZ, red, green, blue, alpha, u1, v1, packedOverlay, 1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, maxZ, red, green, blue, alpha, u1, v0, packedOverlay, 1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, minZ, red, green, blue, alpha, u0, v0, packedOverlay, 1.0F, 0.0F, 0.0F);
        } else {
            emitVertex(consumer, pose, x, minY, maxZ, red, green, blue, alpha, u1, v1, packedOverlay, -1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, minY, minZ, red, green, blue, alpha, u0, v1, packedOverlay, -1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, minZ, red, green, blue, alpha, u0, v0, packedOverlay, -1.0F, 0.0F, 0.0F);
            emitVertex(consumer, pose, x, maxY, maxZ, red, green, blue, alpha, u1, v0, packedOverlay, -1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * The position is passed with the pose's m_252922_ matrix and the normal with its m_252943_
     * matrix. An overlay of 0 is replaced by OverlayTexture.f_118083_. Every vertex gets the same
     * fixed light value, whatever the block's surroundings.
     */
    private static void emitVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, int red, int green, int blue, int alpha, float u, float v, int packedOverlay, float normalX, float normalY, float normalZ) {
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(packedOverlay == 0 ? OverlayTexture.f_118083_ : packedOverlay)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), normalX, normalY, normalZ)
                .m_5752_();
    }

    /**
     * Rounds and clamps to a byte range; for example, 0.68 × 255 = 173.4 becomes 173, and values
     * above 1 give 255.
     */
    private static int colorChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0F)));
    }

    /**
     * Column and row count from the bottom-left block. The switch has no default, so every
     * PortalSection constant must have a case here or the code won't compile.
     */
    private static SectionInfo getSectionInfo(WorldLinkPortalBlock.PortalSection section) {
        return switch (section) {
            case SMALL_BOTTOM_LEFT -> new SectionInfo(0, 0);
            case SMALL_BOTTOM_RIGHT -> new SectionInfo(1, 0);
            case SMALL_TOP_LEFT -> new SectionInfo(0, 1);
            case SMALL_TOP_RIGHT -> new SectionInfo(1, 1);
            case TALL_BOTTOM_LEFT -> new SectionInfo(0, 0);
            case TALL_BOTTOM_RIGHT -> new SectionInfo(1, 0);
            case TALL_MIDDLE_LEFT -> new SectionInfo(0, 1);
            case TALL_MIDDLE_RIGHT -> new SectionInfo(1, 1);
            case TALL_TOP_LEFT -> new SectionInfo(0, 2);
            case TALL_TOP_RIGHT -> new SectionInfo(1, 2);
        };
    }

    /**
     * Converts a hue in degrees to a fully saturated, full-brightness colour using six 60°
     * sectors. For example, hue 90 gives sector 1.5 and (0.5, 1, 0), and hue 330 lands in the last
     * sector and gives (1, 0, 0.5).
     */
    private static float[] hueToRgb(float hue) {
        float normalizedHue = normalizeHue(hue);
        float sector = normalizedHue / 60.0F;
        int sectorIndex = (int) Math.floor(sector);
        float fraction = sector - sectorIndex;

        float q = 1.0F - fraction;
        float t = fraction;

        float red;
        float green;
        float blue;

        // Normalized hues are below 360, so the index is 0 to 5; % 6 keeps any rounding edge
        // inside the six cases.
        switch (sectorIndex % 6) {
            case 0 -> {
                red = 1.0F;
                green = t;
                blue = 0.0F;
            }
            case 1 -> {
                red = q;
                green = 1.0F;
                blue = 0.0F;
            }
            case 2 -> {
                red = 0.0F;
                green = 1.0F;
                blue = t;
            }
            case 3 -> {
                red = 0.0F;
                green = q;
                blue = 1.0F;
            }
            case 4 -> {
                red = t;
                green = 0.0F;
                blue = 1.0F;
            }
            default -> {
                red = 1.0F;
                green = 0.0F;
                blue = q;
            }
        }

        return new float[]{red, green, blue};
    }

    /**
     * NaN or infinity falls back to 120, which hueToRgb turns into pure green. Negative hues are
     * wrapped, so -30 becomes 330.
     */
    private static float normalizeHue(float hue) {
        if (Float.isNaN(hue) || Float.isInfinite(hue)) {
            return 120.0F;
        }

        float normalized = hue % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * An immutable column and row pair, read directly by the outer class as the fallback block
     * position within the portal.
     */
    private static final class SectionInfo {
        private final int column;
        private final int row;

        private SectionInfo(int column, int row) {
            this.column = column;
            this.row = row;
        }
    }
}
