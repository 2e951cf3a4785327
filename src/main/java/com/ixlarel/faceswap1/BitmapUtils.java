/*
 * Static bitmap helpers for loading, fitting, overlaying and tiling images, plus dp conversion,
 * URI path lookup and bold text. loadScaledBitmap chains the rest: a bounds-only decode feeds
 * calculateInSampleSize, the sampled bitmap is then shrunk further by a matrix sized with
 * computeScaledOptions, and the same matrix rotates it by the angle ExifUtils returns for the path
 * from getFilePathFromUri. The other helpers keep no shared state.
 */
package com.ixlarel.faceswap1;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapUtils {
    /**
     * Only the larger of width and height is used, as a cap on the image's longer side, so a
     * 1080x720 request limits the longer side to 1080 whichever way the image is oriented.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, float width, float height) throws IOException {
        Bitmap scaledBitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
            scaleOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, scaleOptions);
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = calculateInSampleSize(scaleOptions.outWidth, scaleOptions.outHeight, (int) (width > height ? width : height));
            Bitmap tempBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, decodeOptions);
            // the decoded bitmap is returned as is if the transform below runs out of memory
            scaledBitmap = tempBitmap;
            int size = width > height ? (int) width : (int) height;
            Matrix matrix = new Matrix();
            // Sampling divides only by whole numbers, so the decode can still be too big: with
            // size 1000, a 3500-pixel-wide image gets inSampleSize 3 and decodes wider than 1000,
            // and the matrix scales the remainder down.
            if (tempBitmap.getWidth() > size || tempBitmap.getHeight() > size) {
                BitmapFactory.Options fittedOptions = computeScaledOptions(tempBitmap.getWidth(), tempBitmap.getHeight(), size);
                matrix.postScale((float) fittedOptions.outWidth / tempBitmap.getWidth(), (float) fittedOptions.outHeight / tempBitmap.getHeight());
            }
            String imagePath = getFilePathFromUri(uri, context);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
                int angle = ExifUtils.getRotationDegrees(imagePath);
                if (angle != 0) {
                    matrix.postRotate(angle);
                }
            }
            scaledBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (parcelFileDescriptor != null)
                parcelFileDescriptor.close();
        }
        return scaledBitmap;
    }

    /**
     * Returns Options used only as a width and height pair. Both sides are multiplied by
     * destinationWidth over the longer side and rounded to the nearest pixel, so 2000x1500 with
     * 1000 gives ratio 0.5 and 1000x750.
     */
    private static BitmapFactory.Options computeScaledOptions(int actualWidth, int actualHeight, int destinationWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        float ratio = (float) destinationWidth / Math.max(actualWidth, actualHeight);
        options.outWidth = (int) (actualWidth * ratio + 0.5f);
        options.outHeight = (int) (actualHeight * ratio + 0.5f);
        return options;
    }

    /**
     * Finds the largest whole factor that keeps longerSide at or above requiredSize: 4000 with
     * 1000 gives 4, because 5*1000 is the first product above 4000. An image already smaller than
     * requiredSize breaks at 1, drops to 0 and is clamped back to 1.
     */
    private static int calculateInSampleSize(int width, int height, int requiredSize) {
        int longerSide = Math.max(width, height);
        int inSampleSize;
        for (inSampleSize = 1; inSampleSize < Integer.MAX_VALUE; inSampleSize++) {
            if (inSampleSize * requiredSize > longerSide) {
                inSampleSize--;
                break;
            }
        }
        return inSampleSize > 0 ? inSampleSize : 1;
    }

    /**
     * Reads the "_data" column for the URI. With no cursor it uses the URI's path, and any
     * exception, such as one raised by an empty cursor, yields the whole URI string, so lookup
     * errors never reach the caller.
     */
    public static String getFilePathFromUri(Uri uri, Context context) {
        String filePath;
        try {
            String[] filePathColumn = new String[]{"_data"};
            Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor == null) {
                filePath = uri.getPath();
            } else {
                try {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                } finally {
                    cursor.close();
                }
            }
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return uri.toString();
        }
    }

    public static CharSequence createBoldText(Context context, Typeface boldTypeface, int textId) {
        SpannableString spannableString = new SpannableString(context.getResources().getString(textId));
        spannableString.setSpan(new BoldTypefaceSpan(boldTypeface), 0, context.getResources().getString(textId).length(), 0);
        SpannableStringBuilder spanStr = new SpannableStringBuilder().append(spannableString);
        return spanStr.subSequence(0, spanStr.length());
    }

    /**
     * Fits the bitmap inside width by height while keeping its aspect ratio, scaling up as well as
     * down: 400x200 into 300x300 gives heightForWidth 150, so 300x150. When the width-fitted
     * height is too tall, the height-fitted width is used instead. A null bitmap returns null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        float newWidth = bitmap.getWidth();
        float newHeight = bitmap.getHeight();
        float ratioWidth = (float) bitmap.getWidth() / bitmap.getHeight();
        float heightForWidth = width / ratioWidth;
        float widthForHeight = ratioWidth * height;
        if (heightForWidth <= height) {
            newWidth = width;
            newHeight = heightForWidth;
        } else if (widthForHeight <= width) {
            newWidth = widthForHeight;
            newHeight = height;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, false);
    }

    /**
     * Uses the system display density and truncates, so 2 dp is 6 px at density 3.0.
     */
    public static int dpToPx(Context context, int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Draws bitmap2 over bitmap1, aligned to its bottom-right corner. bitmap2 is first shrunk,
     * keeping its aspect ratio, to bitmap1's width if it is wider, or else to bitmap1's height if
     * it is taller.
     */
    public static Bitmap overlayBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), bitmap1.getConfig());
        float bitmap1Width = bitmap1.getWidth();
        float bitmap1Height = bitmap1.getHeight();
        float bitmap2Width = bitmap2.getWidth();
        float aspectRatio = bitmap2Width / bitmap2.getHeight();
        float inverseAspectRatio = (float) bitmap2.getHeight() / bitmap2.getWidth();
        if (bitmap2Width > bitmap1Width) {
            bitmap2 = Bitmap.createScaledBitmap(bitmap2, (int) bitmap1Width, (int) (bitmap1Width * inverseAspectRatio), false);
        } else if (bitmap2.getHeight() > bitmap1Height) {
            bitmap2 = Bitmap.createScaledBitmap(bitmap2, (int) (bitmap1Height * aspectRatio), (int) bitmap1Height, false);
        }
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap1, 0.0f, 0.0f, null);
        canvas.drawBitmap(bitmap2, bitmap1.getWidth() - bitmap2.getWidth(), bitmap1.getHeight() - bitmap2.getHeight(), null);
        return resultBitmap;
    }

    public static Bitmap createTiledBitmap(Context context, int drawableId, int targetWidth, int targetHeight) {
        Rect rect = new Rect(0, 0, targetWidth, targetHeight);
        Paint paint = new Paint();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the resource at its stored pixel size, without density scaling, so the tiles
        // have the same pixel size on every screen.
        options.inScaled = false;
        paint.setShader(new BitmapShader(BitmapFactory.decodeResource(context.getResources(), drawableId, options), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        Bitmap tiledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        new Canvas(tiledBitmap).drawRect(rect, paint);
        return tiledBitmap;
    }
}
