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
            quads += buffer.colours.size() / 4;
        }
        return quads;
    }

    /** One line per render type, in first-use order: texture, whether it exists, vertices, quads, first colour. */
    public List<String> summary() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<RenderType, Buffer> entry : buffers.entrySet()) {
            ResourceLocation texture = entry.getKey().getTexture();
            String textureId = texture.getNamespace() + ":" + texture.getPath();
            List<String> colours = entry.getValue().colours;
            String colour = colours.isEmpty() ? "none" : colours.get(0);
            lines.add(textureId + (textureExists(texture) ? " (texture found)" : " (texture MISSING)") + ": "
                    + colours.size() + " vertices, " + colours.size() / 4 + " quads, first colour " + colour);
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

    private static final class Buffer implements VertexConsumer {
        /** The colour (r,g,b,a 0..255) of each finished vertex; positions and uv are not kept. */
        private final List<String> colours = new ArrayList<>();
        private boolean started;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;

        @Override
        public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
            if (started) {
                throw new IllegalStateException("vertex started before the previous one ended");
            }
            started = true;
            red = 255;
            green = 255;
            blue = 255;
            alpha = 255;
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

        /**
         * Like the three methods after it, this returns without keeping its arguments, unlike a
         * real vertex consumer, which writes them into the vertex data; only the colour set
         * through m_6122_ reaches the record.
         */
        @Override
        public VertexConsumer m_7421_(float u, float v) {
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
            colours.add(red + "," + green + "," + blue + "," + alpha);
            started = false;
        }
    }
}
