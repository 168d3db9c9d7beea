/*
 * Public static final strings gathered in one class so that other code refers to these exact
 * values by name instead of repeating the literals.
 */
package com.caltefen.sharlibs;

public class Const {
	public static final String DEFAULT_PREF_NAME="default_pref";
	
	public static final String DEFAULT_INST_ID="default_inst_id";
	public static final String DEFAULT_INST_CALLBACK="default_inst_callback";
	public static final String DEFAULT_APP_NAME="default_app_name";
	public static final String DEFAULT_SITENAME_KEY="default_main_site";
	public static final String DEFAULT_FB_APP_ID="default_fb_app_id";
	/**
	 * Unlike most values here, this one has no default_ prefix.
	 */
	public static final String DEFAULT_START_BG_COLOR="start_color";
	
	public static final String DEFAULT_AD_ENABLED="default_ad_enabled";
	public static final String DEFAULT_ADMOB_ID="default_admob_id";
	/**
	 * This value is camelCase rather than snake_case.
	 */
	public static final String AD_VIEW_VISIBLE="adViewVisible";
}
