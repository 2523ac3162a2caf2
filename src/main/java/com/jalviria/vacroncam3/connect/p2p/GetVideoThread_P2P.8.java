package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * P2P video worker. Among other things it reads lines from sockets, closes
 * the connections, frees codec and scaler resources, takes in frames for
 * hardware or software decoding, and records H.264 to file and MP4.
 */
public class GetVideoThread_P2P extends TimerTask
{	
	public HashMap<Integer, AV_CtrlList> ctrlList;
	
	public boolean HWDecoder;  // H/W Decode or S/W Decode
	private SurfaceView mSurfaceView;
	private MediaDecoder mDecoder;
	
	private FFmpegFrameRecorder recorder;
	private boolean isRecording = false;
	private String h264FileName;
    private FileOutputStream fos = null;
    private avformat.AVFormatContext avFormatContext;

    boolean haveIFrame = false;
	
	Handler handler;
	boolean isCalFPS = false;
	int Device_FPS;
	int PFrame_Gap;
	long frameCount = 0 ;
	boolean isErrRunRealy = false;
	
	Date d1;
	Date d2;
	long IFrame_DiffTime = 0;
	
	int HW_w=0,HW_h=0;
	int HWDecoderInitDelayTime;
			
	int outputWidth,outputHeight;
	
	Activity m_MainActivity = null;
	boolean isPBCall = false;
	Socket clientSocket,clientSocketXMStreaming;
	InputStream is,isXMStreaming;
	boolean initAV;
	int windotype1;

	/**
	 * Reads one byte at a time until a line feed, which is replaced by 0 and not counted. Returns
	 * the line length, or -1 on end of stream or any read error. If bufsize bytes arrive with no
	 * line feed, it returns bufsize and the buffer has no 0 terminator.
	 */
	int SocketRecvLine(InputStream is, byte[] buffer, int bufsize)
	{
		int i = 0;
		// Zeroing first keeps any shorter line zero-terminated after the loop.
		for (i = 0; i < bufsize; i++) // fill buffer with zeros
			buffer[i] = 0;
		
		i = 0;
		while (i < bufsize)
		{
			try {
				if (is.read(buffer, i, 1) > 0) {
					if (buffer[i] == (char)10)// line feed ends the line
					{
						buffer[i] = 0;
						break;
					} else if(buffer[i] != (char)13) {
						// a carriage return is overwritten by the next byte
						i++;
					}
				} else {
					return -1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return i;
	}
	
	void CloseConnection(){
		try{
			if(clientSocket!=null){
				if(!clientSocket.isOutputShutdown() && !clientSocket.isClosed())
					clientSocket.close();
					
				is=null;
				clientSocket=null;
			}
			
			if(clientSocketXMStreaming!=null){
				if(!clientSocketXMStreaming.isOutputShutdown())
					clientSocketXMStreaming.shutdownOutput();
				if(!clientSocketXMStreaming.isInputShutdown())
					clientSocketXMStreaming.shutdownInput();
				if(!clientSocketXMStreaming.isClosed())
					clientSocketXMStreaming.close();
				
				isXMStreaming=null;
				clientSocketXMStreaming=null;
			}
		}catch(Exception e){	
			// If the full shutdown sequence throws, these simply close and null both sockets so no
			// reference is kept.
			CloseConnection2();
			CloseConnection3();
			e.printStackTrace();
		}		
	}
	
	void CloseConnection2(){
		try{
			if(clientSocket!=null){
				if(!clientSocket.isClosed())
					clientSocket.close();
					
				is=null;
				clientSocket=null;
			}
		}catch(Exception e){	
			e.printStackTrace();
		}		
	}
	
	void CloseConnection3(){
		try{
			if(clientSocketXMStreaming!=null){
				if(!clientSocketXMStreaming.isClosed())
					clientSocketXMStreaming.close();
				
				isXMStreaming=null;
				clientSocketXMStreaming=null;
			}
		}catch(Exception e){	
			e.printStackTrace();
		}		
	}
	
	public String getMacAddress(Context context)
	{
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifi.getConnectionInfo().getMacAddress();
		// Drops the separators, so "aa:bb" becomes "aabb".
		String tmp[] = macAddress.split(":");

		macAddress="";
		for (String str : tmp) {
			macAddress=macAddress+str;
		}
		return macAddress;
	}	

	/**
	 * ifSaveVideo selects avformat_close_input; otherwise the format context is only freed with
	 * av_free.
	 */
	void FreeAV_Rtsp(boolean ifSaveVideo) {
		swscale.sws_freeContext(img_convert_ctx);
		img_convert_ctx = null;
		if(avPicture!=null){
			// Free the dest picture
			avcodec.avpicture_free(avPicture);
			avPicture 		= null;
		}
		
		if(picture!=null){
			// Free the YUV frame
			avutil.av_free(picture);
			picture = null;
		}

		if(c!=null){
			// Close the codec
			avcodec.avcodec_close(c);
			avutil.av_free(c);
			c= null;
		}

		if(avFormatContext!=null){
			if(ifSaveVideo){
				avformat.avformat_close_input(avFormatContext);
			}else{
				avutil.av_free(avFormatContext);
			}
			avFormatContext = null;
	    }
	}

	private void FreeAV(){
		// Close the codec
		if(c!=null){
			avcodec.avcodec_close(c);
			avutil.av_free(c);
			c= null;
		}
		
		// Free the YUV frame
		if(picture!=null){
			avutil.av_free(picture);
			picture = null;
		}
		
		// Free the dest picture
		if(avPicture!=null){
			avcodec.avpicture_free(avPicture);
			avPicture 		= null;
		}
		
		if(pic!=null){
			pic = null;
		}
		
		if(apic!=null){
			apic = null;
		}
	}
	private void setupScaler() {
        if (avPicture != null) {
            avcodec.avpicture_free(avPicture);
        }
        if(img_convert_ctx!=null) {
            swscale.sws_freeContext(img_convert_ctx);
        }

        // The old picture and scaler are freed first, so a size change reallocates rather than
        // reuses them. This needs c to be non-null with its size already set.
        avcodec.avpicture_alloc(avPicture, avutil.AV_PIX_FMT_RGB24, outputWidth, outputHeight);

        img_convert_ctx = swscale.sws_getContext(c.width(), c.height(), avutil.AV_PIX_FMT_YUV420P, outputWidth, outputHeight,
                avutil.AV_PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR, (swscale.SwsFilter) null, (swscale.SwsFilter) null, (double[]) null);
    }
	
	// Removes emulation prevention bytes (00 00 03 -> 00 00)
	private ByteArrayInputStream cleanBuffer(byte[] bb) {
        byte newBuf[] = new byte[bb.length];
        int nCount = 0;
        int nNewCount = 0;
        // A match consumes three input bytes and emits two, so nNewCount never exceeds the input
        // length.
        for (nCount = 0; nCount < bb.length - 2; nCount++) {
            if (
                    (bb[nCount+0] == 0) & 
                    (bb[nCount+1] == 0) & 
                    (bb[nCount+2] == 3)
                   ) {
            	newBuf[nNewCount] = 0; nNewCount++;
            	newBuf[nNewCount] = 0; nNewCount++;
                nCount += 2;
            } else {
            	newBuf[nNewCount] = bb[nCount]; nNewCount++;
            }
        }
        return new ByteArrayInputStream(newBuf, 0, nNewCount);
    }
	
	public void changeAV_265(){
		FreeAV();
		initAV= initAV(true);
		if(!initAV){
			Log.d("TAG","initAV err");
		}		
	}
	
	public void changeAV_265_P2P(int id){
		if(ctrlList.get(id) != null){
			ctrlList.get(id).changeAV_265();
		}		
	}
	
	
	int streamQuilaty = 0;
	public void UpdatFrame_DK_P2P(byte[] frame_DK_P2P, int bytes_DK_P2P, boolean islFrame, boolean isH265, String[] istr, int id, boolean issps,int mFramerate, String[] strArray){
		byte[] bytes = new byte[bytes_DK_P2P];
		
		// strArray needs at least three elements. This copy runs before the try, so a shorter
		// array throws out of the method.
		String data[] = {strArray[0],strArray[1],strArray[2]};
		try{	
			// With hardware decoding, only the channel whose id+1 equals windotype1 is decoded;
			// other channels return here.
			if(getIsRunning()==false || (HWDecoder && windotype1!=id+1)) {
				Log.i("TAG20221215","UpdatFrame_DK_P2P return ~~~~~~~~~~~~~~"+"ch = "+id);

				return;
			}
			System.arraycopy(frame_DK_P2P, 0, bytes, 0, bytes_DK_P2P);
			int vdStartLen =5;
			byte[] vd_head = new byte[vdStartLen];
			// Frames shorter than five bytes throw here and end up in the catch below, which drops
			// the frame.
			for(int i=0; i<vdStartLen; i++){
				vd_head[i] = bytes[i];
			}
			String vd_headStr =Util.byteArrayToHexString(vd_head);

			if(isH265 == false){
				// For H.264 only, frames starting with either of these five-byte headers are
				// dropped before decoding or recording.
				if(vd_headStr.equals("0000000140") || vd_headStr.equals("0000000102") ){
					return;
				}
				
			}
			
			if(islFrame == true){		
				
				if(HWDecoder){
					Activity activity = m_MainActivity;
					if(activity != null){
						String nowP = activity.getClass().getSimpleName();

						if(nowP.equals("DeviceControlActivity")){

							mSurfaceView = ((DeviceControlActivity)m_MainActivity).getCurrVideoView().getSurfaceView();


							// A new decoder is bound to the current view's surface on every
							// I-frame. Message 3 is posted and the thread waits 100 ms before
							// createDecoder runs below.
							mDecoder = new MediaDecoder(mSurfaceView.getHolder(), 0, 0);
							Log.i("TAG20221215", "SET mDecoder SET_HW_PARAMS_Handler~~~~~~~~~~~~~~");
							Message m = new Message();
							m.what = 3; // set hardware decoder parameters
							handler.sendMessage(m);
							Thread.sleep(100);
						}
					}

				}
				int width_DK_P2P = 0,height_DK_P2P = 0;
				if(isH265 == false && issps){
					ByteBuffer buf = ByteBuffer.wrap(bytes);
					ByteBuffer segment = H264Utils.nextNALUnit(buf);
					// NAL unit type 7 is the sequence parameter set
					if(segment != null && NALUnit.read(segment).type.getValue() == 7){
						SeqParameterSet sps = SeqParameterSet.read(segment);
						int width_mbs = sps.pic_width_in_mbs_minus1 + 1;
                        int height_mbs = sps.pic_height_in_map_units_minus1 + 1;
						// Each macroblock is 16 pixels, so a width of 79+1 gives 1280 and a height
						// of 44+1 gives 720. No cropping is applied, so a stream coded with 68
						// rows reports 1088, not 1080.
						width_DK_P2P = width_mbs << 4;
						height_DK_P2P = height_mbs << 4;
					}

					// Falls back to istr when no SPS was parsed. A non-numeric istr value throws,
					// and the outer catch drops the frame.
					if((width_DK_P2P == 0 || height_DK_P2P==0) &&
						 istr!=null && Integer.valueOf(istr[0]) >0 && Integer.valueOf(istr[1]) >0){
						width_DK_P2P = Integer.valueOf(istr[0]);
						height_DK_P2P = Integer.valueOf(istr[1]);
					}

				}else{
					try{
						if(istr!=null && Integer.valueOf(istr[0]) >0 && Integer.valueOf(istr[1]) >0){
							width_DK_P2P = Integer.valueOf(istr[0]);
							height_DK_P2P = Integer.valueOf(istr[1]);
						}

					}catch(Exception e){

					}

				}
				if(width_DK_P2P >0 || height_DK_P2P > 0){
					Log.i("TAG","width:"+width_DK_P2P+",Height:"+height_DK_P2P);
				}else{
					width_DK_P2P = 0;
					height_DK_P2P=0;
				}
									
				if(width_DK_P2P>0 || height_DK_P2P>0 ){
					HW_w=width_DK_P2P;
					HW_h=height_DK_P2P;
					
					if(HWDecoder){
						if(isH265){
							mDecoder.createDecoderH265(width_DK_P2P, height_DK_P2P);
						}else {
							mDecoder.createDecoder(width_DK_P2P, height_DK_P2P);
						}
	
						try {
							Thread.sleep(HWDecoderInitDelayTime);
						} catch (Exception e) {
						}
					}else{
						if(ctrlList.get(id) != null) {
							Log.d("TAGctrlList","ch = "+id+"   framerate ="+mFramerate);
							ctrlList.get(id).setAvCodecContextWH(width_DK_P2P, height_DK_P2P);
							ctrlList.get(id).setFramerate(mFramerate);
							ctrlList.get(id).setHandler(handler);
						}
					}
				}
			}
			
			if(HWDecoder){
				if(islFrame){
					// Retries the I-frame up to 10000 times until the decoder accepts it, with no
					// pause between tries. It stops early if streamQuilaty becomes non-zero.
					for(int i=0; i<10000; i++) {
						if(HWDecoder && streamQuilaty==0){
							if(mDecoder.doDecode(bytes, bytes_DK_P2P)){
								break;
							}
						} else {
							break;
						}
					}

					if(m_MainActivity !=null){
						String nowP = m_MainActivity.getClass().getSimpleName();

						if(nowP.equals("DeviceControlActivity")) {
							Log.i("TAG20221215", "SHOW_HW_Handler~~~~~~~~~~~~~~");
							Message m = new Message();
							m.what = 4; // show hardware decoded video
							handler.sendMessage(m);

							Log.i("TAG20221215", "STOP_RELAY_Handler~~~~~~~~~~~~~~");
							m = new Message();
							// After the first I-frame is shown, the relay is stopped and
							// isErrRunRealy is set.
							m.what = 210; // stop relay
							handler.sendMessage(m);
							isErrRunRealy = true;
						}
					}
				}else {

					mDecoder.doDecode(bytes, bytes_DK_P2P);
				}
				if(islFrame) {
					Message m = new Message();
					m.what = 2; // notify the handler of a new I-frame
					handler.sendMessage(m);
				}
				if(isRecording)
				{
					// Recording starts at the first IDR slice so the .h264 file opens with a
					// decodable frame. Once haveIFrame is set, every later frame is written.
					if(haveIFrame)
					{
						wirteToH264File(bytes, bytes_DK_P2P);
					}
					else
					{
						if(H264Utils.idrSlice(ByteBuffer.wrap(bytes)) == true)
						{
							wirteToH264File(bytes, bytes_DK_P2P);
							haveIFrame = true;
						}
					}
				}
			}else {
									
				// Software decoding is delegated to the per-channel control entry, keyed by id.
				if(ctrlList.get(id) != null) {
					ctrlList.get(id).setFreamDate(bytes,bytes_DK_P2P,data);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
			Log.d("TAG","UpdatFrame_DK_P2P err");
		}
	}

	String[] getAvCodecContextWHForDK(int val_DK){
		// Codes not listed fall to 320x240. Results are strings because callers pass them as istr.
		String[] wandh = {"352","288"};
		Log.i("TAG","~~~~~~ val:" + val_DK);
		try {
			switch (val_DK) {
				case 1: // 352 * 240
					wandh[0] = "352";
					wandh[1] = "240";	                	
				break;
				
				case 2: // 352 * 288
					wandh[0] = "352";
					wandh[1] = "288";	                	
				break;
				
				case 3: // 640 * 480
					wandh[0] = "640";
					wandh[1] = "480";	                	
				break;
				
				case 4: // 720 * 480
					wandh[0] = "720";
					wandh[1] = "480";	                	
				break;
				
				case 5: // 1280 * 720
					wandh[0] = "1280";
					wandh[1] = "720";	                	
					break;
					
				case 13: // 480 * 270
					wandh[0] = "480";
					wandh[1] = "270";	                	
					break;
				case 19: // 640 * 360
					wandh[0] = "640";
					wandh[1] = "360";	                	
					break;
				default:
					wandh[0] = "320";
					wandh[1] = "240";	
		            break;
			}
		}catch (Exception e) {
			e.getStackTrace();
			Log.i("Err","SetAvCodecContextWHForVDVR err");
		} 
				
		return wandh;
	}

	public void UpdatFrame_IPCAM_P2P(byte[] data, int bytesize, boolean iFrame)
	{
		if(iFrame == true) {
			ByteBuffer buf = ByteBuffer.wrap(data);
			ByteBuffer segment = H264Utils.nextNALUnit(buf);
	
			int width_DK_P2P = 0,height_DK_P2P = 0;
			// NAL unit type 7 is the sequence parameter set
			if(segment != null && NALUnit.read(segment).type.getValue() == 7) {     
				SeqParameterSet sps = SeqParameterSet.read(segment);
				
				int width_mbs = sps.pic_width_in_mbs_minus1 + 1;
                int height_mbs = sps.pic_height_in_map_units_minus1 + 1;
                width_DK_P2P = width_mbs << 4;
                height_DK_P2P = height_mbs << 4;
				
			}
			if(width_DK_P2P >0 || height_DK_P2P > 0){
				Log.i("TAG","width:"+width_DK_P2P+",Height:"+height_DK_P2P);
			}else{
				width_DK_P2P = 0;
				height_DK_P2P=0;
			}
									
			if(width_DK_P2P>0 || height_DK_P2P>0 ){
				HW_w=width_DK_P2P;
				HW_h=height_DK_P2P;
				
				if(HWDecoder){
					mDecoder.createDecoder(width_DK_P2P, height_DK_P2P);
					try {
						Thread.sleep(HWDecoderInitDelayTime);
					} catch (Exception e) {
					}
				}else{
					setAvCodecContextWH(width_DK_P2P,height_DK_P2P);
				}
			}
		}
		if(HWDecoder){
			if(iFrame){
				for(int i=0; i<10000; i++) {	
					if(mDecoder.doDecode(data, bytesize)){
						break;
					}
				}
			}else {
				mDecoder.doDecode(data, bytesize);
			}
			if(iFrame)
			{
						
				Message m = new Message();
				m.what = 2; // notify the handler of a new I-frame
				handler.sendMessage(m);
			}
			if(isRecording)
			{
				if(haveIFrame)
				{
					wirteToH264File(data, bytesize);							
				}
				else 
				{			            		
					if(H264Utils.idrSlice(ByteBuffer.wrap(data)) == true)
					{
						wirteToH264File(data, bytesize);		            					
						haveIFrame = true;
					}
				}
			}
		}else { /****************S/W Decode				*************************************/	  								
			UpdateFrame(data, bytesize);
		}
	}
	
	
	/******************	S/W Decode	support NK-700 , PC-200			*************************************/		
	avcodec.AVCodecContext c;
	avutil.AVFrame picture;
	PointerPointer pic;
	PointerPointer apic;
	avcodec.AVPicture avPicture;
	swscale.SwsContext img_convert_ctx;
	/**
	 * Software decode path. It needs c, picture, pic, apic, avPicture and img_convert_ctx already
	 * set up.
	 */
	private void UpdateFrame(byte[] data, int bytesize) {    
		if(isCalFPS==false){
			d1 = new Date();
		}

		try{
			BytePointer bp = new BytePointer(data);		
			avcodec.AVPacket packet = new avcodec.AVPacket();

			avcodec.av_init_packet(packet);
			packet.data(bp);
			packet.size(bytesize);

			int gotFrame[] = {0};
			int offset = 0;

			while (packet.size() > 0)
			{
				// One packet may hold several frames, so the pointer advances by the bytes
				// consumed each time. For example, 5000 bytes with 3000 consumed leaves size 2000
				// at offset 3000. A result of 0 or less discards the rest.
				int status_NK = avcodec.avcodec_decode_video2(c, picture, gotFrame, packet);
				if(status_NK<=0){
					break;
				}
				int w = c.width(); 
				int h = c.height();

				// The scaler is rebuilt whenever the decoded size differs from the output size.
				if(w!=outputWidth||h!=outputHeight) {
					setAvCodecContextWH(w,h);
				}
				offset += status_NK;
				packet.size(packet.size() - status_NK);
				packet.data(bp.position(offset));
			}
			
			if(checkIsIPCAM_NK700_PC200()){
				Bitmap bitmap = convertFrameToRGBBitmap();
				if(bitmap!=null && isPBCall==true) 
				{
				}


				if(isCalFPS==false && H264Utils.idrSlice(ByteBuffer.wrap(data)) == true) {
					if(frameCount>0){
						d2 = new Date();					
						IFrame_DiffTime =d2.getTime()-d1.getTime();
						// The difference is capped at 1000 ms, so Device_FPS is at least 1. A 40
						// ms difference gives 25, and a 0 ms difference throws
						// ArithmeticException, which is caught below with isCalFPS left false.
						if(IFrame_DiffTime>1000){
							IFrame_DiffTime = 1000;
						}
						Device_FPS = Math.round((1000/IFrame_DiffTime));
						if(frameCount>Device_FPS){
							// Integer division, so 300 frames at 25 fps gives 12 and round has no
							// effect.
							PFrame_Gap = Math.round((frameCount/Device_FPS));
						}else{
							PFrame_Gap = (int) frameCount;
						}
						isCalFPS = true;
					}
				}
				
				frameCount++;
				// The counter wraps to 0 after passing 1000.
				if(frameCount>1000){
					frameCount=0;
				}
			}
			else {// --------------------------- S/W PB
				if(gotFrame[0] > 0) {
					Bitmap bitmap = convertFrameToRGBBitmap();
					if(bitmap!=null && isPBCall ==true) {
					}
		        }else 
		        	Log.d("TAG","GG ~~~~~ frameFinished[0]  = " +gotFrame[0]);
			}
			
			System.gc();
		}catch(Exception e){
			Log.d("TAG","UpdateFrame err");
		}
		
	}
	Bitmap convertFrameToRGBBitmap(){
		Bitmap bitmap =null;		
		try{
			int w = c.width(); 
			int h = c.height();
			swscale.sws_scale(img_convert_ctx, pic, picture.linesize(),0, h, apic, avPicture.linesize());
			
			// linesize can exceed w*3 because of row padding, so the byte array holds padded rows.
			// A 1280-wide RGB24 row is at least 3840 bytes.
			int len = avPicture.linesize(0)*h;
			byte[] data = new byte[len];
			avPicture.data(0).get(data, 0, len);
			
			bitmap = new MyBitmap().createMyBitmap(data, w, h);
		}catch(Exception e){
			System.gc();
			e.getStackTrace();
		}
		return bitmap;
	}
	
	private void createH264File(String fileName,File H264File) {
    	// A file is opened only when none is open, so the inner close is never reached.
    	if(fos==null) {
	    	h264FileName = fileName;
	    	Log.i("TAG", "Create H264 File:"+h264FileName+".h264");
	    	try {
                if(fos!=null)
                {
                    fos.close();
                    fos = null;
                }
	    		fos = new FileOutputStream(H264File);
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
    /**
     * Every frame is flushed immediately, so the file holds all frames written so far even if the
     * app stops abruptly. Nothing is written while fos is null.
     */
    private void wirteToH264File(byte[] data,int len) {
    	try {
	    	if(fos!=null) {
	    		fos.write(data, 0, len);
	    		fos.flush();
	    	}
    	} catch (Exception e ) {
			e.printStackTrace();
			Log.e("TAG", "wirteToH264File:"+e.getMessage());
    	}
    }
	private void saveToMP4(String filename,String filenameMp4) {
    	try {
	    	if(fos!=null) {
	    		// The raw stream must be closed before it is read back as a track.
	    		fos.flush();
	    		fos.close();
	    		fos = null;
	    	}
	    	
			String dirFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronViewer/videos";
            File dir = new File(dirFile);
            File file = new File(dir,filename);	    	
            File fileMp4 = new File(dir,filenameMp4);
            if(file.exists()) {
		        H264TrackImpl h264Track = null;
		        FileDataSourceImpl fileDataSource = new FileDataSourceImpl(file);
		        h264Track = new H264TrackImpl(fileDataSource);
		        
		        Movie movie = new Movie();
				movie.addTrack(h264Track);
		        
				Container out = new DefaultMp4Builder().build(movie);		
				FileOutputStream fos = new FileOutputStream(fileMp4);
				WritableByteChannel fc = fos.getChannel();
				out.writeContainer(fc);
				fos.close();                
				fileDataSource.close();
				// The raw .h264 file is deleted only after the MP4 has been written. Any failure
				// leaves it in place.
				file.delete();
				Log.i("TAG", "saveToMP4 Success!!");
            } else {
            	Log.i("TAG", "saveToMP4 filename:"+filename+" Not Found!!");
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		Log.e("TAG", "saveToMP4:"+e.getMessage());
    	}
    }

    public boolean startRecordingToFile() {
		boolean success = false;
		try {
	    	String dirFile;
	        dirFile = Environment.getExternalStorageDirectory().getAbsolutePath()+"/VacronViewer/videos";
	        File dir = new File(dirFile);
	        if(!dir.exists()) {
	        	dir.mkdirs();
	        }
	        
	    	Calendar c = Calendar.getInstance();
	        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			
			// Only the directory and flag are set here. Frames reach disk once createH264File has
			// opened fos.
			isRecording = true;
			success = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			recorder = null;
		} 
		return success;
    }
    
}
