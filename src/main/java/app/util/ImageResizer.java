package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Resize images easily.
 */
public final class ImageResizer
{
    private final byte[] originalData;

    private final Bitmap bitmap;

    public final int width;

    public final int height;

    private int offsetX = 0;

    private int offsetY = 0;

    private int scaledWidth;

    private int scaledHeight;

    private float scale = 1f;


    /**
     * Create a new {@link ImageResizer} from an image that is encoded in a byte array.
     *
     * @param imageData
     *         The image data.
     */
    public ImageResizer(byte[] imageData)
    {
        originalData = imageData;
        // A null or undecodable byte array never yields an instance: decodeByteArray returns null
        // for data it cannot read, and that becomes an IllegalArgumentException.
        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bitmap == null)
        {
            throw new IllegalArgumentException("Could not decode image data.");
        }

        // width and height keep the decoded size, while the scaled values start equal to them, so
        // toPngBytes returns the original bytes until something shrinks the image.
        width = scaledWidth = bitmap.getWidth();
        height = scaledHeight = bitmap.getHeight();
    }


    /**
     * Scale the image to fit within the given bounds and keeping proportions.
     *
     * @param maxWidth
     *         The maximum width.
     * @param maxHeight
     *         The maximum height.
     */
    public void scaleToFit(int maxWidth, int maxHeight)
    {
        // This only ever shrinks, and scale stays 1 when the image already fits. For example,
        // 2000x1000 into 800x800 gives min(0.4, 0.8) = 0.4, so the result is 800x400.
        if (scaledWidth > maxWidth || scaledHeight > maxHeight)
        {
            // image is too large either in width or height, find the smaller scale
            scale = Math.min((float) maxWidth / (float) scaledWidth, (float) maxHeight / (float) scaledHeight);
        }
    }


    /**
     * Returns the image as PNG data, or the original data if it was neither scaled nor cropped.
     */
    public byte[] toPngBytes()
    {
        Bitmap scaledBitmap;
        if (scale < 1f)
        {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // The source region is the full scaled size at the offset; the matrix applies the
            // scale and filter=true smooths the downsampled pixels.
            scaledBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, scaledWidth, scaledHeight, matrix, true);
        }
        else if (scaledWidth < width || scaledHeight < height)
        {
            scaledBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, scaledWidth, scaledHeight);
        }
        else
        {
            // no need to scale
            return originalData;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect here.
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

}
