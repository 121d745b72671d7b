// Stand-in for Blaze3D's VertexConsumer (com.mojang.blaze3d.vertex).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface VertexConsumer {
    /** vertex(matrix, x, y, z): starts a vertex at the transformed position. */
    VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z);

    /** color(r, g, b, a), each 0..255. */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords. */
    VertexConsumer m_86008_(int overlay);

    /** uv2 (packed light). */
    VertexConsumer m_85969_(int packedLight);

    /** normal(matrix, x, y, z). */
    VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z);

    /** endVertex. */
    void m_5752_();
}
