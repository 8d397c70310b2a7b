/*
 * Declares two callbacks: notifyChanged with no arguments, and getQuery, which returns a String.
 */
package com.weibo.e.mark.explore;

public interface SearchCallback {

	public void notifyChanged();
	public String getQuery();
	
}
