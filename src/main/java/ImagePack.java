/*
 * Reads a packed set of images from a resource and rebuilds each one into a complete PNG that
 * Image.createImage can decode. The pack holds a frame count, the names, one shared byte block,
 * each frame's width, height and IHDR CRC, then each frame's compressed data behind a short
 * length. The constructor decodes all frames into a table keyed by name and reports progress
 * through GameController.loadProgress and canvas refreshes. getFrame and getFrames read that
 * table, and loadImage decodes one named frame without building it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImagePack {
   // Fixed PNG signature, IHDR and IEND parts written around each stored frame to rebuild a complete PNG
   private static final int PNG_SIG1 = -1991225785;
   private static final int PNG_SIG2 = 218765834;
   private static final int PNG_IHDR_SIZE = 13;
   private static final int PNG_IHDR = 1229472850;
   private static final int PNG_IHDR_PALETTE_8BIT = 134414336;
   private static final int PNG_IHDR_INTERLACE = 0;
   private static final int PNG_IEND_1 = 1229278788;
   private static final int PNG_IEND_2 = -1371381630;

   public Hashtable frames;

   ImagePack(String resourcePath, int loadProgressStart, int loadProgressEnd) {
      int progressRange = loadProgressEnd - loadProgressStart;
      int progressSteps = progressRange / 10 + 1;
      GameController.loadProgress = loadProgressStart;
      Main.canvas.refresh();
      this.frames = new Hashtable();

      try {
         DataInputStream in = new DataInputStream(Main.openResource(resourcePath));
         int nFrames = in.readShort();
         String[] names = new String[nFrames];
         // Example: a 90 to 100 range gives 2 steps, and with 8 frames this is 4, so the screen
         // refreshes at frames 0 and 4, showing 90 and 95; Math.max keeps the divisor at least 1.
         int maxImagesLoadedPerProgressPoint = Math.max(1, nFrames / progressSteps);

         int i;
         for(i = 0; i < nFrames; ++i) {
            names[i] = in.readUTF();
         }

         // The shared block is written unchanged into every rebuilt image, between the IHDR chunk
         // and the frame's data.
         int pngHeaderSize = in.readShort();
         byte[] pngHeader = new byte[pngHeaderSize];
         in.readFully(pngHeader);
         short[] frameWidths = new short[nFrames];
         short[] frameHeights = new short[nFrames];
         int[] ihdrCrcs = new int[nFrames];

         for(i = 0; i < nFrames; ++i) {
            frameWidths[i] = in.readShort();
            frameHeights[i] = in.readShort();
            ihdrCrcs[i] = in.readInt();
         }

         for(i = 0; i < nFrames; ++i) {
            if (i % maxImagesLoadedPerProgressPoint == 0) {
               GameController.loadProgress = loadProgressStart + progressRange * i / nFrames;
               Main.canvas.refresh();
            }

            int deflatedDataSize = in.readShort();
            byte[] deflatedData = new byte[deflatedDataSize];
            in.readFully(deflatedData);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            // Each image is signature, IHDR with this frame's size and stored CRC, shared block,
            // frame data, and a zero-length IEND chunk.
            out.writeInt(PNG_SIG1);
            out.writeInt(PNG_SIG2);
            out.writeInt(PNG_IHDR_SIZE);
            out.writeInt(PNG_IHDR);
            out.writeInt(frameWidths[i]);
            out.writeInt(frameHeights[i]);
            out.writeInt(PNG_IHDR_PALETTE_8BIT);
            out.writeByte(PNG_IHDR_INTERLACE);
            out.writeInt(ihdrCrcs[i]);
            out.write(pngHeader);
            out.write(deflatedData);
            out.writeInt(0);
            out.writeInt(PNG_IEND_1);
            out.writeInt(PNG_IEND_2);
            out.close();
            byte[] image1 = bo.toByteArray();
            bo.close();
            Sprite tex = new Sprite();
            tex.width = frameWidths[i];
            tex.height = frameHeights[i];
            tex.image = Image.createImage(image1, 0, image1.length);
            this.frames.put(names[i], tex);
         }

         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      GameController.yieldThread();
      // Progress is set to the end value even after a read failure.
      GameController.loadProgress = loadProgressEnd;
      Main.canvas.refresh();
   }

   public final Sprite getFrame(String name) {
      // Returns null for an unknown name.
      return this.frames.containsKey(name) ? (Sprite)this.frames.get(name.substring(0, name.length())) : null;
   }

   public final Sprite[] getFrames(String baseName) {
      int numFrames;
      // Counts keys baseName0, baseName1 and so on up to the first missing number; with c0 to c9
      // stored, "c" gives 10, and a gap at c3 would give 3. No baseName0 means null.
      for(numFrames = 0; this.frames.containsKey(baseName + numFrames); ++numFrames) {
      }

      if (numFrames == 0) {
         return null;
      } else {
         Sprite[] textures = new Sprite[numFrames];

         for(int i = 0; i < numFrames; ++i) {
            textures[i] = (Sprite)this.frames.get(baseName + i);
         }

         return textures;
      }
   }

   /**
    * Returns null when no name matches; with duplicate names the last match wins.
    */
   public static final Image loadImage(String frame, String resourcePath) {
      Image frameTexture = null;
      int foundFrame = -1;

      try {
         DataInputStream in = new DataInputStream(Main.openResource(resourcePath));
         int nFrames = in.readShort();
         String[] names = new String[nFrames];

         int i;
         for(i = 0; i < nFrames; ++i) {
            names[i] = in.readUTF();
            if (names[i].equals(frame)) {
               foundFrame = i;
            }
         }

         if (foundFrame == -1) {
            in.close();
            frameTexture = null;
         } else {
            int pngHeaderSize = in.readShort();
            byte[] pngHeader = new byte[pngHeaderSize];
            in.readFully(pngHeader);
            short[] frameWidths = new short[nFrames];
            short[] frameHeights = new short[nFrames];
            int[] ihdrCrcs = new int[nFrames];

            for(i = 0; i < nFrames; ++i) {
               frameWidths[i] = in.readShort();
               frameHeights[i] = in.readShort();
               ihdrCrcs[i] = in.readInt();
            }

            // Earlier frames are passed over using their own length prefixes.
            for(i = 0; i < foundFrame; ++i) {
               in.skip(in.readShort());
            }

            int deflatedDataSize = in.readShort();
            byte[] deflatedData = new byte[deflatedDataSize];
            in.readFully(deflatedData);
            in.close();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeInt(PNG_SIG1);
            out.writeInt(PNG_SIG2);
            out.writeInt(PNG_IHDR_SIZE);
            out.writeInt(PNG_IHDR);
            out.writeInt(frameWidths[foundFrame]);
            out.writeInt(frameHeights[foundFrame]);
            out.writeInt(PNG_IHDR_PALETTE_8BIT);
            out.writeByte(PNG_IHDR_INTERLACE);
            out.writeInt(ihdrCrcs[foundFrame]);
            out.write(pngHeader);
            out.write(deflatedData);
            out.writeInt(0);
            out.writeInt(PNG_IEND_1);
            out.writeInt(PNG_IEND_2);
            out.close();
            byte[] image = bo.toByteArray();
            bo.close();
            frameTexture = Image.createImage(image, 0, image.length);
         }
      } catch (Throwable e) {
         // Any Throwable, checked ones included, is rethrown as is; the return type lets this be
         // written as a throw statement.
         throw sneakyThrow(e);
      }

      return frameTexture;
   }

   // Passes any exception on unchanged without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so it cannot fail and the original exception object
      // is thrown.
      throw (T) thrown;
   }
}
