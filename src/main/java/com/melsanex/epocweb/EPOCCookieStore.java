/*
 * Holds one shared cookie manager and reads its stored cookies back out, either as the first
 * cookie's domain or as one header string.
 */
package com.melsanex.epocweb;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.List;

/**
 * Keeps one shared CookieManager for the app's web requests. getInstance() lazily creates it; the
 * check-then-create is synchronized.
 */
public class EPOCCookieStore extends CookieManager {
	private static EPOCCookieStore singleton;
	
	public static synchronized EPOCCookieStore getInstance() {
		if (singleton == null) {
			singleton = new EPOCCookieStore();
		}
		
		return singleton;
	}
	
	/**
	 * Returns null when no instance exists yet or the store is empty. Otherwise it reports only
	 * the first cookie's domain.
	 */
	public String getDomain() {
		if (singleton == null) {
			return null;
		}
		CookieStore cookieStore = singleton.getCookieStore();
		
		if (cookieStore.getCookies().size() > 0) { 
			return cookieStore.getCookies().get(0).getDomain();
		}
		 
		return null;		
	}
	
	/**
	 * Reads the shared instance rather than this object. It joins every stored cookie as
	 * name=value; with no spaces, so a=1 and b=2 give "a=1;b=2;". An empty store gives an empty
	 * string.
	 */
	public String getCookieHeader() {
		CookieStore cookieStore = singleton.getCookieStore();
		
		List<HttpCookie> cookies = cookieStore.getCookies();
		String cookieHeaderStr = "";
		
		for (int i = 0; i < cookies.size(); i++) {
			cookieHeaderStr += (cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";");
		}
		
		return cookieHeaderStr;		
	}
}
