/*
 * Splits a multipart MJPEG byte stream into single frames. A constructor wraps the input in a
 * buffered DataInputStream, hands it to a single StreamSplit, and builds the boundary marker
 * either from the Content-Type of the first header block it reads or from a given key word. Each
 * getMJSequence call then consumes one part's header block and returns the bytes up to the next
 * boundary line, so frames come out in stream order. All reads share that StreamSplit and its
 * end-of-stream flag, and closeMJStream closes the wrapped stream.
 */
package com.obnonor.lib.connection.decoder;

import com.obnonor.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MJStreamController {
	
	// debugging
	private static final String TAG = "MJStreamController";
	
	private final DataInputStream mDataInputStream;
	private final StreamSplit mStreamSplit;
	
	/**
	 * If no boundary is parsed the marker stays "--", and readToBoundary then stops at the first
	 * line that contains "--" anywhere.
	 */
	private String mBoundary = StreamSplit.BOUNDARY_MARKER_PREFIX;
	
	public MJStreamController(InputStream mjpegInputStream) {
	    mDataInputStream = new DataInputStream(new BufferedInputStream(mjpegInputStream));
	    mStreamSplit = new StreamSplit(mDataInputStream);
	    
	    // The stream's first header block is consumed here, so the first getMJSequence call starts
	    // at the first part.
	    Map<String, String> header = readHeader();
	    
	    if(header == null) return;
	    
	    String boundaryKeyWord = header.get("content-type");
	    
	    LogUtil.i(TAG, boundaryKeyWord);
	    
	    if(boundaryKeyWord == null) return;
	    
	    boundaryKeyWord = getBoundaryString(boundaryKeyWord);
	    
	    if(boundaryKeyWord == null) {
	    	
	    } else {
	    	// For a content-type of multipart/x-mixed-replace;boundary=frame this gives "--" +
	    	// "frame" = "--frame".
	    	mBoundary += getBoundaryString(header.get("content-type"));
	    }
	    
	    LogUtil.i(TAG, mBoundary);
	}
	
	public MJStreamController(InputStream mjpegInputStream, String boundary) {
	    mDataInputStream = new DataInputStream(new BufferedInputStream(mjpegInputStream));
	    mStreamSplit = new StreamSplit(mDataInputStream);
	    
	    Map<String, String> header = readHeader();
	    
	    if(header == null) return;
	    
	    final String boundaryKeyWord = header.get("content-type");
	    
	    LogUtil.i(TAG, boundaryKeyWord);
	    
	    if(boundaryKeyWord == null) return;
	    
	    // The given prefix replaces "--" only once a content-type header is present; on the
	    // earlier returns the marker stays "--".
	    mBoundary = boundary;
	    
	    String temp = getBoundaryString(boundaryKeyWord);
	    
	    if(temp == null) {
	    	
	    } else {
	    	mBoundary += getBoundaryString(header.get("content-type"));
	    }
	    
	    LogUtil.i(TAG, mBoundary);
	}
	
	public MJStreamController(InputStream mjpegInputStream, String boundaryKeyWord, String boundary) {
	    mDataInputStream = new DataInputStream(new BufferedInputStream(mjpegInputStream));
	    mStreamSplit = new StreamSplit(mDataInputStream);
	    
	    // No header block is consumed here, and the marker comes only from boundaryKeyWord, which
	    // goes straight into the matcher and so must not be null.
	    mBoundary = boundary;
	    
	    String temp = getBoundaryString(boundaryKeyWord);
	    
	    if(temp == null) {
	    	
	    } else {
	    	mBoundary += getBoundaryString(boundaryKeyWord);
	    }
	    
	    LogUtil.i(TAG, mBoundary);
	}

	/**
	 * Returns null once the end flag is set or when reading fails; otherwise it returns a map
	 * keyed by lower-cased header name, which is empty if the stream ended first.
	 */
	public Map<String, String> readHeader(){
		LogUtil.v(TAG,"Parsing Header");
	    Map<String, String> header = null;
	    
	    if(mStreamSplit == null) {
	    	return null;
	    } else {
	    	if(mStreamSplit.isAtStreamEnd()) {
	    		LogUtil.e(TAG, "Stream End");
	    		return null;
	    	}
	    }
	    
	    try {
			header = mStreamSplit.readHeaders();
		} catch (IOException e) {
			return null;
		}
	    
	    return header;
	}
	
	/**
	 * Throws when the end flag is already set, for example after a closing "--frame--" line or an
	 * earlier EOF, or when the part headers can't be read; returns null when the body read fails,
	 * ends before a boundary, or yields no bytes.
	 */
	public byte[] getMJSequence() throws DecoderException {
		byte[] imageSequence = null;
		
	    if(mStreamSplit == null) {
	    	return null;
	    } else {
	    	if(mStreamSplit.isAtStreamEnd()) {
	    		LogUtil.e(TAG, "Stream End");
	    		throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, MJStreamController.class);
	    	}
	    }
	    
	    try {
			// readHeaders skips blank lines before the first non-blank one and ignores lines
			// without a colon, so it absorbs the line break left after the previous boundary and
			// the boundary line itself along with the part headers.
			mStreamSplit.readHeaders();
		} catch (IOException e1) {
			LogUtil.e(TAG, "Read Header Failed");
			throw new DecoderException(DecoderException.Type.READ_HEADER_FAILED, MJStreamController.class);
		}
	    
	    try {
			imageSequence = mStreamSplit.readToBoundary(mBoundary);
		} catch (IOException e) {
			LogUtil.e(TAG, "readToBoundary Failed");
			e.printStackTrace();
			return null;
		} catch (DecoderException e) {
			// imageSequence is still null here, because the assignment did not complete.
			return imageSequence;
		}
		
	    if(imageSequence.length == 0) {
	    	LogUtil.e(TAG, "Empty Image Read");
	    	return null;
	    }
	    
	    return imageSequence;
	}
	
	public void closeMJStream() {
		if (mDataInputStream != null) {
			try {
				mDataInputStream.close();
			} catch (IOException e) {
				LogUtil.e(TAG, "Close Input Sequence Failed", e);
			}
		}
	}
	
	public static String getBoundaryString(String data) {
		String bound = null;
		// With (?s), the greedy .+ takes everything after "boundary=" to the end of the string, so
		// "boundary=frame" gives "frame"; if nothing follows "boundary=", the optional group does
		// not take part and group(1) is null, as it is when nothing matches.
		Pattern p = Pattern.compile("(?s)boundary=(.+)?;?"); 
		Matcher m = p.matcher(data); 
		
		if (m.find()) bound = m.group(1); 
		
		LogUtil.d(TAG,"MotionJpeg: get boundary = " + bound + "from " + data);

		return bound;
	}
}
