package fr.sollafen.blackmagic;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/** Constants and data formats of the ATEM switchers. */
public class BMDStatic {

    /** Source numbers of the switcher's video sources. */
    public static class VideoSrc {
        public static final int BLACK = 0;
        public static final int Input_2 = 2;
        public static final int Input_3 = 3;
        public static final int Input_4 = 4;
        public static final int Input_5 = 5;
        public static final int Input_6 = 6;
        public static final int Super_Source = 6000;
        public static final int Auxilary_1 = 8001;
        public static final int ME_1_Prog = 10010;
    }

    /**
     * Scales the image to width x height and packs it into the switcher's still format: for each
     * pair of pixels two big-endian 32-bit words, alpha (bits 31-20), Cb then Cr (19-10) and Y
     * (9-0), 10-bit BT.709 limited range, the chroma of the pair averaged.
     */
    public static byte[] prepImageForSwitcher(BufferedImage image, int width, int height) {
        if (image == null) throw new IllegalArgumentException("No image");
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        int[] argb = scaled.getRGB(0, 0, width, height, null, 0, width);
        ByteBuffer out = ByteBuffer.allocate(width * height * 4);
        for (int i = 0; i + 1 < argb.length; i += 2) {
            double[] p1 = yCbCr(argb[i]);
            double[] p2 = yCbCr(argb[i + 1]);
            int cb = (int) Math.round(512 + 896 * (p1[1] + p2[1]) / 2);
            int cr = (int) Math.round(512 + 896 * (p1[2] + p2[2]) / 2);
            out.putInt(alpha(argb[i]) << 20 | cb << 10 | (int) Math.round(64 + 876 * p1[0]));
            out.putInt(alpha(argb[i + 1]) << 20 | cr << 10 | (int) Math.round(64 + 876 * p2[0]));
        }
        return out.array();
    }

    private static int alpha(int argb) {
        return 64 + Math.round((argb >>> 24) * 876 / 255f);
    }

    /** Y in 0..1, Cb and Cr in -0.5..0.5, from BT.709. */
    private static double[] yCbCr(int argb) {
        double r = (argb >> 16 & 0xFF) / 255.0, g = (argb >> 8 & 0xFF) / 255.0, b = (argb & 0xFF) / 255.0;
        double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return new double[] { y, (b - y) / 1.8556, (r - y) / 1.5748 };
    }
}
