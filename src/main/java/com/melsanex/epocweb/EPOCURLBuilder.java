package com.melsanex.epocweb;

import com.melsanex.logger.EPOCLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//
// EPOCURLBuilder
//
// For building up a URL incrementally
// Handles coding of the query string options
//
public class EPOCURLBuilder {
	/*
	 * Assemble our own URL Given a variety of objects to be encoded/postdata from a dictionary.
	 */
	
	static public EPOCURLBuilder builderWithBase(String base)
	{
		return new EPOCURLBuilder(base);
	}
	

	/*
	 * Utility function to restructure the dictionary of kv pairs to a string with the data encoded which can be appended to string.
	 * Right now it only supports String, Integer and JSONObject values; anything else becomes an empty value.
	 */
	
	static public String stringForQueryStringParams(HashMap<String, Object> qHash)
	{
	   StringBuilder params = new StringBuilder();
		
		for(Map.Entry<String, Object> entry: qHash.entrySet())
		{
			String strVal = null;
			
			Object obj = entry.getValue();
			String key = entry.getKey();
			
			if (obj instanceof String)
				strVal = (String)obj;
			else if (obj instanceof Integer)
				strVal = obj.toString();
			// JSONObject values are added in their string form.
			else if(obj instanceof JSONObject)
				strVal = ((JSONObject)obj).toString();
			
			if(strVal == null)
				strVal = "";
	
			if (params.length()>0)
				params.append("&");
	
			try {
				strVal = URLEncoder.encode(strVal, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				strVal = "";
			}
			
			params.append(key + "=" + strVal);
		}
	    
	    return params.toString();
	}
	
	private String base;
	private HashMap<String, Object> queryStringParams;
	
	public EPOCURLBuilder(String base) 
	{
		this.base = base;
		queryStringParams = new HashMap<String, Object>();
	}
	
	public void setInt(int value, String attribute)
	{
		this.setValue(Integer.valueOf(value), attribute);
	}
	
	public void setValue(Object value, String attribute) 
	{
		queryStringParams.put(attribute, value);
	}
	
	public String urlString()
	{
		if (base == null) 
			return null;
		
		String query = EPOCURLBuilder.stringForQueryStringParams(queryStringParams);
		
		return base + "?" + query;
	}
	
	public URL url()
	{
		String urlString = urlString();
		
		if (urlString == null)
			return null;
		
		URL url = null;
		
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {

			EPOCLogger.e(e);
		}
		
		return url;
	}
	

	

}
