/*
 * Converts bitmaps to and from PNG bytes, decodes downsampled drawable resources, and keeps an
 * application-wide LRU cache of bitmaps keyed by drawable resource id. The cache belongs to a
 * lazily created singleton, is sized in KiB to an eighth of the VM's maximum heap, and decodes the
 * resource itself on a miss. isInMemoryAvailable compares a requested size against the remaining
 * heap and may run one garbage collection before it answers.
 */
package de.daldazo.accessories.raceapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import de.daldazo.accessories.raceapp.RApp;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static final String TAG = BitmapUtils.class.getSimpleName();

    private static BitmapUtils instance;

    private final Context mContext;

    private LruCache<Integer, Bitmap> mMemoryCache;

    public static final String BYTE = "byte";

    public static final String MEGA_BYTE = "megaByte";

    private BitmapUtils(Context context) {
        initLRUCache();
        mContext = context.getApplicationContext();
    }

    public static byte[] toArray(Bitmap bmp, int compressionRatio) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // PNG is lossless, so Bitmap.compress ignores the quality argument for this format.
        bmp.compress(Bitmap.CompressFormat.PNG, compressionRatio, byteArrayOutputStream);

        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return byteArray;
    }

    public static Bitmap toBitmap(byte[] byteArray) {
        // Returns null when the bytes cannot be decoded as an image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        return bitmap;
    }

    public static Bitmap getScaledBitmap(Context context, int drawableId, int requiredSize) {

        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the resource's dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(context.getResources(), drawableId, options);
            int scale = 1;
            // Doubles the power-of-two sample size while both halved dimensions still reach
            // requiredSize. Example: 1000x800 with requiredSize 200 stops at scale 4 and decodes
            // about 250x200.
            while (options.outWidth / scale / 2 >= requiredSize && options.outHeight / scale / 2 >= requiredSize) {
                scale *= 2;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId, options2);

        } catch (Throwable t) {
            AppLogger.e(TAG, t.getMessage(), t);

            bitmap = null;
        }

        return bitmap;
    }

    public static BitmapUtils getInstance() {
        return BitmapUtils.getInstance(RApp.getInstance().getApplicationContext());
    }

    public static BitmapUtils getInstance(Context context) {
        // The instance is created once with the application context, and later calls ignore their
        // argument.
        if (instance == null) {
            instance = new BitmapUtils(context.getApplicationContext());
        }

        return instance;
    }

    private void initLRUCache() {
        if (mMemoryCache == null) {
            // Sized in KiB to match sizeOf. Example: a 262144 KiB heap gives a 32768 KiB cache.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int cacheSize = maxMemory / 8;

            mMemoryCache = new BitmapLruCache(cacheSize);
        }
    }

    public void addBitmapToMemoryCache(Integer key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);

        AppLogger.d(TAG, "mMemoryCache add: " + key);
        AppLogger.d(TAG, "mMemoryCache: " + mMemoryCache);
    }

    /**
     * On a miss the cache calls create, so an uncached drawable id is loaded from resources and
     * cached before it is returned.
     */
    public Bitmap getBitmapFromMemCache(Integer key) {
        Bitmap bitmap = mMemoryCache.get(key);

        AppLogger.d(TAG, "mMemoryCache get: " + key + " -> " + bitmap);

        return bitmap;
    }

    public Bitmap removeBitmapFromMemCache(Integer key) {
        Bitmap bitmap = mMemoryCache.remove(key);

        return bitmap;
    }

    /**
     * Clear all cached Bitmap images
     */
    public void clear() {
        mMemoryCache.evictAll();
    }

    public static boolean isInMemoryAvailable(int imageSizeInBytes, String unit) {
        return isInMemoryAvailable(imageSizeInBytes, unit, true);
    }

    public static boolean isInMemoryAvailable(int imageSizeInBytes, String unit, boolean runGC) {
        int maxMemory, freeMemory;

        boolean result = false;

        // MEGA_BYTE doubles the value, integer-divides it by 1024 and doubles it again, so 3000
        // becomes 10.
        if (unit != null && unit.equals(MEGA_BYTE)) {
            imageSizeInBytes *= 2;
            imageSizeInBytes /= 1024;
            imageSizeInBytes *= 2;
        }

        maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // All values are in KiB. Example: max 262144, total 65536 and free 16384 give 212992.
        freeMemory = (int) ((Runtime.getRuntime().maxMemory() / 1024) -
                        ((Runtime.getRuntime().totalMemory() / 1024) - (Runtime.getRuntime().freeMemory() / 1024)));

        AppLogger.i(TAG, "maxmemory: " + maxMemory + " freeMemory: " + freeMemory + " image: " + imageSizeInBytes);

        // When the image does not fit, this requests a GC and checks once more with runGC false,
        // so the recursion stops after one retry. The size is already converted, which is why BYTE
        // is passed.
        if (imageSizeInBytes > freeMemory && runGC) {
            System.gc();

            AppLogger.i(TAG, "after gc -> maxmemory: " + maxMemory + " freeMemory: " + freeMemory + " image: " + imageSizeInBytes);

            return isInMemoryAvailable(imageSizeInBytes, BYTE, false);
        }

        // A size exactly equal to the free memory counts as not available.
        if (freeMemory > imageSizeInBytes) {
            result = true;
        }

        return result;
    }

    private class BitmapLruCache extends LruCache<Integer, Bitmap> {
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            // Weighs each entry in KiB so that the total compares with maxSize.
            return value.getByteCount() / 1024;
        }

        @Override
        protected Bitmap create(Integer key) throws Resources.NotFoundException {
            // The cast requires a bitmap drawable, and getDrawable throws
            // Resources.NotFoundException for an unknown id.
            BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(key);

            Bitmap bitmap = null;
            if (drawable == null) {
                bitmap = null;
            } else {
                bitmap = drawable.getBitmap();
            }

            return bitmap;
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
        }
    }
}
