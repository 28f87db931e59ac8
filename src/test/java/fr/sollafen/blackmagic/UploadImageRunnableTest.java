/*
 * Checks still upload against a switcher stub and the 10-bit pixel packing done by
 * BMDStatic.prepImageForSwitcher. One successful upload is repeated to show the media store is
 * unlocked afterwards, and three failures are each matched by their reason. Uploaded bytes are
 * compared with the MD5 of the same prepared image, so the upload must deliver
 * prepImageForSwitcher's output unchanged.
 */
package fr.sollafen.blackmagic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import stubs.AtemSwitcherStub;

class UploadImageRunnableTest {
    /**
     * Fills the image row by row, cycling through argb, so pixel i gets argb[i % argb.length];
     * with a 64 by 36 image and three colours the pattern repeats every three pixels.
     */
    private static BufferedImage image(int width, int height, int... argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) image.setRGB(i % width, i / width, argb[i % argb.length]);
        return image;
    }

    @Test
    void uploadsAStillIntoSlotOneAndUnlocksTheStore() throws Exception {
        AtemSwitcherStub atem = new AtemSwitcherStub(0);
        try {
            BufferedImage picture = image(64, 36, 0xFF2040C0, 0x80FFFF00, 0xFF00FF00);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(BMDStatic.prepImageForSwitcher(picture, 1920, 1080));
            // A second run checks that an upload still works after one has finished and released
            // lock 0.
            for (int run = 0; run < 2; run++) {
                Outcome outcome = new Outcome();
                new UploadImageRunnable("127.0.0.1", atem.port(), picture, 1, 54233, outcome).run();
                assertEquals("success", outcome.result, outcome.reason);
                // 1920 × 1080 pixels at four bytes each gives 8294400 bytes, matching the two ints
                // per pixel pair checked in the packing test.
                assertEquals(8294400, atem.still(1).length);
                assertArrayEquals(md5, MessageDigest.getInstance("MD5").digest(atem.still(1)));
                assertFalse(atem.isLocked(0));
            }
        } finally {
            atem.close();
        }
    }

    @Test
    void failsOnANonImageALockHeldElsewhereAndAMissingSlot() throws Exception {
        AtemSwitcherStub atem = new AtemSwitcherStub(0);
        BMDClient holder = new BMDClient("127.0.0.1", atem.port(), "holder");
        try {
            Outcome outcome = new Outcome();
            // ImageIO.read returns null for bytes it cannot decode, so the runnable is given a
            // null image.
            new UploadImageRunnable("127.0.0.1", atem.port(), ImageIO.read(new ByteArrayInputStream("no image".getBytes())), 1, 1, outcome).run();
            assertEquals("fail", outcome.result);
            assertEquals("Can't prepare image", outcome.reason);

            outcome = new Outcome();
            // Slot 99 is one the switcher refuses, which must end with the transfer-error reason.
            new UploadImageRunnable("127.0.0.1", atem.port(), image(2, 2, -1), 99, 2, outcome).run();
            assertEquals("fail", outcome.result);
            assertEquals("L'ATEM à renvoyé une erreur pendant le transfert", outcome.reason);

            CountDownLatch connected = new CountDownLatch(1);
            holder.addEventListener(new BMDClient.BMDListener() {
                public void connected(BMDClient client) {
                    connected.countDown();
                }

                public void disconnected(BMDClient client) {}

                public void transfertFinished(int transfertId, BMDClient client) {}

                public void transfertError(int transfertId, BMDClient client) {}
            });
            holder.connect();
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            // The holder takes lock 0 over a separate connection; the loop below waits about ten
            // seconds at most for the stub to record it.
            holder.aquireMediaLock(0, 1);
            for (int i = 0; i < 1000 && !atem.isLocked(0); i++) Thread.sleep(10);
            outcome = new Outcome();
            new UploadImageRunnable("127.0.0.1", atem.port(), image(2, 2, -1), 1, 3, outcome).run();
            assertEquals("fail", outcome.result);
            assertTrue(outcome.reason.startsWith("Le délai d'attente à expiré - Lock = false"), outcome.reason);
            // The failed upload must leave the other client's lock in place.
            assertTrue(atem.isLocked(0));
        } finally {
            // Runs even when an assertion fails, disconnecting the holder and stopping its
            // executor threads.
            holder.disconnect();
            holder.stopAllExecutorService();
            atem.close();
        }
    }

    @Test
    void packsKnownColoursAsTenBitYCbCrWithAlpha() {
        // Source and target are both 8 by 1, and the image holds four pairs of identical pixels:
        // white, black, red and fully transparent (0).
        ByteBuffer packed = ByteBuffer.wrap(BMDStatic.prepImageForSwitcher(
                image(8, 1, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFF0000, 0xFFFF0000, 0, 0), 8, 1));
        int[][] expected = { // alpha, Cb then Cr, Y of each pair
                { 940, 512, 940, 940, 512, 940 }, // white
                { 940, 512, 64, 940, 512, 64 }, // black
                { 940, 409, 250, 940, 960, 250 }, // red
                { 64, 512, 64, 64, 512, 64 } }; // transparent
        // Each pair becomes two big-endian ints, one per pixel, each packing three 10-bit fields
        // at bits 20, 10 and 0; for white the first int is 940 << 20 | 512 << 10 | 940.
        for (int[] pair : expected) {
            assertEquals(pair[0] << 20 | pair[1] << 10 | pair[2], packed.getInt());
            assertEquals(pair[3] << 20 | pair[4] << 10 | pair[5], packed.getInt());
        }
    }
}
