package com.jalviria.vacroncam3.ui.home.control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.AISetting;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.adas.ADASBaseAdapter;
import com.jalviria.vacroncam3.tool.adas.ADASUpload;
import com.jalviria.vacroncam3.tool.adas.ADAS_CalibrationView;
import com.jalviria.vacroncam3.tool.adas.DSM_CalibrationView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    DeviceManagement deviceManagement = null;

    private boolean bGuest_Login = false;
    ImageView[] iv_cl_control;
    ImageButton[] ib_cl_control;
    TextView tv_Control_name;
    TextView[] tv_cl_control;
    int[] controlBtnType;
    Uri imageURI;
    File mOutputFile;
    public GetVideoThread_P2P m_videoThread_P2P;
    MyVideoView currVideoView;
    MyBaseAdapterSET mbaSET;

    LinearLayout llCalibration;
    ListView lvViewSET;

    MyBaseAdapterSET mbaSETConnect;
    ArrayList<String[]> lvViewSETConnectDate = new ArrayList<>();

    int listViewType;

    ADASBaseAdapter adasBASet;

    Button btn_SETSave;


    View view_faceUploadImage;

    private HashMap<String, String> adasData = new HashMap<>();

    boolean isGMS_Device_Setting;
    boolean isDSM_CalibrationView;
    ADAS_CalibrationView adasCalibrationView;
    DSM_CalibrationView dsmCalibrationView;
    public MyVideoView getCurrVideoView() {
        return currVideoView;
    }

    private Handler handlerADAS;

    public void setShootEnabled(boolean enable) {
        int index=-1;
        // Only the first button of type 1 is affected. The three view arrays share indexes with
        // controlBtnType.
        for(int i=0; i<controlBtnType.length;i++)
        {
            // button type 1 is the shoot button
            if(controlBtnType[i]== 1){
                index=i;
                break;
            }
        }
        if(index == -1){
            return;
        }

        iv_cl_control[index].setEnabled(enable);
        ib_cl_control[index].setEnabled(enable);
        tv_cl_control[index].setEnabled(enable);
    }

    int scrollPos, scrollTop;
    public class getMicAudio extends Thread
    {
        final int sampleRate = 8000;
        boolean isRuning = false;
        final int Audio_Format_channelConfig = AudioFormat.CHANNEL_IN_MONO;//单声道
        final int Audio_Format_bitSize = AudioFormat.ENCODING_PCM_16BIT;
        /**
         * This is 320 samples per read. At 8000 Hz mono that is 320 / 8000 = 40 ms of audio per
         * frame.
         */
        int radSize = 320;
        G711UCodec g711u;
        int recordBufSize = 0;
        int callCh = 0;

        public getMicAudio(int callCh){
            super();
            this.callCh = callCh;
        }
        public void setIsRuning(boolean isRuning) {
            this.isRuning = isRuning;
        }
        @Override
        public void run() {
            try
            {
                // The recorder lives on the activity, not the thread, so a recorder left by an
                // earlier call is stopped and released first. Only one holds the mic at a time.
                if(DeviceControlActivity.this.audioRecord != null)
                {
                    DeviceControlActivity.this.audioRecord.stop();
                    DeviceControlActivity.this.audioRecord.release();
                    DeviceControlActivity.this.audioRecord = null;
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                recordBufSize = AudioRecord.getMinBufferSize(sampleRate,
                        Audio_Format_channelConfig, Audio_Format_bitSize);
                DeviceControlActivity.this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        Audio_Format_channelConfig, Audio_Format_bitSize, recordBufSize);
                DeviceControlActivity.this.audioRecord.startRecording();
                // This is set only after recording has started. A setIsRuning(false) made before
                // this point is overwritten.
                isRuning = true;
                short[] buffer = new short[radSize];

                // isOpenVoice is a Boolean, so it must be set before the thread starts. A null
                // value throws on unboxing, and the outer catch ends the thread.
                if(DeviceControlActivity.this.m_videoThread_P2P != null &&  !DeviceControlActivity.this.isRunRelay && DeviceControlActivity.this.isOpenVoice)
                {
                    DeviceControlActivity.this.m_videoThread_P2P.reSetCall(callCh);
                }
                // The loop ends when setIsRuning(false) is called, a relay starts, the video
                // thread is cleared or voice is turned off. Each check is repeated on every 40 ms
                // frame.
                while (isRuning && !DeviceControlActivity.this.isRunRelay && DeviceControlActivity.this.m_videoThread_P2P != null && DeviceControlActivity.this.isOpenVoice)
                {
                    int bufferReadResult = DeviceControlActivity.this.audioRecord.read(buffer, 0, buffer.length);

                    if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult)
                    {
                        try
                        {
                            if(g711u == null)
                            {
                                g711u = new G711UCodec();
                            }
                            // G.711 µ-law gives one byte per 16-bit sample, so 320 samples read
                            // become 320 bytes.
                            byte g711uBuffer[] = new byte[bufferReadResult];
                            g711u.encode(buffer,bufferReadResult,g711uBuffer,0);

                            // This is checked again after the blocking read, so a frame captured
                            // just as a relay starts or voice closes is not sent.
                            if(!DeviceControlActivity.this.isRunRelay && DeviceControlActivity.this.isOpenVoice)
                            {
                                DeviceControlActivity.this.m_videoThread_P2P.sendCallData(g711uBuffer, false);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // This runs after a normal exit and after any exception, so the mic is always released
            // when the thread ends.
            if(DeviceControlActivity.this.audioRecord != null)
            {
                DeviceControlActivity.this.audioRecord.stop();
                DeviceControlActivity.this.audioRecord.release();
                DeviceControlActivity.this.audioRecord = null;
            }

            if(g711u != null)
            {
                g711u = null;
            }
        }

        String TdeviceId = "";
        String TserverIP = "";
        int TserverPort = 0 ;
        String TserverAccount = "";
        String TserverPassword = "";

    }
    AudioRecord audioRecord;
    boolean isRunRelay;
    Boolean isOpenVoice;
    public void setIsOpenPush(boolean openPush)
    {
        mbaSETConnect.setArrayData(DeviceControlActivity.this.lvViewSETConnectDate);
        mbaSETConnect.notifyDataSetChanged();
    }


    private String[] getIO_BtnName(){
        // These are the defaults, used when no stored list exists or no entry matches the device.
        String[] ioName = { getResources().getString(R.string.cl_bt_1),
                getResources().getString(R.string.cl_bt_2),
                getResources().getString(R.string.cl_bt_3),
                getResources().getString(R.string.cl_bt_4) };

        ArrayList<HashMap<String, String>> jsonArray = new ArrayList<>();
        String data = "";

        if(bGuest_Login){
            data = AccountManagementUtil.getGuestIONameList(DeviceControlActivity.this);
        }
        else{
            data = AccountManagementUtil.getAccountIONameList(DeviceControlActivity.this, Home_Fragment.user_account);
        }

        if (data != null && !data.equals("")) {
            try {
                JSONArray jarr = new JSONArray(data);
                HashMap<String, String> ioNameMap = new HashMap<>();
                for (int j = 0; j < jarr.length(); j++) {
                    // Each element is parsed from its string form, so it may be an object or a
                    // string holding JSON.
                    JSONObject content =  new JSONObject(jarr.getString(j));

                    if (content != JSONObject.NULL) {
                        ioNameMap = AccountManagementUtil.toMap(content);
                        jsonArray.add(ioNameMap);
                    }
                }

                if(jsonArray.size()>0){
                    for(int i=0;i<jsonArray.size();i++) {
                        HashMap<String, String> m = jsonArray.get(i);
                        // The first entry for this device's serial replaces all four names. A
                        // missing IO_NAME_n leaves null in that slot. An entry without SERIAL_NO
                        // throws, and the default names are kept.
                        if(m.get("SERIAL_NO").equals(deviceManagement.getSerial_NO())){
                            for(int k=0;k<4;k++) {
                                int index = k+1;
                                ioName[k] =  m.get("IO_NAME_" + index);
                            }
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ioName;
    }

    private ArrayList<String> initDIRDataList(String dirItem) {
        ArrayList<String> dataList = new ArrayList<>();
        try {
            dataList.clear();
            java.io.File f = new File(dirItem);
            if (!f.exists())
                f.mkdirs();

            // Files inside a missing directory: it is created first, so a new directory gives an
            // empty list. Only plain files are listed, by name. If listing fails, the catch
            // returns what was collected so far.
            if (f.exists() && f.length() > 0) {
                Log.d("TAG", "initDIRDataList");
            }

            File[] files = f.listFiles();
            for (java.io.File item : files) {
                if (item.isFile()) {
                    dataList.add(item.getName());
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
        return dataList;
    }
    private void cropFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 110);
    }
    private void cropFromTake() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 marks the camera permission request. Without it the camera is
                    // not opened.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            2);
                } else {
                    openCamera();
                }
            } else {
                openCamera();
            }
        }
        catch (Exception e){
            Log.d("TAG","");
        }
    }

    private void openCamera() {
        try {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // imageURI must be set before this call, since the camera writes the photo there.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
            startActivityForResult(intent, 111);
        } catch (Exception e) {

        }
    }

    private void clipPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the crop app gets read and write access to the URI through these flags.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // A 9:16 ratio matches the 1080 x 1920 output, since 1080 / 1920 = 9 / 16.
        intent.putExtra("aspectX",9);
        intent.putExtra("aspectY",16);

        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 1920);

        intent.putExtra("scale", true);

        String faceFilePath = createFaceFile();

        // The file is named by the current time in milliseconds. mOutputFile is overwritten on
        // each call and points at the latest crop target.
        mOutputFile = new File(faceFilePath, System.currentTimeMillis()+ ".jpg");

        Uri outputUri = Uri.fromFile(mOutputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);


        startActivityForResult(intent, 112);
    }
    private String createFaceFile(){
        String fileDIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/"
                + getPackageName() + "/FaceFile";

        File file = new File(fileDIR);
        if (!file.exists())
            file.mkdirs();

        return fileDIR;
    }
    private void deleteFaceFile(String delPath){
        try {
            File delFile = new File(delPath);
            // Children are removed first because File.delete fails on a non-empty directory.
            // Errors are ignored.
            if (delFile.isDirectory()) {

                File[] files = delFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFaceFile(files[i].getAbsolutePath());
                }
                delFile.delete();
            } else if (delFile.exists()) {
                delFile.delete();
            }
        }
        catch(Exception e){
        }
    }
    private void showFaceImage(Bitmap photoBmp){
        // A null bitmap saves no file, but the dialog is still created or updated with it.
        if (photoBmp != null) {

            Bitmap compositeBmp = AISetting.getCompositeBitmap(photoBmp);

            String faceFilePath = createFaceFile();
            mOutputFile = new File(faceFilePath, System.currentTimeMillis() + ".jpg");

            AISetting.saveBitmap(compositeBmp, mOutputFile);


        }

        if(view_faceUploadImage == null){
            CreateDialogFaceUploadImage(photoBmp);
        }
        else {
            try {
                ImageView iv_face = (ImageView) view_faceUploadImage.findViewById(R.id.iv_face);
                iv_face.setImageBitmap(photoBmp);
            }
            catch (Exception e){

            }
        }


        // The image is kept and saved even below 500 px on either side. The user only gets a
        // warning.
        if(photoBmp!= null && (photoBmp.getWidth() < 500 ||photoBmp.getHeight() < 500) )
        {
            new AlertDialog.Builder(DeviceControlActivity.this).setCancelable(false).setTitle(getResources().getString(R.string.Msg))
                    .setMessage(getResources().getString(R.string.upload_face_image_small))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
        }
    }
    private void uploadADADData(){
        isDSM_CalibrationView = false;

        String data = adasBASet.getSData();

        // The upload runs on its own thread and reports back through handlerADAS.
        ADASUpload adasUpload = new ADASUpload(data,DeviceControlActivity.this,handlerADAS,
                deviceManagement.getIp(),deviceManagement.getAcc(),deviceManagement.getPwd());
        adasUpload.start();

    }

    /**
     * Each item is expected as "key=value". Items without exactly one '=' are skipped, including
     * values that contain '='. Values are merged into adasData and overwrite earlier keys, but
     * only this call's keys are shown.
     */
    private void setADASData(ArrayList<String> array){
        ArrayList<String> keyArr = new ArrayList<>(array);
        ArrayList<String> newKeyArr = new ArrayList<>();

        for(String str : keyArr){
            String[] sArr = str.split("=");

            if(sArr!=null && sArr.length==2){
                adasData.put(sArr[0],sArr[1]);
                newKeyArr.add(sArr[0]);
            }
        }

        toADASView(newKeyArr);
    }
    void toADASView(ArrayList<String> keys){

        llCalibration.setVisibility(View.VISIBLE);
        tv_Control_name.setText(getResources().getString(R.string.set_wifi_adas));
        // Type 2 marks the ADAS list. toControlSetView checks it to decide on restoring scroll.
        listViewType = 2;
        lvViewSET.setAdapter(adasBASet);
        lvViewSET.setDividerHeight(5);
        adasBASet.setArrayData(adasData,keys);
        adasBASet.notifyDataSetChanged();
        btn_SETSave.setVisibility(View.VISIBLE);
    }
    void toControlSetView(){
        // This is read before listViewType is reset, so the saved scroll position is restored only
        // when leaving the ADAS list.
        boolean isRead = listViewType==2;
        setControlBarEnabled(true);
        dsmCalibrationView.setVisibility(View.GONE);
        adasCalibrationView.setVisibility(View.GONE);
        llCalibration.setVisibility(View.GONE);
        tv_Control_name.setText(getResources().getString(R.string.control_set));
        btn_SETSave.setVisibility(View.GONE);
        listViewType =0;
        isGMS_Device_Setting = false;
        lvViewSET.setAdapter(mbaSET);
        lvViewSET.setDividerHeight(0);
        mbaSET.notifyDataSetChanged();
        if(isRead){
            lvViewSET.setSelectionFromTop(scrollPos, scrollTop);
        }
    }

    void showToast(String msg){
        Toast.makeText(DeviceControlActivity.this,msg,Toast.LENGTH_SHORT).show();
    }

}
