/*
 * Gives callers one entry point for Facebook work: nearly every instance method hands its
 * arguments straight to a FacebookManager held in a static field. getInstance lazily creates and
 * caches one SocialManager, and the constructor builds the FacebookManager. The static field is
 * therefore shared by every SocialManager. Activity results must be passed in through
 * onActivityResult so that they reach the same FacebookManager.
 */
package com.velvitec.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvitec.social.facebook.FacebookManager;
import com.velvitec.social.facebook.FacebookManager.FacebookManagerCompletionAction;

import org.json.JSONArray;

public class SocialManager {
	private static SocialManager socialManagerInstance;	

	public enum ResponseType {
		POST_FAILED, POST_COMPLETE, POST_CANCELED, AUTHORIZATION_FAILED, AUTHORIZATION_COMPLETE
	};
	/**
	 * The constructor is private, so FACEBOOK and TWITTER are the only instances, and they are
	 * compared by identity in logoutFromSocialNetwork.
	 */
	public static class SocialServiceType {
		
		private SocialServiceType(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		private String name;
		
		public static final SocialServiceType FACEBOOK = new SocialServiceType("Facebook");
		public static final SocialServiceType TWITTER = new SocialServiceType("Twitter");
		
	}

	/**
	 * Static, so it is shared across instances; each call to the public constructor replaces it,
	 * including the one used by the cached singleton.
	 */
	private static FacebookManager mFacebookManager;

	/**
	 * Key names for stored tokens; nothing in this class reads them.
	 */
	public static final String TWITTER_TOKEN_TAG = "twitter_access_token";
	public static final String TWITTER_SECRET_TAG = "twitter_access_secret";
	public static final String FACEBOOK_TOKEN_TAG = "facebook_access_token";
	public static final String FACEBOOK_SECRET_TAG = "facebook_access_secret";
	public static final String TUMBLR_TOKEN_TAG = "tumblr_access_token";
	public static final String TUMBLR_SECRET_TAG = "tumblr_access_secret";

	/**
	 * Public, so code can bypass getInstance; any new instance swaps in a fresh FacebookManager
	 * for every holder of this class.
	 */
	public SocialManager() {
		mFacebookManager = new FacebookManager();
	}


    /**
     * Static call on FacebookManager; it does not go through mFacebookManager.
     */
    public String getFacebookUserId(Activity activity){
        return FacebookManager.getFacebookUserId(activity);
    }
    public String getFacebookToken(Activity activity){
        return FacebookManager.getFacebookToken(activity);
    }

	/**
	 * Created on the first call; every later call returns the same object.
	 */
	public static SocialManager getInstance() {
		if (socialManagerInstance == null) {
			socialManagerInstance = new SocialManager();
		}
		return socialManagerInstance;
	}

	/**
	 * Only FACEBOOK has an effect; TWITTER falls through silently. The context must be an
	 * Activity, or the cast throws ClassCastException.
	 */
	public void logoutFromSocialNetwork(Context context, SocialServiceType serviceType) {
		if (serviceType == SocialServiceType.FACEBOOK) {
			mFacebookManager.logout((Activity) context);
		}
	}
	
	public void requestPublishPermissinons(Activity activity, FacebookManagerCompletionAction completionAction){
		mFacebookManager.requestPublishPermission(activity, completionAction);
	}
	
	public void verifyPublishPermissions(Activity activity, FacebookManagerCompletionAction completionAction){
		mFacebookManager.verifyPublishPermissions(activity, completionAction);
	}	
	
	public void checkUserLike(Activity activity, FacebookManagerCompletionAction completionAction){
		mFacebookManager.checkUserLike(activity, completionAction);
	}
	
	public void inviteFacebookFriendsDialog(Activity activity, String title, String message, String userIDs, FacebookManagerCompletionAction completionAction){
		mFacebookManager.inviteFacebookFriendsDialog(activity, title, message, userIDs, completionAction);
	}	

	/**
	 * Forwards to inviteableFacebookFriends.
	 */
	public void inviteFacebookFriends(Activity activity, FacebookManagerCompletionAction completionAction){
		mFacebookManager.inviteableFacebookFriends(activity, completionAction);
	}	
	
	public void getFacebookFriends(Activity activity, FacebookManagerCompletionAction completionAction){
		mFacebookManager.getFacebookFriends(activity, completionAction);
	}	
	
	public void sendFacebookGraphUrl(Activity activity, String url, FacebookManagerCompletionAction completionAction) {
		mFacebookManager.sendGraphUrl(activity, url, completionAction);
	}
	
	public void removeGiftRequests(Activity activity, JSONArray giftRequestIds){
		mFacebookManager.removeGiftRequests(activity, giftRequestIds);
	}
	
	public void connectToFacebook(Activity activity, String permissions, FacebookManagerCompletionAction completionAction){
		mFacebookManager.connectToFacebook(activity, permissions, completionAction);
	}	

	/**
	 * Forwards to requestFacebookId.
	 */
	public void updateFacebookToken(Activity activity, FacebookManagerCompletionAction completionAction) {
		mFacebookManager.requestFacebookId(activity, completionAction);
	}



    public void silentPostToFacebook(Activity activity, Bundle bundle, FacebookManagerCompletionAction completionAction) {
        mFacebookManager.silentPost(activity, bundle, completionAction);
    }


	public void postToFacebook(Activity activity, String body, String link, FacebookManagerCompletionAction completionAction) {
		mFacebookManager.post(activity, body, link, completionAction);
	}


	
	/**
	 * Always passes false as the third argument.
	 */
	public void sendGiftToFacebookFriends(Activity activity, String friendIds, FacebookManagerCompletionAction completionAction) {
		mFacebookManager.sendGiftToFacebookFriends(activity, friendIds, false, completionAction);
	}		

	/****************************************** Get Callbacks *********************************************/

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The field stays null until a SocialManager has been constructed, so results that arrive
		// earlier are dropped.
		if (mFacebookManager != null) {
			mFacebookManager.onActivityResult(requestCode, resultCode, data);
		}
	}

}
