package com.obnonor.android.connection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLGenerator {
	/**
	 * Builds the same string as Params.getHttpGetParams.
	 */
	public static String getQueryString( Params list ){
		StringBuffer s = new StringBuffer();
		
		int l = list.size();
		if( l > 0 ){
			s.append("?");
			for ( int i = 0; i< l; i++){
				s.append( list.get(i).getName() );
				s.append("=");
				s.append( encodeValue( list.get(i).getValue()) );
				if( i < l-1 )
					s.append("&");
			}
		}
		return s.toString();
	}

	/**
	 * Throws NullPointerException for a null value. Only spaces and backticks are replaced, so "a
	 * b" becomes "a%20b".
	 */
	public static String fixURL(String URL){
		return  URL.replaceAll(" ", "%20").replaceAll("`", "%60");
	}

	/**
	 * Percent-encodes a query value in UTF-8, so "&", "=", "#" and non-ASCII characters stay
	 * inside the value; a space becomes "%20" as in fixURL.
	 */
	public static String encodeValue(String value){
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return fixURL(value);
		}
	}
}
