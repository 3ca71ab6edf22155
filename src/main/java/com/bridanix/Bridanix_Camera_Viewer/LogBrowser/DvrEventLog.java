/*
 * Parses one little-endian binary DVR event record into a start time in epoch seconds, an optional
 * duration, an event type and a channel, and turns them into display strings. The byte layout
 * depends on the static flag DvrController.Event_N1_CGI, which is read once when the record is
 * built. With the flag set, time is at offset 0, length at 4, type at 8 and channel at 9.
 * Otherwise, type is at 4, channel is at 5 and the length is 0. Type codes not in the switch
 * become UNKNOWN and keep the raw code for display.
 */
package com.bridanix.Bridanix_Camera_Viewer.LogBrowser;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DvrEventLog {
    
    /**
     * Set to UTC in the constructor, so getTimeString shows the record's seconds as UTC wall-clock
     * time. Each instance has its own formatter.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public enum DvrEventType {MOTION, ALARM, VIDEO_LOSS, POWER_UP, POWER_DOWN, START_REC, STOP_REC, DIGITAL_INPUT, UNKNOWN};
    
    private Integer mTime;
    private Integer mTimeLength;
    private byte typeCode;
    /**
     * Stays null unless the type code is unrecognized; getTypeString reads it only in that same
     * case.
     */
    private Byte mUnknownTypeCode;
    private DvrEventType mType;
    private Byte mChannel;
    
    public DvrEventLog(byte in[]) {
        
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ByteBuffer buffer = ByteBuffer.wrap(in);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        mTime = buffer.getInt(0);
        
        // The input must hold at least 10 bytes in the flagged layout, or 6 otherwise; shorter
        // arrays make the absolute get calls throw IndexOutOfBoundsException.
        mTimeLength = (DvrController.Event_N1_CGI)? buffer.getInt(4) : 0;
        
        typeCode = (DvrController.Event_N1_CGI)? buffer.get(8) : buffer.get(4);
        
        mChannel = (DvrController.Event_N1_CGI)? buffer.get(9) : buffer.get(5);
        
        // Codes are compared as signed bytes, so a negative or unlisted value falls through to
        // UNKNOWN.
        switch (typeCode) {
        case 0: mType = DvrEventType.MOTION; break;
        case 3: mType = DvrEventType.ALARM; break;
        case 6: mType = DvrEventType.VIDEO_LOSS; break;
        case 9: mType = DvrEventType.POWER_UP; break;
        case 16: mType = DvrEventType.POWER_DOWN; break;
        case 17: mType = DvrEventType.START_REC; break;
        case 18: mType = DvrEventType.STOP_REC; break;
        case 19: mType = DvrEventType.DIGITAL_INPUT; break;
        default: mType = DvrEventType.UNKNOWN; mUnknownTypeCode = typeCode;
        }
        
    }
    
    public Long getTime() {
        // Multiplies as a long, so large second counts don't overflow. For example, 1700000000
        // gives 1700000000000 ms.
        return new Long(mTime) * 1000;
    }
    
    public Integer getTimeInSeconds() {
        return mTime;
    }
    
    public Integer getEventTimeLength() {
        return mTimeLength;
    }
    
    public Date getTimeInDate() {
        return new Date(((long) mTime) * 1000);
    }
    
    public String getTimeString() {
        // DateFormat accepts the Long as a Number of milliseconds. DvrLogAdapter splits the
        // resulting "yyyy-MM-dd HH:mm:ss" at characters 10 and 11.
        return sdf.format(getTime());
    }
    
    public String getChannelString() {
        // Channel 0 means the event has no channel, so null is returned.
        if (mChannel != 0) {
            return "CH " + mChannel.toString();
        }
        return null;
    }
    
    
    public int getChannel() {
        return mChannel;
    }
    
    public DvrEventType getType() {
        return mType;
    }
    
    public String getTypeString() {
        String message;
        switch (mType) {
        case MOTION: message = "Motion"; break;
        case ALARM: message = "Alarm"; break;
        case VIDEO_LOSS: message = "Video Loss"; break;
        case POWER_UP: message = "Power On"; break;
        case POWER_DOWN: message = "Power Off"; break;
        case START_REC: message = "Start Rec"; break;
        case STOP_REC: message = "Stop Rec"; break;
        case DIGITAL_INPUT: message = "Digital Input"; break;
        default: message = "UNKNOWN " + mUnknownTypeCode.toString();
        }
        return message;
    }
    
    
}
