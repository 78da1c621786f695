package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads an image from its address off the UI thread, scaled to the size given at construction,
 * and sets it on the ImageView unless that view was handed another address since.
 */
public class DrawableBackgroundDownloader {
    private final Context context;
    private final int width;
    private final int height;
    /**
     * The address each view was last handed; list rows are recycled, so an older download must
     * not overwrite a newer one.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public DrawableBackgroundDownloader(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    public void loadDrawable(String url, ImageView imageView, Drawable placeholder) {
        imageViews.put(imageView, url);
        imageView.setImageDrawable(placeholder);
        if (url != null) {
            new DownloadDrawableTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class DownloadDrawableTask extends AsyncTask<Void, Void, Drawable> {
        private final String url;
        private final ImageView imageView;

        DownloadDrawableTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        return null;
                    }
                    return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // A failed download leaves the placeholder.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            if (drawable != null && url.equals(imageViews.get(imageView))) {
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
