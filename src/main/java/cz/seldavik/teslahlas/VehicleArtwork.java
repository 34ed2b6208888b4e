/*
 * Decodes the bundled JPEG for one of five model keys from the app assets at half resolution and
 * keeps the last two decoded bitmaps in a process-wide LRU cache.
 */
package cz.seldavik.teslahlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads only the bundled model-specific image.
 */
final class VehicleArtwork {
    /**
     * LruCache counts entries by default, so it holds two bitmaps whatever their size; being
     * static, it is shared by all callers.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(2);

    static boolean known(String model) {
        return "model_s".equals(model) || "model_3".equals(model)
                || "model_x".equals(model) || "model_y".equals(model)
                || "cybertruck".equals(model);
    }

    static Bitmap image(Context context, String model) {
        // Only the fixed keys ever reach the asset path built below.
        if (!known(model)) return null;
        Bitmap cached = cache.get(model);
        if (cached != null) return cached;
        try (InputStream input = context.getAssets().open("vehicles/" + model + ".jpg")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halves width and height, for example 2000×1000 decodes to 1000×500, a quarter of the
            // pixels.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            // A failed decode is not cached, so the next call tries again.
            if (bitmap != null) cache.put(model, bitmap);
            return bitmap;
        } catch (IOException missing) {
            // Missing or unreadable asset.
            return null;
        }
    }
}
