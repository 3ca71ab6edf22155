/*
 * Unchecked exception that carries an HTTP status code, so callers can test for 401 Unauthorized
 * with is401Unauthorized.
 */
package com.obnonor.lib.utils;

public class HttpRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	private static final int STATUS_CODE_401 = 401;
	private int mStatusCode;
	
	public HttpRuntimeException(int statusCode){
		mStatusCode = statusCode;
	}
	
	public boolean is401Unauthorized(){
		return mStatusCode == STATUS_CODE_401;
	}
}
