/*
 * Downloads an image from a URL on an AsyncTask, decodes it, writes it as PNG to the given path,
 * and passes that path to the callback when done. The callback gets null instead when the URL, the
 * download, the decoding or the writing fails. download stores the callback in a field that the
 * task reads when it finishes.
 */
package R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.log.Logger;

import com.solrodex.sgp.SgpApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 画像のダウンロード処理を行う。
 * コールバックを呼び出して、成否の通知を行う。
 *
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    public interface ImageCallback {
        void onDownloaded(String savePath);
    }

    private Context context = null;
    private SgpApplication application = null;
    private ImageCallback callback = null;

    public ImageDownloader(Context context) {
        this.context = context;
        application = SgpApplication.getInstance(context);
    }

    /**
     * Starts the task and returns at once; the callback runs later on the main thread through
     * onPostExecute.
     */
    public void download(ImageCallback cb, String imageUrl, String savePath) {
        callback = cb;
        new ImageDownloadTask().execute(imageUrl, savePath);
    }

    class ImageDownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(params[0]);
                String savePath = params[1];
                InputStream inputStream = url.openStream();
                // decodeStream returns null for data that is not a decodable image; in that case
                // nothing is written and null is returned.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                if (bitmap != null) {
                    File savedFile = new File(savePath);
                    // Creates any missing parent directories so that opening the output file does
                    // not fail for a new path.
                    File parentDir = new File(savedFile.getParent());
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    // save
                    FileOutputStream outStream = new FileOutputStream(savePath, false);   //上書きを許可
                    try {
                        // PNG is lossless, so the quality argument 0 has no effect on the written
                        // image.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
                        outStream.flush();
                        // The inner finally closes the stream before this value is returned, and
                        // the outer finally then recycles the bitmap, which is needed only until
                        // it is saved.
                        return savePath;
                    } finally {
                        outStream.close();
                    }
                }
            } catch (MalformedURLException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IOException ioe) {
                Logger.error(TAG, ioe.getMessage());
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            // Reached after any logged error, or when decoding produced no bitmap.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            notifyResult(result);
        }

        protected void notifyResult(String result) {
            if (callback != null) {
                callback.onDownloaded(result);
            }
        }
    }
}
