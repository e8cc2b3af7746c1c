/*
 * Saves a BufferedImage's bitmap to a file, and decodes image files back into BufferedImages,
 * through Android's bitmap codecs.
 */
package vawt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Emulation of javax.imageio.ImageIO
 */
public class ImageIO {
    public static boolean write(BufferedImage img, String fmt, File f) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // Only "png", in any case, selects PNG; every other format name writes JPEG at quality
            // 92.
            return img.bmp.compress(fmt.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 92, fos);
        }
    }
    public static BufferedImage read(File f) throws IOException {
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
        if (bmp == null) throw new IOException("cannot decode " + f);
        return new BufferedImage(bmp);
    }
}
