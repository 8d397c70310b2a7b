/*
 * Connection kinds a network check can report: UNKNOW, WIFI, MOBILE.
 */
package com.sina.push.packet.state;

public enum NetworkType {
	UNKNOW, WIFI, MOBILE
}
