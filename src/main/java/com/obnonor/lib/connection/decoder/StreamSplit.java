/*
 * Reads a multipart stream line by line and byte by byte. readHeaders collects one block of "name:
 * value" lines into a map, and readToBoundary collects the body bytes that follow, up to the next
 * boundary line. Both record the end of the stream in mEndOfStream, which callers such as
 * MJStreamController check through isAtStreamEnd before reading again. A static readHeaders
 * variant builds the same kind of map from a URLConnection.
 */
package com.obnonor.lib.connection.decoder;

import com.obnonor.lib.utils.LogUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Hashtable;

public class StreamSplit {
	/**
	 * A boundary line is the prefix plus the boundary string, and the same string followed by the
	 * terminator (for example "--frame--") marks the last part.
	 */
	public static final String BOUNDARY_MARKER_PREFIX = "--";
    public static final String BOUNDARY_MARKER_TERM = "--";

    protected DataInputStream mDataInputStream;
    /**
     * Set when readLine returns null, when readByte hits EOF, or when a closing boundary line is
     * seen; nothing clears it.
     */
    private boolean mEndOfStream;
    
    public StreamSplit(DataInputStream dataInputStream) {
        mDataInputStream = dataInputStream;
        mEndOfStream = false;
    }

    /**
     * Blank lines before the first non-blank line are skipped, and the first blank line after one
     * ends the block; for "", "Content-Type: image/jpeg", "" the result is
     * {content-type=image/jpeg}. If the data ends first, the map holds what was read so far.
     */
    public Hashtable<String, String> readHeaders() throws IOException {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        String response;
        boolean skipNext = false;
        
        while (true) {
            response = mDataInputStream.readLine();
            if (response == null) {
            	mEndOfStream = true;
            	break;
            } else if (response.equals("")) {
            	if (skipNext) break;
            } else {
                skipNext = true;
            }
            
            // Blank lines and lines without a colon also get here, and addPropValue ignores them.
            addPropValue(response, ht);
        }
        return ht;
    }
    
    /**
     * The line is split at the first colon, so "Host: a:80" gives key "host" and value "a:80"; the
     * key is lower-cased but not trimmed, and a repeated key keeps its last value.
     */
    protected static void addPropValue(String response, Hashtable<String, String> ht) {
        int idx = response.indexOf(":");
        if (idx == -1) return;
        
        String tag = response.substring(0, idx);
        String val = response.substring(idx+1).trim();
        ht.put(tag.toLowerCase(), val);
    }
    
    /**
     * Index 0 may have a null key, since HttpURLConnection keeps the status line there; that entry
     * is skipped, and the first null key after it ends the loop.
     */
    public static Hashtable<String, String> readHeaders(URLConnection conn) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        
        int i = 0;
        while (true) {
            String key = conn.getHeaderFieldKey(i);
            if (key == null) {
                if (i++ == 0) continue;
                else break;
            }
            String val = conn.getHeaderField(i);
            
            ht.put(key.toLowerCase(), val);
            i++;
        }
        
        return ht;
    }

    public void skipToBoundary(String boundary) throws IOException, DecoderException {
        readToBoundary(boundary);
    }

    /**
     * Each byte is copied to the output and also appended to lastLine until a CR or LF arrives.
     * The line is then tested for the boundary. Output stops after 1,000,000 bytes without a
     * boundary, and end of data before a boundary sets the end flag and throws.
     */
    public byte[] readToBoundary(String boundary) throws IOException, DecoderException {
        ResizableByteArrayOutputStream baos = new ResizableByteArrayOutputStream();
        int ch = 0;
        int chidx = 0;
        int lineidx = 0;
        StringBuffer lastLine = new StringBuffer();
        
        while (true) {
        	try {
        		if (mDataInputStream == null) {
        			break;
                } else {
                	ch = mDataInputStream.readByte();
                }
			} catch (EOFException e) {
				mEndOfStream = true;
				throw new DecoderException(DecoderException.Type.FAIL_TO_READ_BOUNDARY, StreamSplit.class);
			}
            
            if (ch==(int)'\n' || ch==(int)'\r') {
                // The marker may start part way into the line, so the test begins at the first
                // "--" on it.
                int idx = lastLine.toString().indexOf(BOUNDARY_MARKER_PREFIX);
                if (idx != -1) {
                    String lls = lastLine.substring(idx);
                    if (lls.startsWith(boundary)) {
                        String nextPart = lls.substring(boundary.length());
                        if (nextPart.equals(BOUNDARY_MARKER_TERM)) mEndOfStream = true;
                        // chidx becomes the offset of the marker in the output. For
                        // "JPEGDATA\r\n--frame\r" with boundary "--frame" the line starts at
                        // lineidx 10, so chidx is 10 and the result is resized to "JPEGDATA\r\n".
                        chidx = lineidx + idx; // substract extra chars read
                        break;
                    }
                }
                lastLine = new StringBuffer();
                // The CR or LF sits at offset chidx because chidx is only incremented below, so
                // the next line starts at chidx + 1.
                lineidx = chidx+1;
            } else {
                lastLine.append((char)ch);
            }
            
            ++chidx;
            baos.write((byte) ch);
            
            // The loop stops here without setting the end flag, and the bytes read so far are
            // returned.
            if (chidx == 1000000) {
            	LogUtil.e("Image byte array larger then 1m, aborted!!");
            	break;
            }
        }
        baos.close();
        baos.resize(chidx);
        return baos.toByteArray();
    }
    
    public boolean isAtStreamEnd() {
        return mEndOfStream;
    }
}
