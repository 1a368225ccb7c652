/*
 * Holds the integer codes a caller passes to VNEConnection.stat: COUNTER, AVERAGE and STATE go in
 * its statType argument, every other field goes in statId, and stat packs both, with a value and a
 * count, through DataMessage.generateStatRequest into one request for the server. Only the number
 * reaches the server, so a new id must not reuse a value already here. Ids are grouped by
 * thousands, 1000s through 4000s, and within a group related ids sit in blocks of tens, leaving
 * unused values between them.
 */
package com.zalvora.vnelib;

/**
 * Stat types and predefined stat identifiers used in stat requests.
 */
@SuppressWarnings("unused")
public class StatRequest {
	
	/**
	 * Type codes are 0 to 2, while the smallest id is 1000, so a type passed by mistake as statId
	 * matches no id below.
	 */
	public static int COUNTER = 0;
	public static int AVERAGE = 1;
	public static int STATE   = 2;

	/* Counters */
	public static int C_APP_STARTS               = 1000;
	public static int C_APP_RECONNECTS           = 1010;
	public static int C_APP_MESSAGES_RECEIVED    = 1020;
	public static int C_APP_GRID_CHANGES         = 1030;
	/**
	 * The two ad ids take 1100 and 1101, one apart, set off from the 1000 to 1030 run that steps
	 * by ten.
	 */
	public static int C_APP_ADS_SHOWN            = 1100;
	public static int C_APP_ADS_CLICKED          = 1101;
	
	/**
	 * Screen-visit ids run 2000 to 2097 in steps of ten, with 2085, 2095 and 2097 placed between
	 * tens.
	 */
	public static int C_APP_MAINSCREEN_VISITED  = 2000;
	public static int C_APP_ALERTS_VISITED      = 2010;
	public static int C_APP_PLAN_USAGE_VISITED  = 2020;
	public static int C_APP_COMMUNITY_VISITED   = 2030;
	public static int C_APP_PRODUCTS_VISITED    = 2040;
	public static int C_APP_LOCATIONS_VISITED   = 2050;
	public static int C_APP_NEWS_VISITED        = 2060;
	public static int C_APP_SUPPORT_VISITED     = 2070;
	public static int C_APP_COUPONS_VISITED     = 2080;
	public static int C_APP_EXTERNALAPP_VISITED = 2085;
	public static int C_APP_WEATHER_VISITED     = 2090;
	public static int C_APP_INFO_VISITED        = 2095;
	public static int C_APP_FIELDTEST_VISITED   = 2097;
	
	public static int C_APP_ALERTS_RECEIVED = 3000;
	public static int C_APP_ALERTS_DUP_RECEIVED = 3001;
	public static int C_APP_ALERTS_CAP_VIEWED = 3011;
	
	/**
	 * Settings ids 3100 to 3123 encode two parts: the tens digit picks the setting row (0 enabled,
	 * 1 FEMA tone, 2 silent) and the units digit picks the alert kind (0 extreme, 1 severe, 2
	 * amber, 3 RMT); for example 3112 is 3100 + 10 + 2, the amber FEMA tone id.
	 */
	public static int S_APP_ALERTS_EXTREME_ENABLED = 3100;
	public static int S_APP_ALERTS_SEVERE_ENABLED  = 3101;
	public static int S_APP_ALERTS_AMBER_ENABLED   = 3102;
	public static int S_APP_ALERTS_RMT_ENABLED     = 3103;
	
	public static int S_APP_ALERTS_EXTREME_FEMA_TONE = 3110;
	public static int S_APP_ALERTS_SEVERE_FEMA_TONE  = 3111;
	public static int S_APP_ALERTS_AMBER_FEMA_TONE   = 3112;
	public static int S_APP_ALERTS_RMT_FEMA_TONE     = 3113;
	
	public static int S_APP_ALERTS_EXTREME_SILENT = 3120;
	public static int S_APP_ALERTS_SEVERE_SILENT  = 3121;
	public static int S_APP_ALERTS_AMBER_SILENT   = 3122;
	public static int S_APP_ALERTS_RMT_SILENT     = 3123;
	
	public static int C_VNAPS_CAMPAIGN_MSG_RECEIVED        = 4000; 
	public static int C_VNAPS_CAMPAIGN_MSG_DUPLICATE       = 4010; 
	public static int C_VNAPS_CAMPAIGN_MSG_EXCEPTION       = 4020;
	public static int C_VNAPS_TCP_DOWN_SPEEDTESTS_SCHEDULED      = 4030; 
	public static int C_VNAPS_TCP_DOWN_SPEEDTESTS_NOT_SCHEDULED  = 4032; 
	public static int C_VNAPS_TCP_DOWN_SPEEDTEST_STARTED         = 4040; 
	public static int C_VNAPS_TCP_DOWN_SPEEDTEST_COMPLETE        = 4050; 
	public static int C_VNAPS_TCP_DOWN_SPEEDTEST_INSUFFICIENT_SAMPLES = 4060; 
	public static int C_VNAPS_TCP_DOWN_SPEEDTEST_INTERRUPTED     = 4070; 
	public static int C_VNAPS_TCP_DOWN_SPEEDTEST_THREAD_URL_EXCEPTION = 4080;
	public static int C_VNAPS_TCP_DOWN_SPEEDTEST_THREAD_STREAM_EXCEPTION = 4090;
	public static int C_VNAPS_TCP_DOWN_ABORTED_NO_LOCATION       = 4095;
	public static int C_VNAPS_TCP_DOWN_ABORTED_OUT_OF_AREA       = 4097;
	public static int C_VNAPS_TCP_DOWN_ABORTED_CAMPAIGN_PAUSED   = 4099; 
	/**
	 * Abort ids for the TCP test follow the order low battery, already running, on WiFi, on call,
	 * roaming, as the UDP ids 4380 to 4395 do; the signal test ids keep the same order except
	 * already running, which sits at 4441.
	 */
	public static int C_VNAPS_TCP_DOWN_TEST_ABORTED_LOW_BATTERY  = 4100; 
	public static int C_VNAPS_TCP_DOWN_TEST_ABORTED_ALREADY_RUNNING = 4101;
	public static int C_VNAPS_TCP_DOWN_TEST_ABORTED_ON_WIFI      = 4105;
	public static int C_VNAPS_TCP_DOWN_TEST_ABORTED_ON_CALL      = 4110;
	public static int C_VNAPS_TCP_DOWN_TEST_ABORTED_IS_ROAMING   = 4115;
	/**
	 * Location ids form two triples, network then GPS, each at offsets 0, 10 and 15 for set,
	 * inaccurate and disabled: 4120, 4130, 4135 and 4140, 4150, 4155.
	 */
	public static int C_VNAPS_LOCATION_SET_BY_NETWORK            = 4120;
	public static int C_VNAPS_LOCATION_NETWORK_INACCURATE        = 4130;
	public static int C_VNAPS_LOCATION_NETWORK_DISABLED          = 4135;
	public static int C_VNAPS_LOCATION_SET_BY_GPS                = 4140;
	public static int C_VNAPS_LOCATION_GPS_INACCURATE            = 4150;
	public static int C_VNAPS_LOCATION_GPS_DISABLED              = 4155;
	/**
	 * Phone-type ids 4160 to 4181 and connection-type ids 4183 to 4195 each end with an UNKNOWN
	 * id.
	 */
	public static int C_VNAPS_PHONE_SIP                          = 4160;
	public static int C_VNAPS_PHONE_CDMA                         = 4170;
	public static int C_VNAPS_PHONE_GSM                          = 4180;
	public static int C_VNAPS_PHONE_UNKNOWN                      = 4181;
	public static int C_VNAPS_CONNECTION_WIFI                    = 4183;
	public static int C_VNAPS_CONNECTION_2G                      = 4185;
	public static int C_VNAPS_CONNECTION_3G                      = 4187;
	public static int C_VNAPS_CONNECTION_LTE                     = 4190;
	public static int C_VNAPS_CONNECTION_UNKNOWN                 = 4195;
	public static int C_VNAPS_RESULTS_UPLOAD_STARTED             = 4220;
	public static int C_VNAPS_RESULTS_UPLOAD_COMPLETE            = 4230;
	public static int C_VNAPS_RESULTS_UPLOAD_FAILED_IO_ERROR     = 4240;
	public static int C_VNAPS_RESULTS_UPLOAD_FAILED_JSON_ERROR   = 4250;
	public static int C_VNAPS_RESULTS_UPLOAD_FAILED_NO_LOCATION  = 4253;
	public static int C_VNAPS_RESULTS_UPLOAD_FAILED_EXCEPTION    = 4256;
	public static int C_VNAPS_RESULTS_UPLOAD_ABORTED_CAMPAIGN_PAUSED = 4258;  
	public static int C_VNAPS_CAMPAIGN_EXPIRED                   = 4260; 
	public static int C_VNAPS_CAMPAIGN_CANCELLED                 = 4265; 
	public static int C_VNAPS_START_TEST_MSG_FAILED_TO_SEND      = 4270;
	/**
	 * UDP test ids 4300 to 4395 mirror the TCP download run, with NO_RESULTS at 4340 where TCP has
	 * its insufficient-samples and exception ids.
	 */
	public static int C_VNAPS_UDP_DOWN_SPEEDTESTS_SCHEDULED      = 4300;
	public static int C_VNAPS_UDP_DOWN_SPEEDTESTS_NOT_SCHEDULED  = 4310;
	public static int C_VNAPS_UDP_DOWN_SPEEDTEST_STARTED         = 4320;
	public static int C_VNAPS_UDP_DOWN_SPEEDTEST_COMPLETE        = 4330;
	public static int C_VNAPS_UDP_DOWN_SPEEDTEST_NO_RESULTS      = 4340;
	public static int C_VNAPS_UDP_DOWN_ABORTED_NO_LOCATION       = 4350;
	public static int C_VNAPS_UDP_DOWN_ABORTED_OUT_OF_AREA       = 4360;
	public static int C_VNAPS_UDP_DOWN_ABORTED_CAMPAIGN_PAUSED   = 4370; 
	public static int C_VNAPS_UDP_DOWN_TEST_ABORTED_LOW_BATTERY  = 4380; 
	public static int C_VNAPS_UDP_DOWN_TEST_ABORTED_ALREADY_RUNNING = 4381;
	public static int C_VNAPS_UDP_DOWN_TEST_ABORTED_ON_WIFI      = 4385;
	public static int C_VNAPS_UDP_DOWN_TEST_ABORTED_ON_CALL      = 4390;
	public static int C_VNAPS_UDP_DOWN_TEST_ABORTED_IS_ROAMING   = 4395;
	public static int C_VNAPS_SIGNAL_TESTS_SCHEDULED             = 4400;
	public static int C_VNAPS_SIGNAL_TESTS_NOT_SCHEDULED         = 4410;
	public static int C_VNAPS_SIGNAL_TEST_STARTED                = 4420;
	public static int C_VNAPS_SIGNAL_TEST_COMPLETE               = 4430;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_NO_LOCATION    = 4440;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_ALREADY_RUNNING = 4441;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_OUT_OF_AREA    = 4450;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_CAMPAIGN_PAUSED = 4460;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_LOW_BATTERY    = 4470;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_ON_WIFI        = 4480;
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_ON_CALL        = 4490;
	/**
	 * 4500 is the highest id in the class.
	 */
	public static int C_VNAPS_SIGNAL_TEST_ABORTED_IS_ROAMING     = 4500;

}
