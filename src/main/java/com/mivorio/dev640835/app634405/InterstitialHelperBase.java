/*
 * Coordinates an interstitial ad with a caller's action: show stores the action, and the timing
 * value from getState decides whether it runs before shouldShow, right after it, or later when a
 * subclass calls finishIfReady or finishIfDismissed. runPendingAction clears the action after
 * running it, so each stored action runs at most once, and every place that runs it also calls
 * AdHelper.onInterstitialFinished. Static fields hold playback state that AudioServiceReceiver
 * updates from state-changed broadcasts, registered and unregistered through the two static
 * methods.
 */
package com.mivorio.dev640835.app634405;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	private Runnable pendingAction;
	
	boolean enabled = true;
	
	protected abstract boolean shouldShow(Activity activity);
			
	public final boolean show(Activity activity, Runnable action)
	{
		pendingAction = action;

		int state = getState();
		if (state == ActionTiming.RUN_BEFORE_SHOW)
		{
			runPendingAction();
			AdHelper.onInterstitialFinished();
		}
			
		boolean result = shouldShow(activity);
		
		// Read again after shouldShow so a timing the subclass sets while deciding is honoured; if
		// no ad is shown, the action runs now whatever the timing.
		state = getState();
		if (!result || (state == ActionTiming.RUN_AFTER_SHOW))
		{
			runPendingAction();
			AdHelper.onInterstitialFinished();
		}
		
		return result;		
	}

	protected abstract int getState();
			
	protected void onActivityReady(Activity activity) { }
	
	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			pendingAction.run();
			pendingAction = null;
		}
	}
			
	protected final void finishIfReady()
	{		
		int state = getState();
		// Only RUN_ON_READY and RUN_ON_DISMISS run the action here; AdHelper is notified either
		// way.
		if ((state == ActionTiming.RUN_ON_READY) || (state == ActionTiming.RUN_ON_DISMISS))
			runPendingAction();
		
		AdHelper.onInterstitialFinished();
	}
	
	protected final void finishIfDismissed()
	{		
		int state = getState();
		if (state == ActionTiming.RUN_ON_DISMISS)
			runPendingAction();
		
		AdHelper.onInterstitialFinished();
	}

	static boolean playing;
	static AudioItem currentItem;
	/**
	 * When true, the next Paused broadcast copies its CURRENT_ITEM extra into currentItem and
	 * clears the flag; other states change nothing.
	 */
	static boolean pendingItemUpdate = false;
	static Context appContext;
	
    public static class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	if (intent != null)
        	{
	            String action = intent.getAction();    	            
	            if ((action != null) && action.equals("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED"))
	            {
	            	String stateStr = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
	            	
	            	switch (AudioService.PlaybackState.valueOf(stateStr))
	            	{
	            		case Paused:
	                		if (pendingItemUpdate)
	                		{
	                			currentItem = intent.getParcelableExtra("com.mivorio.dev640835.app634405.extra.CURRENT_ITEM");
	                			pendingItemUpdate = false;
	                		}
	            			break;
	            		default:
	            			break;
	            	}
	            }
        	}
        }   
    }
    
    protected abstract boolean canShowAd(Activity activity);
    
    abstract protected boolean isLoaded();
    
    private static AudioServiceReceiver stateReceiver;
    
    static void registerStateReceiver(Context context)
    {
        // Registers at most one receiver at a time; repeated calls do nothing until
        // unregisterStateReceiver clears the field.
        if (stateReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");    		                    	
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }    
    }

    static void unregisterStateReceiver(Context context)
    {
        if (stateReceiver != null)
        {
			try {
	            context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException e) {
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());				
				e.printStackTrace();
			}
            // Cleared even if unregistering failed, so the next register call creates a fresh
            // receiver.
            stateReceiver = null;        	
        }              	
    }	
}
