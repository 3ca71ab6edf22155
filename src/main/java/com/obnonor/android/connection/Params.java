/*
 * Holds an ordered list of name-value pairs that ConnectionManager turns into either a GET query
 * string or a UTF-8 form body for POST. Pairs keep their insertion order, and repeated names are
 * kept as separate entries.
 */
package com.obnonor.android.connection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Params{
	
	/**
	 * getParamList returns this list itself, so changes made through it also change this Params.
	 */
	List<NameValuePair> paramList;
	
	public Params(){
		paramList = new ArrayList<NameValuePair>();
	}
	
	public Params(int initialSize){
		paramList = new ArrayList<NameValuePair>(initialSize);
	}
	
	/**
	 * Copies the pair references into a new list; later adds to either Params do not affect the
	 * other.
	 */
	public Params(Params list){
		paramList = new ArrayList<NameValuePair>(list.size());
		paramList.addAll(list.getParamList());
	}
	
	public Params( Collection< ? extends NameValuePair> list){
		paramList = new ArrayList<NameValuePair> (list.size());
		paramList.addAll(list);
	}
	
	public int size(){
		return paramList.size();
	}

	public NameValuePair get(int i){
		return paramList.get(i);
	}
	
	public void add( String key, String value){
		paramList.add( new BasicNameValuePair(key, value));
	}
	
	public void add( Collection< ? extends NameValuePair> list){
		paramList.addAll(list);
	}
	
	public void add( Params list){
		paramList.addAll(list.getParamList());
	}
	
	public List<NameValuePair> getParamList(){
		return paramList;
	}
	
	/**
	 * Unlike getHttpGetParams, the form entity encodes names as well as values.
	 */
	public UrlEncodedFormEntity getHttpPostParams() throws UnsupportedEncodingException{
		return new UrlEncodedFormEntity(paramList, HTTP.UTF_8);
	} 
	
	
	
	/**
	 * Values are percent-encoded by URLGenerator.encodeValue; names are added unchanged. An
	 * empty list gives an empty string, with no "?".
	 */
	public String getHttpGetParams(){
		StringBuffer s = new StringBuffer();
		
		int l = size();
		if( l > 0 ){
			s.append("?");
			for ( int i = 0; i< l; i++){
				s.append( get(i).getName() );
				s.append("=");
				// For example, ("q","a&b c") renders as "?q=a%26b%20c".
				final String encodeValue = URLGenerator.encodeValue(get(i).getValue());
				s.append( encodeValue );
				if( i < l-1 )
					s.append("&");
			}
		}
		return s.toString();
	} 
	
}
