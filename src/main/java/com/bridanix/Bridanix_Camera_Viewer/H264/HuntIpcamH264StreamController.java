/*
 * Pulls H.264 frames out of a tagged stream and turns them into Bitmaps. Each getImage call skips
 * to the hunt tag and reads a 16-byte header that gives a packet type and a body length. It then
 * splits the body at 00 00 00 01 start codes and hands each NAL unit to the inherited decoder. The
 * firstI and pCount fields persist across calls, so nothing is decoded until a type-1 header has
 * been seen, and long runs of non-key NAL units are skipped.
 */
package com.bridanix.Bridanix_Camera_Viewer.H264;

import android.graphics.Bitmap;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.sixffmpeg.H264StreamController;

import java.io.IOException;
import java.io.InputStream;

public class HuntIpcamH264StreamController extends H264StreamController {
	private byte[] mHuntTag;
	/**
	 * Set by the first type-1 header and never cleared, so it stays true for every later getImage
	 * call on this instance.
	 */
	private Boolean firstI = false;
    private static final int H264_MAX_P_FRAME_IN_GOP = 100;
    /**
     * Counts consecutive NAL units whose header byte is not 101, 103 or 104; any of those resets
     * it to zero.
     */
    int pCount =0;
	
	public HuntIpcamH264StreamController(InputStream in){
		super(in);
		mHuntTag = new byte[4];
		mHuntTag[0] = '3';
		mHuntTag[1] = '2';
		mHuntTag[2] = '9';
		mHuntTag[3] = '7';
	}
	public HuntIpcamH264StreamController(InputStream in, byte[] huntTag){
		super(in);
		// The caller's array is kept by reference, not copied, so later changes to it alter the
		// tag that is searched for.
		mHuntTag = huntTag;
	}
	@Override
	public Bitmap getImage(){
		 Bitmap currentImage = null;
         LogUtil.e("getImage");
		int ucHead;
		int length;
		
		byte[] szHeader = new byte[16];
		// Both 1 MiB buffers are allocated on every call, and any body longer than szBuff is
		// rejected below.
		byte[] szBuff = new byte[1048576];
		byte[] tempNALBuff = new byte[szBuff.length];
		int startPos;
		int endPos;
		int temp2;
		try {
			while(currentImage == null){
				LogUtil.e("SkipUntilTag");
				StreamUtil.skipUntilTag(mInputStream, mHuntTag);
				// Read 16 Byte Header
				if(!StreamUtil.readStream(mInputStream, szHeader, 16)){
					break;
				}
				ucHead = szHeader[1];
				// Body length is packed into header bytes 8..11
				int temp4 = (szHeader[11]&1);
				int temp3 = (szHeader[10]&255);
				int tempMid = (szHeader[9]&255);
				temp2=szHeader[8]&254;
				// Only bit 0 of byte 11 and bits 1-7 of byte 8 are used, giving a 24-bit value;
				// shifts bind tighter than |. Example: byte 8 = 0x02, byte 9 = 0x01, bytes 10-11 =
				// 0 gives 1 | 128 = 129.
				length = (temp4 << 23) | (temp3 << 15) | (tempMid << 7) | temp2 >> 1;
				LogUtil.e("Length: "+temp2+" "+tempMid+" "+temp3+" "+temp4+" "+length);
				LogUtil.e("UCType: "+ucHead+" length "+length);
				if(length < 0 || length > szBuff.length || !StreamUtil.readStream(mInputStream, szBuff, length)){
					break;
				}
				
				//Find if I frame 
				if(ucHead==1){
					firstI=true;
				}
				
				// A type-4 header ends the call with null.
				if(ucHead==4){
					currentImage = null;
					break;
				}
				if(firstI){
				// Decode Video
					LogUtil.e("First I");
					
					int temp1;
					// A body with no 00 00 00 01 start code is dropped and the next tagged packet
					// is read.
					for(temp1=0;temp1+3<length && !(szBuff[temp1]==0 && szBuff[temp1+1]==0 && szBuff[temp1+2]==0 && szBuff[temp1+3]==1);temp1++);
					if(temp1+3>=length){
						continue;
					}
					startPos=temp1+4;
					do{
						//Extract NAL from Buffer 
						tempNALBuff[0]=0;
						tempNALBuff[1]=0;
						tempNALBuff[2]=0;
						tempNALBuff[3]=1;
						int offset=4;
						while(startPos+3<length && !(
								szBuff[startPos]==0 
								&& szBuff[startPos+1]==0
								&& szBuff[startPos+2]==0
								&& szBuff[startPos+3]==1)){
							tempNALBuff[offset]=szBuff[startPos];
							startPos++;
							offset++;
							// Once only three bytes remain, no start code can follow, so they are
							// copied too and endPos becomes length, which ends the do loop.
							if(startPos+3==length){
								tempNALBuff[offset++]=szBuff[startPos++];
								tempNALBuff[offset++]=szBuff[startPos++];
								tempNALBuff[offset++]=szBuff[startPos++];
								break;
							}
						}
						endPos=startPos;
						startPos+=4;
						
						// NAL header byte: 101 = IDR slice, 103 = SPS, 104 = PPS
						temp1=tempNALBuff[4];
						if(temp1!=101 && temp1!=103 && temp1!=104){
							// Each decode overwrites currentImage, so the last decoded NAL in the
							// body wins; after 100 non-key NALs, the rest are skipped until a key
							// NAL resets pCount.
							if(pCount<H264_MAX_P_FRAME_IN_GOP){
                                LogUtil.e("Decode Image 2");
								currentImage=mDecoder.decodeImage(tempNALBuff,offset);
							}
							pCount++;
						}else{
                            LogUtil.e("Decode Image");
							currentImage = mDecoder.decodeImage(tempNALBuff, offset);
							pCount=0;
						}
					}while(endPos<length);
				}
				// No type-1 header seen yet: keep reading. Image ready: the while condition exits.
				// Otherwise the body decoded to nothing and null is returned.
				if(!firstI || currentImage != null){
					continue;
				}
                LogUtil.e("firstI && (currentImage==null)");
				currentImage = null;
				break;
			}
		} catch (IOException e) {
			// The exception is only printed, and currentImage is still returned.
			e.printStackTrace();
		}
		return currentImage;
	}
}
