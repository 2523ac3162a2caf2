/*
 * Runs on its own thread to send a block of configuration text to a device over HTTP and reports
 * the outcome to the UI side through a Handler. The constructor only stores the text, the target
 * address and the callbacks. run() resolves the address, calls HttpUploadADAS, and then always
 * posts one message whose obj is "Y" for an HTTP 200 reply and "N" otherwise. HttpUploadADAS is
 * static, so it can also be called directly to get the raw status code.
 */
package com.jalviria.vacroncam3.tool.adas;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ADASUpload extends Thread
{
    public static final String DEVICE_GET_ADAS = "iva_cfg.ini";
    public static final String DEVICE_SET_ADAS = "SetIvaCfg.cgi";

    /**
     * Config text to upload; if it is null or empty, run() sends no request and reports "N".
     */
    String sData = "";
    /**
     * Empty means run() resolves the address from Util.getDefaultGateway at run time; a non-empty
     * value is used as the URL's host part exactly as given.
     */
    String deviceIP = "";

    /** Context **/
    Context cnt = null;
    /**
     * Receives exactly one message per run(), posted from the finally block, so it must be set
     * before the thread starts.
     */
    Handler hand = null;

    String Acc = "";
    String Pwd = "";

    /** Log Tag **/
    private static final String TAG = "TAG";

    /** Constructor **/
    //---------------------------------------------------------------
    public ADASUpload(String sdata, Context con, Handler han, String IP, String acc, String pwd)
    {
        sData = sdata;
        cnt = con;
        hand = han;
        deviceIP = IP;
        Acc = acc;
        Pwd = pwd;
    }

    /**
     * Posts the ADAS config text to the device as a multipart file upload.
     */
    public static int HttpUploadADAS(String sdata, String uploadUrl)
    {
        DataOutputStream wr = null;
        HttpURLConnection httpUrlConnection = null;
        // Stays 0 when the request fails before a status line is read, so callers get 0 instead of
        // an exception.
        int responseCode = 0;

        try
        {
            URL url = new URL(uploadUrl);
            httpUrlConnection = (HttpURLConnection) url.openConnection();

            // Connecting and reading each give up after 15 seconds; a timeout lands in the generic
            // catch, and the method returns 0.
            httpUrlConnection.setConnectTimeout(15000);
            httpUrlConnection.setReadTimeout(15000);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            // HTTP Basic credentials are taken ready-encoded from Util.
            httpUrlConnection.setRequestProperty("Authorization", "Basic " + Util.AdminBase64DecodedStr);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The boundary declared here must match the delimiter lines written below byte for
            // byte, or the device cannot split the body into parts.
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "---------------------------PlateData");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");

            wr = new DataOutputStream(httpUrlConnection.getOutputStream());
            String fileType = "text/plain";

            String uploadFile = "iva_cfg.ini";

            // The body is the opening delimiter "--" plus the boundary, part headers naming form
            // field GeneralFile and file iva_cfg.ini, a blank line, the text and CRLF, then the
            // closing delimiter with a trailing "--".
            wr.writeBytes("--" + "---------------------------PlateData" + "\r\n");
            wr.writeBytes("Content-Disposition: form-data; name=\"GeneralFile\"; filename=\"" + uploadFile + "\"" + "\r\n");
            wr.writeBytes("Content-Type: " + fileType + "\r\n");
            wr.writeBytes("\r\n");
            // DataOutputStream.writeBytes keeps only the low byte of each char, so the text goes
            // out unchanged only when every character is below 256.
            wr.writeBytes(sdata);
            wr.writeBytes("\r\n");

            wr.writeBytes("--" + "---------------------------PlateData" + "--" + "\r\n");

            wr.flush();

            // getResponseCode completes the request and blocks for the reply; run() compares the
            // value returned here with HTTP_OK.
            responseCode = httpUrlConnection.getResponseCode();
            Log.i(TAG, "HTTP Response is : " + httpUrlConnection.getResponseMessage() + ": " + responseCode);
            if (responseCode == 200)
            {
                Log.d(TAG, "");
            }
        }
        catch(MalformedURLException urlException)
        {
            urlException.printStackTrace();
            Log.e(TAG, "MalformedURLException: " + urlException.getMessage());
        }
        catch(Exception fileException)
        {
            fileException.printStackTrace();
            Log.e(TAG, "pload file to server Exception : " + fileException.getMessage());
        }
        finally
        {
            // Runs on success and failure alike so the connection is released; any error from
            // closing the stream is ignored.
            try
            {
                wr.close();
            }
            catch(Exception e)
            {
            }
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }

        return responseCode;
    }

    /**
     * Thread Run Override Method
     **/
    @Override
    public void run()
    {
        String deviceSendStatus = "N";
        try
        {
            // The gateway is resolved here, on the worker thread, and it replaces the empty
            // address for the rest of this run.
            if(deviceIP.equals(""))
                deviceIP = Util.getDefaultGateway(cnt);

            if(sData!=null && !sData.equals("") && deviceIP!=null && !deviceIP.equals(""))
            {
                Log.i(TAG, "deviceIP:" + deviceIP);
                Log.i(TAG, "FW Upload Starting...");
                int iUploadResponse = HttpUploadADAS(sData, "http://" + deviceIP + "/" + DEVICE_SET_ADAS);
                Log.i(TAG, "FW Upload End");

                if(iUploadResponse == HttpURLConnection.HTTP_OK)
                    deviceSendStatus = "Y";
            }
            else
            {
                Log.i(TAG, "deviceIP is null");
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Posting from finally means the handler always gets a reply, even after an exception;
            // what is 1, and obj is "Y" or "N".
            Message msg = new Message();
            msg.what = 1;
            msg.obj = deviceSendStatus;
            hand.sendMessage(msg);
        }
    }
}
