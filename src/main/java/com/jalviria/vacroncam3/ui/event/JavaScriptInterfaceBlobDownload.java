/*
 * Builds a javascript: URL that a WebView can run to fetch a blob: URL, read the response as a
 * base64 data URL and pass it to getBase64FromBlobData through the object the script calls
 * "Android". That bridge method decodes the text and writes the bytes to a file. The static
 * getBase64StringFromBlobUrl must run first, because it stores the target path and the reply
 * Handler in static fields that the later callback reads. The write result reaches that Handler as
 * message 11 when the file exists afterwards, or 12 when it is missing or anything throws.
 */
package com.jalviria.vacroncam3.ui.event;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class JavaScriptInterfaceBlobDownload {

    private Context context;
    /**
     * Static and shared by all instances, so each call to getBase64StringFromBlobUrl overwrites
     * it, and the callback writes to whichever path was set last.
     */
    public static String DownloadPathFileName = "";
    private static Handler handler = null;

    public JavaScriptInterfaceBlobDownload(Context context) {
        this.context = context;
    }

    //getBase64FromBlobData method will called from javascript
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        convertBase64StringToPdfAndStoreIt(base64Data);
    }

    /**
     * A null blobUrl throws from startsWith. Any URL not starting with "blob" gets a script that
     * only logs to the page console, and the stored path and handler are still replaced.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl, String pathFileName, Handler assign_handler) {

        DownloadPathFileName = pathFileName;
        handler = assign_handler;

        if(blobUrl.startsWith("blob")){
            Log.i("TAG","getBase64StringFromBlobUrl 001");

            // The script passes data back only on HTTP status 200. On any other status, or a
            // failed request, getBase64FromBlobData is never called and the Handler receives no
            // message.
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ blobUrl +"', true);" +
                    "xhr.setRequestHeader('Content-type','application/mp4');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobPdf = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);"+
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }


    private void convertBase64StringToPdfAndStoreIt(String base64Data) {
        Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001");

        String currentDateTime = DateFormat.getDateTimeInstance().format(new Date());

        try {
            File file = new File(DownloadPathFileName);

            Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001-02:"+DownloadPathFileName);
            // The data-URL header, up to and including the first comma, is stripped whatever its type.
            String pdfAsBase64 = base64Data.substring(base64Data.indexOf(',') + 1);
            // Flag 0 is Base64.DEFAULT. Text that is not valid base64 makes decode throw
            // IllegalArgumentException, which the catch below turns into message 12.
            byte[] pdfAsBytes = Base64.decode(pdfAsBase64, 0);
            Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001-1");
            FileOutputStream os;
            // Opened with append set to false, so an existing file at the path is replaced rather
            // than extended.
            os = new FileOutputStream(file, false);
            try {
                Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001-2:"+pdfAsBytes.length);
                os.write(pdfAsBytes);
                Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001-3");
                os.flush();
            } finally {
                // Closing in finally releases the stream even when write or flush throws. The
                // exception then still reaches the outer catch.
                os.close();
            }
            Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001-4");

            // Only the file's presence is checked, not its length or contents.
            if(file.exists()){
                Log.i("TAG", "convertBase64StringToPdfAndStoreIt 001-5:"+file.getAbsolutePath());
                Message msg = new Message();
                msg.what = 11;
                msg.obj = "";
                handler.sendMessage(msg);
            }else{
                Message msg = new Message();
                msg.what = 12;
                msg.obj = "";
                handler.sendMessage(msg);
            }
            Log.i("TAG", "convertBase64StringToPdfAndStoreIt 004");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", e.getMessage());

            Message msg = new Message();
            msg.what = 12;
            msg.obj = "";
            handler.sendMessage(msg);
        }
    }
}
