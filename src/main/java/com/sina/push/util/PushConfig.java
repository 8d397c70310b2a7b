/*
 * Keeps one configuration object per application context in a weak map, so activities, services
 * and receivers share the same state. Most getters fill a field of settings on first call from
 * preferences, the provider or the system, then return the cached value; setters update both the
 * cache and storage. Clearing a cached field to null, as the language receiver does, makes the
 * next getter load it again.
 */
package com.sina.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.sina.push.datacenter.ProviderClient;
import com.sina.push.datacenter.PushSettings;
import com.sina.push.datacenter.UriHelper;
import com.sina.push.packet.state.NetworkState;
import com.sina.push.packet.state.NetworkType;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The settings the whole SDK reads, for one application context. Values live in the
 * sina_push_pref preferences; gdid and app id in PushProvider. The app id comes from the
 * sinapush_appid meta-data until one is set.
 */
public final class PushConfig {

	/**
	 * Weak keys let an entry go once its context is referenced nowhere else.
	 */
	private static final Map<Context, PushConfig> instances = new WeakHashMap<Context, PushConfig>();

	public Context context;
	public PushSettings settings = new PushSettings();
	public SharedPreferences preferences;
	public ClientInfo clientInfo = new ClientInfo();
	private ProviderClient provider;
	private boolean proxy;
	private boolean serviceRunning;
	private int serviceState;

	public static final class ClientInfo {
		public String packageName;
	}

	private PushConfig(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("sina_push_pref", Context.MODE_PRIVATE);
		this.provider = new ProviderClient(context);
	}

	public static synchronized PushConfig getInstance(Context context) {
		// Keys by the application context so every caller gets the same instance; a context
		// without one is used as it is.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		PushConfig config = instances.get(app);
		if (config == null) {
			config = new PushConfig(app);
			instances.put(app, config);
		}
		return config;
	}

	public String getAppId() {
		if (settings.appId == null) {
			String stored = provider.getProviderValue(UriHelper.getAppIdUri(context));
			// A non-empty stored value wins; otherwise the meta-data integer becomes text, so 1234
			// gives "1234". Either result is cached, but the meta-data value is not written to the
			// provider.
			settings.appId = stored.length() > 0 ? stored
					: String.valueOf(MetaDataUtils.getMetaDataInt(context, "sinapush_appid"));
		}
		return settings.appId;
	}

	public void setAppId(String appId) {
		settings.appId = appId;
		provider.setProviderValue(UriHelper.getAppIdUri(context), appId);
	}

	/** The app id the service's actions are named with. */
	public String getActionSuffix() {
		return getAppId();
	}

	public String getStartServiceAction() {
		// Built from the meta-data id rather than getAppId, so it stays the same after setAppId
		// changes the id.
		return "sina.push.action.service." + MetaDataUtils.getMetaDataInt(context, "sinapush_appid");
	}

	public String getCommandAction() {
		return "sina.push.action.command." + MetaDataUtils.getMetaDataInt(context, "sinapush_appid");
	}

	public String getDeviceId() {
		if (settings.deviceId == null) {
			settings.deviceId = preferences.getString("key.device.id", "");
		}
		return settings.deviceId;
	}

	public static String getDeviceId(Context context) {
		return getInstance(context).getDeviceId();
	}

	public void setDeviceId(String deviceId) {
		settings.deviceId = deviceId;
		// commit writes synchronously, so the value is saved when this returns.
		preferences.edit().putString("key.device.id", deviceId).commit();
	}

	public String getAid() {
		if (settings.aid == null) {
			settings.aid = preferences.getString("key.aid", "");
		}
		return settings.aid;
	}

	public void setAid(String aid) {
		settings.aid = aid;
		preferences.edit().putString("key.aid", aid).commit();
	}

	public String getGdid() {
		if (settings.gdid == null) {
			String stored = provider.getProviderValue(UriHelper.getGdidUri(context));
			// When the provider has nothing, this falls back to the preference copy that saveGdid
			// also writes.
			settings.gdid = stored.length() > 0 ? stored : preferences.getString("key.gwid", "");
		}
		return settings.gdid;
	}

	public void saveGdid(String gdid) {
		settings.gdid = gdid;
		provider.setProviderValue(UriHelper.getGdidUri(context), gdid);
		preferences.edit().putString("key.gwid", gdid).commit();
	}

	public String getUid() {
		// Kept as a long; if it was never set, this returns "0".
		return String.valueOf(preferences.getLong("key.uid.new", 0L));
	}

	/** One id for the statistics written while this config lives. */
	public String getSessionId() {
		if (settings.sessionKey == null) {
			// Not persisted, so a new config object, such as one after a process restart, gets a
			// new id.
			settings.sessionKey = UUID.randomUUID().toString();
		}
		return settings.sessionKey;
	}

	public String getClientType() {
		return "android";
	}

	public String getUserAgent() {
		if (settings.userAgent == null) {
			settings.userAgent = PushUtils.getUserAgent(context);
		}
		return settings.userAgent;
	}

	public String getLanguage() {
		if (settings.language == null) {
			settings.language = PushUtils.getLanguage(context);
		}
		return settings.language;
	}

	public String getDeviceSerial() {
		if (settings.deviceSerial == null) {
			settings.deviceSerial = Build.SERIAL;
		}
		return settings.deviceSerial;
	}

	public String getDeviceKey() {
		// Computed on every call and never cached in settings.
		return PushUtils.getDeviceHash(context);
	}

	public int getPushStatus() {
		return settings.pushStatus;
	}

	/** The MPS channel's code. */
	public int getChannel() {
		return 0;
	}

	public boolean isEnabled() {
		return settings.pushEnabled;
	}

	public void setServiceRunning(boolean running) {
		serviceRunning = running;
	}

	public void setServiceState(int state) {
		serviceState = state;
	}

	public boolean getIsProxy() {
		return proxy;
	}

	public void setIsProxy(boolean proxy) {
		this.proxy = proxy;
	}

	/** 0: no statistics log, 1: log, 2 (until the server says otherwise): as the log switch says. */
	public int getCommandLoggable() {
		if (settings.commandLoggable == -1) {
			// -1 marks a value not yet loaded; an unset preference yields 2.
			settings.commandLoggable = preferences.getInt("key.command.loggable", 2);
		}
		return settings.commandLoggable;
	}

	/** The network the device is on now. */
	public NetworkType getNetworkType() {
		// Asked fresh on every call, never cached.
		return NetworkState.detectNetworkType(context);
	}
}
