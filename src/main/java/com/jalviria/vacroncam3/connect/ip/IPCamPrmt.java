/*
 * Integer codes for camera stream layouts, grouped by stream count, codec family and resolution
 * pairing. Values are reused across groups and sometimes within one group, so a code only means
 * something next to the group it came from.
 */
package com.jalviria.vacroncam3.connect.ip;

public class IPCamPrmt {

	public final static int SINGLE_STREAM = 0;
	public final static int DUAL_STREAM = 1;
	public final static int TRIPLE_STREAM = 2;
	
	/**
	 * SINGLE_MEGAPIXEL and DUAL_H264 are both 2, so these two cannot be told apart by value alone.
	 */
	public final static int SINGLE_H264 = 0;
	public final static int SINGLE_MPEG4 = 1;
	public final static int SINGLE_MEGAPIXEL = 2;
	public final static int DUAL_H264 = 2;
	public final static int DUAL_MPEG4 = 3;
	
	/**
	 * The dual and triple JPEG pairings use identical values: H264 is 0 and MPEG4 is 1 in both.
	 */
	public final static int DUAL_MPEG4_JPG = 1;
	public final static int DUAL_H264_JPG = 0;
	public final static int TRIPLE_DUAL_MPEG4_JPG = 1;
	public final static int TRIPLE_DUAL_H264_JPG = 0;
	
	
	//單路 mpeg4
	public final static int SINGLE_MPEG4_D1 = 1;
	/**
	 * The single-stream MPEG4 and H264 tables give the same number to each matching resolution
	 * name.
	 */
	public final static int SINGLE_MPEG4_720 = 0;
	public final static int SINGLE_MPEG4_SXVGA = 2;
	public final static int SINGLE_MPEG4_1080 = 3;
	public final static int SINGLE_MPEG4_720MAX60 = 4;
	//單路 h264
	public final static int SINGLE_H264_D1 = 1;
	public final static int SINGLE_H264_720 = 0;
	public final static int SINGLE_H264_SXVGA = 2;
	public final static int SINGLE_H264_1080 = 3;
	public final static int SINGLE_H264_720MAX60 = 4;
	
	//百萬畫素的 h264	
	public final static int SINGLE_MEGAPIXEL_H264_2MP = 0;
	public final static int SINGLE_MEGAPIXEL_JPG_2MP = 1;
	public final static int SINGLE_MEGAPIXEL_H264_3MP = 2;
	public final static int SINGLE_MEGAPIXEL_JPG_3MP = 3;
	public final static int SINGLE_MEGAPIXEL_H264_5MP = 4;
	public final static int SINGLE_MEGAPIXEL_JPG_5MP = 5;
	
	
	//雙路 mpeg4
	public final static int DUAL_MPEG4_720_JPEG_VGA = 0;
	public final static int DUAL_MPEG4_D1_JPEG_D1 = 1;
	public final static int DUAL_MPEG4_720_MPEG4_QVGA = 0;
	public final static int DUAL_MPEG4_D1_MPEG4_D1 = 1;
	public final static int DUAL_MPEG4_D1_MPEG4_QVGA = 2;
	public final static int DUAL_MPEG4_720_JPEG_720 = 2;
	public final static int DUAL_MPEG4_1080_MPEG4_QVGA = 3;
	
	//三路 mpeg4
	public final static int TRIPLE_MPEG4_720_JPEG_MPEG4_QVGA = 0;
	
	//雙路 H264
	public final static int DUAL_H264_720_JPEG_VGA = 0;
	public final static int DUAL_H264_D1_JPEG_D1 = 1;
	public final static int DUAL_H264_720_H264_QVGA = 0;
	public final static int DUAL_H264_D1_H264_QVGA = 2;
	public final static int DUAL_H264_1080_H264_QVGA = 3;
	public final static int DUAL_H264_720_H264_CIF = 1;
	
	
	public final static int DUAL_H264_720_JPEG_720 = 2;
	public final static int DUAL_H264_MPEG4 = 4;
	/**
	 * DUAL_H264_MPEG4 and DUAL_H264_1080_H264_CIF are both 4, and DUAL_H264_D1_MPEG4_D1 equals
	 * DUAL_H264_720_H264_CIF at 1.
	 */
	public final static int DUAL_H264_1080_H264_CIF = 4;
	public final static int DUAL_H264_D1_MPEG4_D1 = 1;
	
	public final static int DUAL_H264_1080_H264_VGA = 5;
	
	//三路 H264
	public final static int TRIPLE_H264_720_JPEG_H264_QVGA = 0;
	
}
