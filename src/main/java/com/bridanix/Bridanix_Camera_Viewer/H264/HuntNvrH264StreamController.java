/*
 * Decodes one channel out of a multiplexed, tagged H.264 stream into Bitmaps. The constructor
 * reads a ten-byte session string from the stream and opens the controller's channel-select URL
 * for that session on a background thread. Each getImage call then reads tagged packets. Type-19
 * bodies carry a frame nibble, a channel and a second payload length. Payloads for the wanted
 * channel are split at start codes and decoded. The firstI and pCount fields persist across calls:
 * decoding starts only after an I-frame packet, and runs of over 100 non-key NAL units are
 * skipped.
 */
package com.bridanix.Bridanix_Camera_Viewer.H264;

import android.graphics.Bitmap;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.sixffmpeg.H264StreamController;

import java.io.IOException;
import java.io.InputStream;

public class HuntNvrH264StreamController extends H264StreamController {
	private byte[] mHuntTag;
	private Boolean firstI = false;
    private static final int H264_MAX_P_FRAME_IN_GOP = 100;
    int pCount =0;
	private int mChannel;
	private DvrController mController;
	
	public HuntNvrH264StreamController(InputStream in, final int channel, DvrController controller){
		super(in);
		mHuntTag = new byte[4];
		// These are octal escapes, so the tag bytes are 3, 2, 9 and 7; '\011' is 9, not 11.
		mHuntTag[0] = '\03';
		mHuntTag[1] = '\02';
		mHuntTag[2] = '\011';
		mHuntTag[3] = '\07';
		mChannel = channel;
		mController = controller;
		try {
			byte[] bytes = new byte[10];
			// The first ten bytes of the stream are consumed here as the session text, ahead of
			// any tag search in getImage.
			StreamUtil.readStream(mInputStream, bytes, 10);
			String session = new String(bytes, "UTF8");
			LogUtil.e("Session: "+session);
			final String url = controller.getSite().getChannelSelect(session, channel, controller.getState().getVideoNumber());
			// Request the channel selection for this session in the background
			Thread t = new Thread(new Runnable(){

				@Override
				public void run() {
					// The response is never read: the thread only opens and closes the connection,
					// and the constructor does not wait for it.
					InputStream is = UrlUtil.getInputStream(url);
					try {
						is.close();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Bitmap getImage(){
         Bitmap currentImage=null;
		int ucHead;
		int ucLResolution;
		int ucHChannel;
		int length;

		byte[] szHeader = new byte[16];
		byte[] szBuff = new byte[1024*1024];
		byte[] tempNALBuff = new byte[szBuff.length];
		int startPos;
		int endPos;
		try {
			while(currentImage==null){
				LogUtil.v("SkipUntilTag");
				StreamUtil.skipUntilTag(mInputStream, mHuntTag);
				// Read 16 Byte Header
				if(!StreamUtil.readStream(mInputStream, szHeader, 16)){
                    return null;
                }
				// Body length is packed into header bytes 8..11
				length=(szHeader[11]&1) << 23 | ((szHeader[10]&255) << 15) | ((szHeader[9]&255) << 7) | (szHeader[8]&254) >> 1;
				ucHead = szHeader[1];
				LogUtil.v("UCType: "+ucHead+" length "+length);
				// currentImage is always null here, because the loop runs only while it is null.
				if(length < 0 || length > szBuff.length || !StreamUtil.readStream(mInputStream, szBuff, length)){
                    return currentImage;
                }
				if(ucHead==19){
					byte ucIFrame2;
					ucLResolution = szBuff[5] & 0x0F;
					ucIFrame2 = (byte)((szBuff[5]&240)>>4);
					// getVideoNumber() must be nonzero, or % throws an ArithmeticException that is
					// not caught here. The low nibble of byte 6 is folded into 0..videoNumber-1.
					ucHChannel = (szBuff[6]&15) % mController.getState().getVideoNumber();
					LogUtil.v("Format "+ucLResolution+" Frame "+ucIFrame2+" Channel "+ucHChannel);
					// Bytes 7..10 are a little-endian length; for example 0x00,0x10,0x00,0x00
					// gives 4096. The payload read next overwrites szBuff from index 0.
					int PacketLen = ((szBuff[10]&255) << 24) | ((szBuff[9]&255) << 16) | ((szBuff[8]&255) << 8) | (szBuff[7]&255);
                    LogUtil.e("Packet length " + PacketLen);
					if(PacketLen < 0 || PacketLen > szBuff.length || !StreamUtil.readStream(mInputStream, szBuff, PacketLen)){
                        return currentImage;
                    }
                    length = PacketLen;
                    // Packets for other channels are dropped only after their payload has been
                    // read, so the stream stays aligned on the next packet.
                    if(ucHChannel!=mChannel){
                        LogUtil.e("Requesting Channel "+mChannel+" not Channel "+ucHChannel);
                        continue;
                    }
					// A zero high nibble in byte 5 enables decoding from now on; firstI is never
					// reset.
					if(ucIFrame2==0){
						firstI=true;
					}	
					
					if(firstI){
						LogUtil.e("First I");
						int temp1;
						// A payload without a start code is skipped.
						for(temp1=0;temp1+3<length && !(szBuff[temp1]==00&&szBuff[temp1+1]==0&&szBuff[temp1+2]==0&&szBuff[temp1+3]==1);temp1++);
						if(temp1+3>=length){
							continue;
						}
						startPos=temp1+4;
						do{
							//Extract NAL from Buffer
							temp1=0;
		
							tempNALBuff[temp1++]=00;
							tempNALBuff[temp1++]=00;
							tempNALBuff[temp1++]=00;
							tempNALBuff[temp1++]=01;
							while(startPos+3<length && !(
									szBuff[startPos]==00 &&
									szBuff[startPos+1]==00 &&
									szBuff[startPos+2]==00 &&
									szBuff[startPos+3]==01)){
								tempNALBuff[temp1++]=szBuff[startPos];
								startPos++;
								// The last three bytes cannot begin a start code, so they are
								// copied and endPos reaches length.
								if(startPos+3==length){
									tempNALBuff[temp1++]=szBuff[startPos++];
									tempNALBuff[temp1++]=szBuff[startPos++];
									tempNALBuff[temp1++]=szBuff[startPos++];
									
									break;
								}
							}
							endPos=startPos;
							startPos+=4;
							// NAL header byte: 101 = IDR slice, 103 = SPS, 104 = PPS
							int tempNALType=tempNALBuff[4];
							// Non-key NALs are decoded only while pCount is below 100; after that
							// they are skipped until a 101, 103 or 104 NAL resets it. Each decode
							// overwrites currentImage.
							if(tempNALType!=101 && tempNALType!=103 && tempNALType!=104){
								LogUtil.e("Invalid "+tempNALType);
                                if(pCount<H264_MAX_P_FRAME_IN_GOP){
                                    LogUtil.e("Decode Image 2");
                                    currentImage=mDecoder.decodeImage(tempNALBuff,temp1);
                                }
                                pCount++;
                            }else{
								LogUtil.e("Decode Image "+temp1);
								currentImage = mDecoder.decodeImage(tempNALBuff, temp1);
								LogUtil.e("Decode Image Done");
                                pCount=0;
                            }
						}while(endPos<length);
					}
					// Keep reading if decoding is not yet enabled; with an image, the while
					// condition exits. An enabled packet that decoded to nothing returns null.
					if(!firstI || currentImage != null){
						continue;
					}
					LogUtil.e("firstI && (currentImage==null)");
					return null;
				}
				else{
					// Any header type other than 19 ends this call with null.
					LogUtil.e("Unprocessed UCType "+ucHead);
                    return null;
                }
			}
			
		} catch (IOException e) {
			// The exception is only printed, and currentImage is returned.
			e.printStackTrace();
		}
		return currentImage;
	}
}
