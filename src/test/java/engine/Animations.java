package engine;

import adapter.AdaResource;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The test animation "anim.ani" in the format engine.Animation reads, over images "sheet.img" and
 * "alt.img". Frame 0 (not looping, 3 ticks): layer 0 shows sheet frame 2 at (5, 6) moving 2 px a
 * tick, layer 1 shows alt frame 0 at (50, 0); bounds 0,0,32,16; event 77 at tick 1; area record
 * 9,10,20,30,40 at tick 0. Frame 1 (looping, 2 ticks) shows nothing. Installs both images too.
 */
public final class Animations {
    public static void install() throws Exception {
        Images.install("sheet.img", 1024, 8, 96, -1);
        Images.install("alt.img", 64, 8, 8, -1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(130);
        out.writeShort(0);
        out.writeShort(2);
        out.writeUTF("sheet.img");
        out.writeUTF("alt.img");
        out.writeShort(2);
        out.writeShort(2);
        part(out, new float[] {0, 1, 2, 5, 6, 1, 1, 0, 1, 0, 0}, new float[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        part(out, new float[] {0, 2, 0, 50, 0, 1, 1, 0, 1, 0, -1}, new float[0]);
        for (int v : new int[] {0, 0, 32, 16}) out.writeShort(v);
        out.writeBoolean(false);
        out.writeShort(3);
        out.writeShort(2);
        out.writeShort(1 << 6 | 1);
        out.writeShort(77);
        out.writeShort(6);
        for (int v : new int[] {1, 9, 10, 20, 30, 40}) out.writeShort(v);
        out.writeShort(1);
        part(out, new float[] {0, 1, -1, 0, 0, 1, 1, 0, 1, 0, -1}, new float[0]);
        for (int v : new int[] {0, 0, 8, 8}) out.writeShort(v);
        out.writeBoolean(true);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(0);
        AdaResource.setFileContent(AdaResource.UpdateDirectory + "/anim.ani", bytes.toByteArray(), false);
    }

    /** One layer with one part of two ticks and a single key row. */
    private static void part(DataOutputStream out, float[] row, float[] weights) throws Exception {
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(1);
        for (float v : row) out.writeFloat(v);
        out.writeShort(weights.length);
        for (float v : weights) out.writeFloat(v);
    }
}
