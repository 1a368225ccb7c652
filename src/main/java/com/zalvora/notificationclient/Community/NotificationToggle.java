/*
 * Image button that flips a feed between notifying and silent subscriptions. Each click advances
 * the state and redraws the bell icon, then the inner listener asks a CommunityAlertsProcessor to
 * resubscribe the feed given by setFeedId with or without notifications. Calling setState directly
 * only redraws and leaves the subscription alone. The ON icon is drawn gray and faded when
 * community notifications are turned off in default preferences.
 */
package com.zalvora.notificationclient.Community;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.R;

public class NotificationToggle extends ImageView {

    private NotificationState mState;
    private SubscriptionListener mSubscriptionListener;
    private int feedId;
    private CommunityAlertsProcessor communityAlertsProcessor;
    private Context context;

    /**
     * The view starts in ON without touching any subscription; feedId stays 0 until setFeedId is
     * called, and clicks act on whatever id is set.
     */
    public NotificationToggle(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On / Off
                int curIndex = mState.ordinal();
                // Cycles through the enum in order: ON (0) gives (0+1)%2 = 1, which is OFF, and
                // OFF wraps back to ON.
                int nextIndex = (curIndex + 1) % NotificationState.values().length;
                setState(NotificationState.values()[nextIndex]);
                performStateClick();
            }
        });

        // Each toggle builds its own processor from the view's context.
        communityAlertsProcessor = new CommunityAlertsProcessor(context);
        mSubscriptionListener = new SubscriptionListener();
        this.context = context;
        setState(NotificationState.ON);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    

    private void performStateClick() {
        if (mSubscriptionListener != null) {
            switch (mState) {
                case ON:
                    mSubscriptionListener.onOn();
                    break;
                case OFF:
                    mSubscriptionListener.onOff();
                    break;
            }
        }
    }

    private void createDrawableState() {
        switch (mState) {
            case ON:
                setImageResource(R.drawable.ic_notifications_on);
                // Only the ON icon reflects the global setting; OFF always draws in full color.
                if (isDisable())
                	setGrayScale();
                else 
                	setFullScale();
                break;
            case OFF:
                setImageResource(R.drawable.ic_notifications_off);
                setFullScale();
                break;
        }
    }

    public NotificationState getState() {
        return mState;
    }

    public void setState(NotificationState state) {
        if (state == null)
            return;
        mState = state;
        createDrawableState();
    }
    
    public void setFeedId(int feedId)
    {
    	this.feedId = feedId;
    }
    
    
    /**
     * True when the community preference is false (it defaults to true) or the community ringtone
     * preference is stored as an empty string; a missing ringtone does not count.
     */
    private boolean isDisable()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String ringtone = prefs.getString("community_ringtone", null);
        return !prefs.getBoolean("community", true) || 
        		(ringtone != null && ringtone.equals(""));
    }
    

    /**
     * Switches the feed's subscription between with and without notifications.
     */
    public class SubscriptionListener {

        void onOn() {
            communityAlertsProcessor.subscribeFeedWithNotification(feedId);
            mState = NotificationState.ON;
        }

        void onOff() {
        	communityAlertsProcessor.subscribeFeedWithoutNotification(feedId);
        	mState = NotificationState.OFF;
        }  
    }
    
    /**
     * Notification state.
     */
    public enum NotificationState {
        ON, OFF
    }
    
    private void setGrayScale() {
    	ColorMatrix matrix = new ColorMatrix();
    	// Saturation 0 maps every pixel to gray; alpha 110 out of 255 draws the icon at about 43%
    	// opacity.
    	matrix.setSaturation(0);
    	ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
    	setColorFilter(cf);
    	// Before Jelly Bean ImageView has no setImageAlpha, so the older int setAlpha is used;
    	// both take values from 0 to 255.
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
    	{
    		setAlpha(110);
    	}
    	else
    	{
    		setImageAlpha(110);
    	}
    	
    }
    
    private void setFullScale() {
    	// Clearing the filter and restoring alpha 255 fully undoes setGrayScale.
    	setColorFilter(null);
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
    	{
    		setAlpha(255);
    	}
    	else
    	{
    		setImageAlpha(255);
    	}
    }

}
