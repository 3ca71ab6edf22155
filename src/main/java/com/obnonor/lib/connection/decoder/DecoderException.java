/*
 * An exception for stream-decoding failures that keeps its Type and the owning class; the message
 * comes from errors by the Type's ordinal, so errors needs one text per constant, in the same
 * order.
 */
package com.obnonor.lib.connection.decoder;

public class DecoderException extends Exception {
	private static final long serialVersionUID = 4529813356408617519L;

	public static enum Type {
		UNEXPECTED_END_OF_STREAM,
		READ_HEADER_FAILED,
		FAIL_TO_READ_BOUNDARY,
	}

	private static final String errors[] = {
		"Unexpected end of stream",
		"Fail to read header",
		"Fail to read boundary"
	};

	private String whereHappened;
	private Type errorType;

	public DecoderException(Type t, Class owner){
		super(errors[t.ordinal()]);
		errorType = t;
		whereHappened = owner.toString();
	}

	public Type getType(){
		return errorType;
	}

	@Override
	public String toString(){
		return whereHappened + ": " + errors[errorType.ordinal()];
	}
}
