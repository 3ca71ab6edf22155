/*
 * Describes a connection failure by a Type, an optional positive status code, the owning class and
 * an optional cause message. The Type's ordinal selects the text from the errors array, which
 * becomes the exception message and a toString fallback.
 */
package com.obnonor.android.connection;

public class ConnectionException extends Exception {
	private static final long serialVersionUID = -2248947417895697774L;
	
	public static enum Type {
		BAD_PARAMETER,
		BAD_CONNECTION,
		BAD_AUTHENCATION,
		UNKNOWN_EXCEPTION,
		UNKNOWN_ERROR,
	}

	/**
	 * Indexed by Type.ordinal(), so the entries must stay in the same order as the enum constants.
	 * A constant with no entry here makes each constructor taking that Type throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String errors[] = {
		"Wrong parameter",
		"Error building connection",
		"Error authencation",
		"Unknown exception",
		"Unknown error"
	};
	
	private String errorMessage = "";
	/**
	 * -1 marks "no code"; toString shows a code only when it is above zero.
	 */
	private int errorCode = -1;
	private String whereHappened;
	private Type errorType;

	public ConnectionException(){
	}
	
	public ConnectionException(Type t, int code, Class owner){
		super(errors[t.ordinal()]);
		errorType = t;
		errorCode = code;
		whereHappened = owner.toString();
	}
	
	public ConnectionException(Type t, Class owner){
		super(errors[t.ordinal()]);
		errorType = t;
		whereHappened = owner.toString();
	}

	public ConnectionException(Type t, Throwable cause, Class owner){
		super(errors[t.ordinal()], cause);
		errorType = t;
		whereHappened = owner.toString();
	}
	
	public ConnectionException(Throwable cause, Class owner){
		super(cause);
		// A cause without a message is named by its class instead
		errorMessage = cause.getMessage() != null ? cause.getMessage() : cause.toString();
		whereHappened = owner.toString();
	}

	@Override
	public String toString(){
		String s = "";
		// The first available detail wins: the cause message, then a positive code, then owner
		// plus type text, then the bare type text. For example, a 401 built with
		// (BAD_AUTHENCATION, owner) prints the owner's class string followed by ": Error
		// authencation". The no-argument constructor leaves every field unset and yields "".
		if( errorMessage.length() > 0 )
			s = whereHappened + ": " + errorMessage;
		else if( errorCode > 0 )
			s = whereHappened + ": (Code)" + Integer.toString(errorCode);
		else if( whereHappened != null )
			s = whereHappened + ": " + errors[errorType.ordinal()];
		else if( errorType != null )
			s = errors[errorType.ordinal()];
		
		return s;
	}

}
