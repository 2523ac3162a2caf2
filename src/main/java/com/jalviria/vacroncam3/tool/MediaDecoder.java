/*
 * Decodes H.264 or H.265 frames straight onto a SurfaceHolder's Surface with a MediaCodec.
 * Construct it with the holder, call createDecoder or createDecoderH265 with the video size, feed
 * frames through doDecode (live) or doDecode_PB (playback), then call release. Both decode methods
 * return false while no codec exists. The screen size is only logged, and captureImage always
 * returns null.
 */
package com.jalviria.vacroncam3.tool;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaDecoder
{
	private MediaCodec mCodec = null;
	private MediaFormat mFormat = null;
	private Surface mSurface = null;
	private SurfaceHolder holder = null;
	private ByteBuffer[] mCodecInputBuffers = null;
	private ByteBuffer[] mCodecOutputBuffers = null;
	private MediaCodec.BufferInfo mInfo = null;
	private byte[] outData = null;
	
	private int sWidth = 0;
	private int sHeight = 0;
	private int vWidth = 0;
	private int vHeight = 0;
	
	
	public MediaDecoder(SurfaceHolder _holder,int _sWidth,int _sHeight)
	{
		holder = _holder;
		mSurface = holder.getSurface();
		holder.setSizeFromLayout();
		
		sWidth = _sWidth;
		sHeight = _sHeight;
	}
	
	/**
	 * Returns false if creating, configuring or starting the codec throws. The decoder renders to
	 * mSurface, so the holder's surface must exist by then.
	 */
	public boolean createDecoder(int _VideoWidth,int _VideoHeight)
	{
		boolean rtn = true;
		vWidth = _VideoWidth;
		vHeight = _VideoHeight;
		
		Log.i("TAG", "createDecoder-- sWidth:" + sWidth + ",sHeight:" + sHeight);
		Log.i("TAG", "createDecoder-- vWidth:" + vWidth + ",vHeight:" + vHeight);
		
		try
		{
			mCodec = MediaCodec.createDecoderByType("video/avc");
			mFormat = MediaFormat.createVideoFormat("video/avc", vWidth, vHeight);
			
			mInfo = new MediaCodec.BufferInfo();
			mCodec.configure(mFormat, mSurface, null, 0);
			// Decoded frames are scaled to fill the surface, whatever the video size.
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mCodec.start();
		}
		catch (Exception e)
		{
			rtn = false;
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	
	
	/**
	 * Same steps as createDecoder, with the "video/hevc" MIME type.
	 */
	public boolean createDecoderH265(int _VideoWidth,int _VideoHeight){

		boolean rtn = true;
		vWidth = _VideoWidth;
		vHeight = _VideoHeight;


		try
		{
			mCodec = MediaCodec.createDecoderByType("video/hevc");
			mFormat = MediaFormat.createVideoFormat("video/hevc", vWidth, vHeight);

			mInfo = new MediaCodec.BufferInfo();
			mCodec.configure(mFormat, mSurface, null, 0);
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mCodec.start();
		}
		catch (Exception e)
		{
			rtn = false;
			e.printStackTrace();
		}

		return rtn;
	}
	
	 /**
	  * Feeds one frame, taking len bytes from buf, and waits up to 10 ms per dequeue. There are at
	  * most two usable input attempts and up to four output polls. Returns true only if at least
	  * one frame was rendered. A len larger than the input buffer throws, and the catch turns that
	  * into false.
	  */
	 public boolean doDecode(byte[] buf,int len)
	 {
		 boolean rtn = false;
		 try
		 {
			 if(mCodec != null)
			 {

			 }
			 else
			 {
				 Log.i("TAG", "mCodec is null");
				 return rtn;
			 }
			 
			 mCodecInputBuffers = mCodec.getInputBuffers();
			 int inputBufIndex = mCodec.dequeueInputBuffer(10000);
			 
			 // The first pass uses the index from above. If that was negative, one more dequeue is
			 // tried and the second pass uses it.
			 for(int i=0;i<2;i++)
			 {
				 if (inputBufIndex >= 0)
				 {
					 ByteBuffer inputBuf = mCodecInputBuffers[inputBufIndex];
					 ((Buffer) inputBuf).clear();
					 inputBuf.put(buf, 0, len);
					 
					 mCodec.queueInputBuffer(inputBufIndex, 0, len, System.currentTimeMillis(), 0);
					 
					 int outputBufIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
					 if(outputBufIndex < 0)
					 {
						 for(int j=0;j<3;j++)
						 {
							 outputBufIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
							 if(outputBufIndex >= 0)
							 {
								 break;
							 }
						 }
					 }
					 
					 // Every ready output buffer is rendered to the surface (release with true)
					 // before returning, so a backlog is drained in one call.
					 while (outputBufIndex >= 0)
					 {
						 mCodec.releaseOutputBuffer(outputBufIndex, true);
						 outputBufIndex = mCodec.dequeueOutputBuffer(mInfo, 10000); 
						 rtn = true;
					 }
					 
					 // Only one frame is queued per call, whichever pass succeeds.
					 break;
				 }
				 else
				 {
					 inputBufIndex = mCodec.dequeueInputBuffer(10000);
				 }
			 }
			 
			 
		 }catch (Exception e){
			 e.printStackTrace();
			 Log.e("TAG03", "M：doDecode Exception:" + e.getMessage());
		 }
		 
		 return rtn;
	 }
	 
	 
	 /**
	  * Playback variant: a len of 0 or less skips input and only tries to render pending output,
	  * which lets the caller flush. It renders at most one frame and returns true only if it did.
	  * Unlike doDecode, it has no catch, so codec exceptions reach the caller.
	  */
	 public boolean doDecode_PB(byte[] buf,int len)
	 {
		 boolean rtn = true;
		 
		 
		 if(mCodec != null)
		 {
			 
		 }
		 else
		 {
			 Log.i("TAG", "mCodec is null");
			 return false;
		 }
		 
		 mCodecInputBuffers = mCodec.getInputBuffers();
		 int inputBufIndex = len > 0 ? mCodec.dequeueInputBuffer(10000) : -1;
		 int outputBufIndex = -1;
		 
		 if (inputBufIndex >= 0)
		 {
		   ByteBuffer inputBuf = mCodecInputBuffers[inputBufIndex];
		   ((Buffer) inputBuf).clear();
		   if(len > 0)
		   {
			   inputBuf.put(buf, 0, len);
			   mCodec.queueInputBuffer(inputBufIndex, 0, len, System.currentTimeMillis(), 0);
		   }
		   
		   outputBufIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
		 }
		 
		 // A second 10 ms output poll runs when input was skipped or the first poll came back
		 // empty.
		 if(outputBufIndex < 0)
		 {
		     outputBufIndex = mCodec.dequeueOutputBuffer(mInfo, 10000);
		 }
		 

		 if(outputBufIndex >= 0)
		 {
			 mCodec.releaseOutputBuffer(outputBufIndex, true);
		 }
		 else
		 {
			 rtn = false;
		 }
		 return rtn;
	 }
	 
	 public byte[] captureImage()
	 {
		 outData = null;
		 return outData;
	 }
	 
	 
	 /**
	  * Nulling mCodec makes later decode calls return false, and a second release does nothing.
	  */
	 public void release()
	 {
			try
			{
				if (mCodec != null)
				{
					mCodec.stop();
					mCodec.release();
					mCodec = null;
				}
			}
			catch (Exception e)
			{
				Log.d("TAG", "mCodec release err");
			}
	 }
	 
}
