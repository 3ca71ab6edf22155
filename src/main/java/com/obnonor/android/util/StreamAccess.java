package com.obnonor.android.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamAccess
{
	/**
	 * Returns true only when exactly length bytes were read. A single read may return fewer, so it
	 * loops. Throws if the stream is already at its end.
	 */
	public static boolean readStream(InputStream is, byte[] buffer,
			int offset, int length) throws IOException {
		try{
			/* read for the first round */
			int byteRead, byteReadThisTime;
			byteReadThisTime = is.read(buffer, offset, length); 
			
			if(byteReadThisTime < 0){
				throw (new IOException());
			}
			
			/* while there is still data remain */
			byteRead = byteReadThisTime;
			while (byteRead < length)
			{
				byteReadThisTime = is.read(buffer, offset + byteRead,
						length - byteRead);
				// The stream ended early, so false is returned.
				if (byteReadThisTime == -1)
					break;
				byteRead += byteReadThisTime;
			}
			/* if read enough */
			if(byteRead == length){
				return true;
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		return false;
	}
	

	public static boolean readStream(InputStream is, byte[] buffer,
			int length) throws IOException
	{
		return readStream(is, buffer, 0, length);
	}
	

	public static boolean readStream(InputStream is, byte[] buffer)
			throws IOException
	{
		return readStream(is, buffer, 0, buffer.length);
	}

	public static void skipStream(InputStream is, int length) throws IOException {
		if(length < 0){
			throw new IOException();
		}
		int lengthLeft = length;
		// Skips in 1024-byte chunks, so 2500 is read as 1024, 1024, then 452.
		while(lengthLeft > 1024){
			byte[] buffer = new byte[1024];
			StreamAccess.readStream(is, buffer, 1024);			
			lengthLeft -= 1024;
		}
		byte[] buffer = new byte[lengthLeft];
		StreamAccess.readStream(is, buffer, lengthLeft);			
	}
	
	/**
	 * Consumes bytes up to and including the full tag, leaving the stream just after it. Returns
	 * false at end of stream or on a read error.
	 */
	public static boolean skipUntilTag(InputStream is, byte[] magicWord){
		int  fit = 0;
		int  readByte;
		byte readByteProc;
		try {
			while(true){
				readByte = is.read();
				// end of file
				if(readByte == -1){
					return false;
				}
				// fit
				readByteProc = (byte)readByte;
				if (readByteProc == magicWord[fit]){
					fit++;
					// if all tag fit
					if(fit == magicWord.length){
						break;
					}
				}
				// not fit: the current byte may still start the tag
				else {
					fit = (readByteProc == magicWord[0]) ? 1 : 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
