/*
 * Blocking helpers for InputStream: exact-length reads, skipping a byte count or up to a byte tag,
 * reading a whole stream as UTF-8 text, and copying a limited number of bytes to an OutputStream.
 */
package com.obnonor.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Reads repeatedly until length bytes are in b; returns false if the data ends first. It
	 * throws if the very first read finds end of stream, and a length of 0 returns true.
	 */
	public static boolean readStream(InputStream inputStream, byte[] b, int length) throws IOException{
		try {
			int byteRead = inputStream.read(b, 0, length);
			
			if(byteRead < 0) throw new IOException();

			int nextRead = 0; 
			
			while (byteRead < length) {
				nextRead = inputStream.read(b, byteRead, length - byteRead);
				if(nextRead == -1){
					break;
				}
				byteRead += nextRead;
			}
			
			return byteRead == length;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void skipStream(InputStream inputStream, int length) throws IOException {
		int leftSkip = length;
		// Discards in 1024-byte chunks: a length of 2500 reads 1024, 1024, then 452 bytes.
		while(leftSkip > 1024) {
			byte[] tempBuffer = new byte[1024];
			readStream(inputStream, tempBuffer, 1024);
			leftSkip -= 1024;
		}
		byte[] tempBuffer = new byte[leftSkip];
		readStream(inputStream, tempBuffer, leftSkip);
	}

	/**
	 * Returns the bytes consumed, including the tag, or the bytes consumed up to end of stream.
	 * tag must be non-empty, since tag[0] is read on every mismatch; for tag "AB" and input "xAAB"
	 * the result is 4.
	 */
	public static int skipUntilTag(InputStream inputStream, byte[] tag) {
		int skipCount = 0;
		
		try {
			int fit = 0;
			
			while(true){
				int byteRead = inputStream.read();

				if(byteRead == -1){
					return skipCount;
				}

				skipCount++;
				if((byte)byteRead == tag[fit]){
					fit++;
				} else {
					// A failed match rechecks the current byte as a new start of the tag.
					fit = ((byte)byteRead == tag[0]) ? 1 : 0;
				}

				if(fit == tag.length){
					return skipCount;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return skipCount;
	}
	
	public static String toString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int count = -1;

		while ((count = inputStream.read(data, 0, BUFFER_SIZE)) != -1)
		    outStream.write(data, 0, count);

		// Reads to end of stream before decoding, so a stream that never ends blocks here.
		return outStream.toString("UTF-8");
	}
	
	/** @return the number of bytes copied */
	public static int copy(InputStream inputStream, OutputStream outputStream, int length) {
		int bytesToGo = length;
		
	    byte[] buffer = new byte[BUFFER_SIZE];
	    
	    int bytesRead;
	    
	    try {
		    // Full 4096-byte reads are made while at least that much is left, and the second loop
		    // asks for only the remainder: 10000 bytes with full reads go 4096, 4096, then 1808.
		    // Both loops stop at end of stream, and an IOException leaves the partial count.
		    while(bytesToGo >= BUFFER_SIZE
		       && (bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
		        outputStream.write(buffer, 0, bytesRead);
		        bytesToGo -= bytesRead;
		    }
		
		    while(bytesToGo > 0
		       && (bytesRead = inputStream.read(buffer, 0, Math.min(bytesToGo, BUFFER_SIZE))) >= 0) {
		        outputStream.write(buffer, 0, bytesRead);
		        bytesToGo -= bytesRead;
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return length - bytesToGo;
	}
}
