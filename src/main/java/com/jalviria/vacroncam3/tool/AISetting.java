package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Face photos for the AI (face recognition) function of a type-1 IP camera: decoding the picked
 * picture, fitting it into the 1080 x 1920 (9:16) frame that DeviceControlActivity.clipPhoto also
 * crops to, saving it as JPEG and uploading it.
 *
 * Upload: POST http://<ip>:<port>/SetFaceData.cgi, Basic auth with the device account, body
 * multipart/form-data (boundary "---------------------------FaceData") with two parts:
 * "FaceName" (the name, UTF-8) and "FaceFile" (filename = the file's name, image/jpeg). The
 * device answers 200 when the face is stored.
 */
public class AISetting {
    private static final String TAG = "TAG";
    public static final String DEVICE_SET_FACE = "SetFaceData.cgi";

    private static final int FACE_WIDTH = 1080;
    private static final int FACE_HEIGHT = 1920;

    /**
     * Decodes the picture at uri, halved as long as its longer side stays at least FACE_HEIGHT.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= FACE_HEIGHT) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Returns a FACE_WIDTH x FACE_HEIGHT picture with bitmap scaled to fit and centred on black.
     * A null bitmap gives null.
     */
    public static Bitmap getCompositeBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        Bitmap composite = Bitmap.createBitmap(FACE_WIDTH, FACE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);
        canvas.drawColor(Color.BLACK);
        float scale = Math.min(FACE_WIDTH / (float) bitmap.getWidth(), FACE_HEIGHT / (float) bitmap.getHeight());
        int w = (int) (bitmap.getWidth() * scale);
        int h = (int) (bitmap.getHeight() * scale);
        int left = (FACE_WIDTH - w) / 2;
        int top = (FACE_HEIGHT - h) / 2;
        canvas.drawBitmap(bitmap, null, new Rect(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return composite;
    }

    /**
     * Writes bitmap to file as JPEG. Errors are only logged.
     */
    public static void saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uploads the face picture at filePath under faceName (see the class comment). Returns the
     * HTTP status, or 0 when no answer was read.
     */
    public static int HttpUploadFaceData(String filePath, String ip, String port, String acc, String pwd, String faceName) {
        String boundary = "---------------------------FaceData";
        String lineEnd = "\r\n";
        int responseCode = 0;
        DataOutputStream wr = null;
        FileInputStream fStream = null;
        File file = new File(filePath);
        HttpURLConnection connection = null;

        try {
            URL url = new URL("http://" + ip + ":" + port + "/" + DEVICE_SET_FACE);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            String auth = new String(Base64.encode((acc + ":" + pwd).getBytes(), Base64.NO_WRAP));
            connection.setRequestProperty("Authorization", "Basic " + auth);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("--" + boundary + lineEnd);
            wr.writeBytes("Content-Disposition: form-data; name=\"FaceName\"" + lineEnd);
            wr.writeBytes(lineEnd);
            wr.write(faceName.getBytes("UTF-8"));
            wr.writeBytes(lineEnd);
            wr.writeBytes("--" + boundary + lineEnd);
            wr.writeBytes("Content-Disposition: form-data; name=\"FaceFile\"; filename=\"" + file.getName() + "\"" + lineEnd);
            wr.writeBytes("Content-Type: image/jpeg" + lineEnd);
            wr.writeBytes(lineEnd);

            fStream = new FileInputStream(file);
            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = fStream.read(buffer)) > 0) {
                wr.write(buffer, 0, bytesRead);
            }
            wr.writeBytes(lineEnd);
            wr.writeBytes("--" + boundary + "--" + lineEnd);
            wr.flush();

            responseCode = connection.getResponseCode();
            Log.i(TAG, "HttpUploadFaceData HTTP Response is : " + connection.getResponseMessage() + ": " + responseCode);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "HttpUploadFaceData Exception : " + e.getMessage());
        } finally {
            try {
                if (fStream != null) fStream.close();
                if (wr != null) wr.close();
            } catch (Exception e) {
            }
            if (connection != null) connection.disconnect();
        }
        return responseCode;
    }
}
