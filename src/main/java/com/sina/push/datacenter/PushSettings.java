package com.sina.push.datacenter;

/**
 * Mutable holder for push state. Ints at -1 and strings at null mean not read yet.
 */
public final class PushSettings
{
	/**
	 * 自有应用申请Push服务前生成的APP ID *
	 */
	public String aid = null;

	/*
	 * 应用ID 无特殊需要请保持和aid一致
	 */
	public String appId = null;

	/** 渠道名称 */
	public String channel = null;

	/** Push设备ID */
	public String deviceId = null;

	/** 设备Open Anonymous ID */
	public String oaid = null;

	/** Push唯一设备ID */
	public String gdid = null;

	public String gsid = null;

	/** 设备序列号 并联企业appid时必须 */
	public String deviceSerial = null;

	/** Mac地址 并联企业appid时必须 */
	public String macAddress = null;

	/** session key */
	public String sessionKey = null;

	/** SDK版本号 */
	public int version = -1;

	/**  -1;0:未在retry中;1：在retry中;2:只需setTime*/
	private int retryFlag = -1;

	/** 是否允许push服务 */
	public boolean pushEnabled = true;
	/** 语言 */
	public String language = null;

	/** 浏览器参数 */
	public String userAgent = null;

	/** 浏览器参数 */
	public String region = null;

	private String uidText = null;

	public String imei = null;

	/**
	 * Null until RegisterTask looks up the MAC address and caches it here.
	 */
	public String macText = null;

	/**
	 * -1 until RegisterTask reads "key.can_push" from preferences, which defaults to 0.
	 */
	public int canPush = -1;

	public int pushMode = -1;

	/** -1:无直连;0:普通直连;1:劫持直连*/
	public int pushStatus = -1;

	/** Mps Sync Time*/
	private String lastSyncTime = "";

	public String token = null;

	public boolean flagged = false;

	public int lastErrorCode = -1;

	public int retryCount = -1;

	public String appVersion = null;

	/** statistics log switch: -1 not read yet, 0 off, 1 on */
	public int normalLoggable = -1;

	/** log level the server set: -1 not read yet, 0 none, 1 log, 2 as the switch says */
	public int commandLoggable = -1;

	/** NetworkType ordinal of the last refresh, -1 before it */
	public int networkType = -1;

	/**
	 * Only "1104" yields 1. "1004", null and every other code yield 0.
	 */
	public static int parseFlag(String errorCode)
	{
		if ("1004".equals(errorCode))
			return 0;
		if ("1104".equals(errorCode))
			return 1;
		return 0;
	}
}
