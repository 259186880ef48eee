package com.pelrerex.mobileapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelrerex.mobileapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = Integer.parseInt("1732149637");
  public static final String VERSION_NAME = "2.11.0";
  public static final String DEEP_LINKING = "dive";
  public static final String DIVERGENCE_WEBSOCKET_API_EU = "wss://ws-eu.vendor.example/";
  public static final String DIVERGENCE_WEBSOCKET_API_US = "wss://ws.vendor.example/";
  public static final String DIVERGENCE_WEBSOCKET_API_CA = "wss://ws-ca.vendor.example/";
  public static final String DIVERGENCE_API_EU = "https://api-eu.vendor.example/";
  public static final String DIVERGENCE_API_US = "https://api.vendor.example/";
  public static final String DIVERGENCE_API_CA = "https://api-ca.vendor.example/";
  public static final String DIVERGENCE_CHATBOT_API_EU = "https://chatbot-eu.vendor.example/";
  public static final String DIVERGENCE_CHATBOT_API_US = "https://chatbot-us.vendor.example/";
  public static final String DIVERGENCE_CHATBOT_API_CA = "https://chatbot-ca.vendor.example/";
  public static final String INNER_ARMOR_DEV_POOL = "YOUR_DEV_USER_POOL_ID";
  public static final String INNER_ARMOR_DEV_API = "https://api-dev.partner.example/v1";
  public static final String INNER_ARMOR_DEV_CLIENT = "YOUR_DEV_CLIENT_ID";
  public static final String INNER_ARMOR_PROD_POOL = "YOUR_PROD_USER_POOL_ID";
  public static final String INNER_ARMOR_PROD_API = "https://api.partner.example/v1";
  public static final String INNER_ARMOR_PROD_CLIENT = "YOUR_PROD_CLIENT_ID";
  public static final String IOS_PRODUCT_NAME = "Dive";
  public static final String BUNDLE_IDENTIFIER = "com.pelrerex.mobileapp";
  public static final String DISPLAY_NAME = "Dive";
  public static final String JS_BRAND_NAME = "Dive";
  public static final String ANDROID_APPLICATION_ID = "com.pelrerex.mobileapp";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
  public static final boolean IS_HERMES_ENABLED = Boolean.parseBoolean("true");
}
