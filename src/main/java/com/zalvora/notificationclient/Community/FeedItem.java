/*
 * Plain data holder for one community feed entry; its public fields are read and written directly,
 * and only age starts with a non-default value.
 */
package com.zalvora.notificationclient.Community;

public class FeedItem {
	public int id;
	
	public String age = "";
	public String datetime;
	
	public int feedid;
	public String topic;
	
	public String uid;
	public String title;
	public String body_link;
	public String short_descr;
	
	public String twitter_screen_name;
	public String twitter_name;
	public String twitter_icon;
	
	public boolean is_greeting_card;
	public boolean has_full_information;
}
