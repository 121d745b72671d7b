// Stand-in for the game's render buffers: records what block entity renderers draw, for the console's frame view.
package standin.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class RecordingBufferSource implements MultiBufferSource {
    private final Map<RenderType, Buffer> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        return buffers.computeIfAbsent(renderType, type -> new Buffer());
    }

    /** Complete quads (4 vertices each) over every render type. */
    public int quadCount() {
        int quads = 0;
        for (Buffer buffer : buffers.values()) {
            quads += buffer.vertices.size() / 4;
        }
        return quads;
    }

    /** One line per render type, in first-use order: texture, whether it exists, vertices, quads, first colour. */
    public List<String> summary() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<RenderType, Buffer> entry : buffers.entrySet()) {
            ResourceLocation texture = entry.getKey().getTexture();
            String textureId = texture.getNamespace() + ":" + texture.getPath();
            List<Vertex> vertices = entry.getValue().vertices;
            String colour = vertices.isEmpty() ? "none" : vertices.get(0).colour();
            lines.add(textureId + (textureExists(texture) ? " (texture found)" : " (texture MISSING)") + ": "
                    + vertices.size() + " vertices, " + vertices.size() / 4 + " quads, first colour " + colour);
        }
        return lines;
    }

    private static boolean textureExists(ResourceLocation texture) {
        String resource = "/assets/" + texture.getNamespace() + "/" + texture.getPath();
        if (RecordingBufferSource.class.getResource(resource) != null) {
            return true;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null && loader.getResource(resource.substring(1)) != null;
    }

    /** One finished vertex: transformed position, colour 0..255, uv. */
    private record Vertex(float x, float y, float z, int red, int green, int blue, int alpha, float u, float v) {
        String colour() {
            return red + "," + green + "," + blue + "," + alpha;
        }
    }

    private static final class Buffer implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private boolean started;
        private final Vector3f position = new Vector3f();
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;
        private float u;
        private float v;

        @Override
        public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
            if (started) {
                throw new IllegalStateException("vertex started before the previous one ended");
            }
            started = true;
            matrix.transformPosition(x, y, z, position);
            red = 255;
            green = 255;
            blue = 255;
            alpha = 255;
            u = 0.0F;
            v = 0.0F;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_86008_(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer m_85969_(int packedLight) {
            return this;
        }

        @Override
        public VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
            if (!started) {
                throw new IllegalStateException("endVertex without a vertex");
            }
            vertices.add(new Vertex(position.x, position.y, position.z, red, green, blue, alpha, u, v));
            started = false;
        }
    }
}
