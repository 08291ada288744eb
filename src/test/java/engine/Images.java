package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.GZIPOutputStream;
import adapter.AdaResource;

/** Test images in the format SpriteImage reads, one solid colour. */
public final class Images {
    /**
     * A width x height sheet of 8x8 quads side by side; frame i draws quad i once at (i, 2i),
     * so frames == quads.
     */
    public static void install(String name, int width, int height, int quads, int rgba) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(110);
        out.writeShort(quads);
        out.writeShort(quads);
        out.writeShort(quads);
        for (int i = 0; i < quads; i++) {
            for (int v : new int[] {8 * i, 0, 8, 8}) out.writeShort(v);
        }
        for (int i = 0; i < quads; i++) {
            for (int v : new int[] {7 * i, 0, 0, 8, 8, 1}) out.writeShort(v);
        }
        for (int i = 0; i < quads; i++) {
            for (float v : new float[] {i, i, 2 * i, 1, 1, 0, 1}) out.writeFloat(v);
        }
        out.writeInt(width);
        out.writeInt(height);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DataOutputStream gzip = new DataOutputStream(new GZIPOutputStream(pixels))) {
            for (int i = 0; i < width * height; i++) gzip.writeInt(rgba);
        }
        out.writeInt(pixels.size());
        pixels.writeTo(out);
        AdaResource.setFileContent(AdaResource.UpdateDirectory + "/" + name, bytes.toByteArray(), false);
    }
}
