/*
 * Reads a framed stream, checks each header and routes its payload. H.264 goes to the video pipe,
 * and audio goes to the audio pipe only while audio is on. JPEG key frames are decoded to a Bitmap
 * and passed to the callback. run() starts one worker per input, first the separate audio input if
 * one was given, then the main input. Each worker runs HeaderParser until threadRunning turns
 * false or the stream fails. IP camera headers are followed directly by the payload, while DVR
 * headers are followed by a sub header and an image header chosen by flags in the main header.
 * Predicted frames are dropped until a key frame has been seen.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

import com.obnonor.android.util.StopableThread;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class HuntStreamParser extends StopableThread {
	private static final int MAX_JPEG_FRAME_SIZE = 1000;
	private boolean mIsIpcam;
	private OutputStream mVideoOutputStream;
    private OutputStream mAudioOutputStream;
    private HuntStreamParserCallback mCallback;
    private boolean mAudioOn;
    private InputStream mHuntInputStream;
    private InputStream mHuntInputAudioStream;
    /**
     * Latches true once a V2 sub header appears; after that, V1 sub headers are not read and the
     * frame is treated as a bad sub header.
     */
    private boolean mIsNvrAndHybrid = false;
    /**
     * Only DVR image headers for this channel are passed on; all others are skipped.
     */
    private int mChannel = -1;
    private int mImageTime = -1;
    
	/**
	 * Used for IP cameras with a separate audio input. The other constructor leaves
	 * mHuntInputAudioStream null, so run() starts only the video worker.
	 */
	public HuntStreamParser( InputStream input, InputStream inputAudio , OutputStream videoOs, OutputStream audioOs , boolean isIpcam ) {
		mIsIpcam = isIpcam;
	    mHuntInputStream = input;
	    mHuntInputAudioStream = inputAudio;
		mVideoOutputStream = videoOs;
		mAudioOutputStream = audioOs;
	}
	
	public HuntStreamParser( InputStream input, OutputStream videoOs, OutputStream audioOs , boolean isIpcam ) {
		mIsIpcam = isIpcam;
		mHuntInputStream = input;
		mVideoOutputStream = videoOs;
		mAudioOutputStream = audioOs;
	}
	
	public void setChannel( int channel ) {
		mChannel = channel;
	}
	
	public  void setAudioOn( boolean audioOn ){
		mAudioOn=audioOn;
	}

	/**
	 * Later audio writes go to the new pipe. run() starts a worker for the audio input only if one
	 * was set before it ran.
	 */
	public void setCameraAudioStream(InputStream is , OutputStream audioOs){
		mHuntInputAudioStream = is;
		mAudioOutputStream = audioOs;
	}
    
    @Override
	public void run() {
    	if(mHuntInputAudioStream != null )
    		AudioStreamThread( mHuntInputAudioStream );
    	
    	VideoStreamThread( mHuntInputStream );
		
		super.run();
	}
    
    
    /**
     * Each worker runs on its own plain thread, so run() returns without waiting for parsing.
     */
    private void VideoStreamThread(final InputStream video){
    	new Thread(new Runnable() {

			@Override
			public void run() {
				HeaderParser(video);

			}
    	}).start();
    }
    
    private void AudioStreamThread(final InputStream audio){
    	new Thread(new Runnable() {

			@Override
			public void run() {
				HeaderParser(audio);
			}
    		
    	}).start();
    }
	
	
	/**
	 * Copies exactly dataLength bytes in chunks of at most 1024: 2500 becomes 1024, 1024 and 452.
	 * It returns false on a short read or a failed write, leaving the input partway through the
	 * payload. A length of zero or less writes nothing and returns true.
	 */
	private boolean writeDataToStream( InputStream is, OutputStream os, int dataLength ) {
        int byteRead = 0;
    	byte bodyBuffer[] = new byte[1024];
        while( byteRead < dataLength ) {
        	int byteToRead = dataLength-byteRead;
			if(byteToRead > 1024) 
				byteToRead = 1024;        			
			
			try {
				if ( !StreamUtil.readStream(is, bodyBuffer, byteToRead) ) {
					LogUtil.e( "Error Reading Stream" );
					return false;
				}
				
				os.write( bodyBuffer, 0, byteToRead );
				byteRead += byteToRead;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
        }
        return true;
	}
    
    public void setCallback( HuntStreamParserCallback callback ) {
    	mCallback = callback;
    }
    
    private void notifyVideoImage( int ch, int time, Bitmap bitmap ) {
    	if ( mCallback != null ) mCallback.onHuntVideoImage( ch, time, bitmap );
    }
    
    /**
     * Any IOException, including a socket timeout, ends the loop and falls through to the pipe
     * cleanup below.
     */
    private void HeaderParser( InputStream stream ){
    	try {
		    boolean keyFrameGot = false;
		    while( this.threadRunning ) {
		    	
		    	// Header sync pattern: ASCII "3297" for IP cameras, raw bytes 3,2,9,7 otherwise
		    	byte pattern[] = new byte[4];
		    	if(mIsIpcam){
		    		pattern[0] = 51; pattern[1] = 50; pattern[2] = 57; pattern[3] = 55;
		    	}else{
		    		pattern[0] = 3; pattern[1] = 2; pattern[2] = 9; pattern[3] = 7;
		    	}
		    	// The constructor reads from the stream using the sync pattern; an invalid header
		    	// is logged and the loop reads again.
		    	HuntStreamHeader header = new HuntStreamHeader( stream, pattern );
		    	
		    	if ( header.isValid() ) {
		        	int type = header.getUcType();
		        	int dataLength = header.getDataLength(); 
		        	
		        
		        	if(header.isHuntIpcam())
		        	{
		        		// An H.264 I-frame goes to the video pipe, and a JPEG I-frame is decoded
		        		// in memory.
		        		if(header.isHuntIpcamIframe()){
		        			if(header.isIpcamH264()){
		        				keyFrameGot = true;
		        				if ( !writeDataToStream(stream, mVideoOutputStream, dataLength) ) {
		        					LogUtil.e( "Write Data To Stream Failed" );
		        				}
		        			}else if(header.isIpcamJpeg()){
		        				if ( dataLength < 0 ) {
		        					LogUtil.e("Invalid JPEG Data Length: " + dataLength);
		        					continue;
		        				}
		        				keyFrameGot = true;
		        				ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
		        				if ( writeDataToStream(stream, jpegData, dataLength) ) {
		        					// JPEG frames carry no time, so they are reported with -1.
		        					Bitmap bitmap = ImageUtil.Bytes2Bitmap(jpegData.toByteArray(), MAX_JPEG_FRAME_SIZE);
		        					if(bitmap != null)
		        						notifyVideoImage( header.getChannel() , -1, bitmap );
		        				}
		        			}else
		        			{
		        				LogUtil.e("Not H264/JPEG?");
		        				StreamUtil.skipStream(stream, dataLength);
		        			}
		        		}
		        		else if(header.isHuntIpcamPorBframe()){
		        			// P and B frames before the first key frame are skipped, since the
		        			// decoder cannot start from them.
		        			if(keyFrameGot){
		        				if ( !writeDataToStream(stream, mVideoOutputStream, dataLength) ) {
		        					LogUtil.e( "Write Data To Stream Failed" );
		        				}		        				
		        			}else{
		        				StreamUtil.skipStream(stream, dataLength);
		        			}
		        		}else if(header.isHuntIpcamJpegframe()){
		        			StreamUtil.skipStream(stream, dataLength);
		        		}else if( header.isHuntIpcamAudio() ){
		        			if(mAudioOn){
			        			if ( !writeDataToStream(stream, mAudioOutputStream, dataLength) ) {
		        					LogUtil.e( "Write Data To Stream Failed" );
			        			}		        			
		        			}else{
		        				StreamUtil.skipStream(stream, dataLength);
		        			}
		        		}
		        		else {
	    					StreamUtil.skipStream(stream, dataLength);
		        			continue;
		        		}
		        	}
		        	else if (header.isHuntDvr() && header.isHuntDvrStream() ) {
		        		LogUtil.e( "DVR_Hunt Header getUcType = " + type );
		        		LogUtil.e( "DVR_Hunt Header Length = " +  header.getDataLength() );
		        		
						HuntHeader subHeader = null;
						if ( header.useSubHeaderV1() && !mIsNvrAndHybrid )
							subHeader = new HuntSubHeaderV1(stream);
						else if ( header.useSubHeaderV2() ) {
							subHeader = new HuntSubHeaderV2(stream);
							mIsNvrAndHybrid = true;
						}
						
						if ( subHeader != null && subHeader.isValid() ) {
							HuntImageHeader imageHeader = null;
							if ( header.useImageHeaderV1() )
								imageHeader = new HuntImageHeaderV1(stream);
							else if ( header.useImageHeaderV2() )
								imageHeader = new HuntImageHeaderV2(stream);
							
							if ( imageHeader!=null && imageHeader.isValid() ) {
								int dataLen = imageHeader.getDataLength();
								LogUtil.e( "Image Header : " + imageHeader.getLength() );
								LogUtil.e( "Image Header Data Length: " + dataLen );
								LogUtil.e( "Image Header Channel: " + imageHeader.getChannel() );
								LogUtil.e( "Image Header FrameType: " + imageHeader.getFrameType() );
								LogUtil.e( "Image Header KeyFrame: " + imageHeader.getKeyFrameByte() );
								LogUtil.e( "Image Header DataTime : " + imageHeader.getDataTime() );
								
								// A negative length continues the loop without reading the
								// payload.
								if ( dataLen<0 ) {
									LogUtil.e("Invalid Image Header Data Length: " +  dataLen);
									continue;
								}
								
								if ( imageHeader.getChannel()==mChannel ) {
									if ( imageHeader.isMPEG4() ) {
										LogUtil.e( "MPEG4, not supported" );
										StreamUtil.skipStream( stream, dataLen );
										continue;
									} else if ( imageHeader.isH264() ) {
										// keyFrameGot never resets during this worker's life, so
										// after the first key frame every H.264 payload is copied.
										if (imageHeader.isKeyFrame() ) keyFrameGot = true;
										mImageTime = imageHeader.getDataTime();
										// Also published to the manager, which attaches it to each
										// decoded H.264 frame.
										HuntStreamManager.setImageHeaderTime(imageHeader.getDataTime());
										if ( keyFrameGot ) {
											StreamUtil.copy( stream, mVideoOutputStream, dataLen );					
										}
										else StreamUtil.skipStream( stream, dataLen );
									} else if ( imageHeader.isAudio() ) {
										if ( mAudioOn ) StreamUtil.copy( stream, mAudioOutputStream, dataLen );		// Audio
										else StreamUtil.skipStream( stream, dataLen );
									} else {
										StreamUtil.skipStream(stream, dataLen);
									}
								} else {
										LogUtil.e("Channel #" + imageHeader.getChannel() + " Length " + dataLen);
										StreamUtil.skipStream(stream, dataLen);
								}
							} else {
								LogUtil.e("Bad Image Header");
								continue;
							} 
						} else {
							LogUtil.e("Bad Sub Header");
							continue;
						}
		        	} else {
						// Any other DVR header has its payload skipped by the header's own data
						// length.
						StreamUtil.skipStream(stream, header.getDataLength());
						continue;
		        	}
		        } else {
		        	LogUtil.e("Read Header Stream Failed");
			    }
		    }
		} catch (SocketTimeoutException e) {
			LogUtil.e( "SocketTimeoutException" );
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A separate audio stream's worker ends only the audio pipe; the video worker ends both.
		boolean isVideo = stream == mHuntInputStream;
		try {
			if (isVideo) mVideoOutputStream.flush();
			mAudioOutputStream.flush();
			if (isVideo) mVideoOutputStream.close();
			mAudioOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
}
