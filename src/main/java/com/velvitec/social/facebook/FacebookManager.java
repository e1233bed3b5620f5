/*
 * Wraps the Facebook SDK for a host activity: login, permission checks, Graph requests, share and
 * game-request dialogs, each reporting its outcome to a FacebookManagerCompletionAction as a small
 * JSON string. Most public operations pass a FacebookAction continuation to performFacebookAction,
 * performFacebookReadAction or performFacebookPublishAction. These decide from the SDK's current
 * AccessToken whether to run it at once, start a login, or report a session that must be reopened.
 * The result type then picks the JSON reported, and {"reopen":1} marks the reopen cases. Any flow
 * that starts a login or dialog replaces the shared callbackManager, so the host must forward
 * every onActivityResult here for those callbacks to fire.
 */
package com.velvitec.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velvitec.social.util.SharedPrefsUtils;
import com.velvitec.utils.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.raldatix.omgfortune.OmgApplication;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.analytics.GATracker;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {

	private static final Logger logger = Logger.getLogger(FacebookManager.class);

	/**
	 * Request code that onActivityResult checks to route a pick-friends result to the gift flow
	 * rather than to the SDK's callbackManager.
	 */
	private static final int PICK_FRIENDS_FOR_GIFT_ACTIVITY = 1001;
	/**
	 * Read permission that the friends, invite and gift flows demand before they touch friend
	 * data.
	 */
	private static final String USER_FRIENDS_PERMISSION = "user_friends";

	/**
	 * Recreated each time a login or dialog is started, so onActivityResult forwards results only
	 * to the most recently started flow's callbacks.
	 */
	CallbackManager callbackManager;

	public FacebookManager() {
		super();
	}

	/**
	 * Looks only at the two stored preference keys and needs both to be non-null; it does not
	 * consult the SDK's AccessToken.
	 */
	public boolean isAuthorized(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String fbAccessToken = preferences.getString("facebook_access_token", null);
		String fbAccessSecret = preferences.getString("facebook_access_secret", null);

		if (fbAccessToken == null || fbAccessSecret == null) {
			return false;
		}

		return true;
	}

	public static String getFacebookToken(Activity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getString("facebook_access_token", null);
	}

	public static String getFacebookUserId(Activity activity) {
		return SharedPrefsUtils.getFacebookUserId(activity);
	}

	/**
	 * Splits a URL query into decoded key/value pairs, keeping their order. Example: "a=1&b=x%20y"
	 * gives {a=1, b=x y}. A repeated key keeps its first position but takes the last value. A URL
	 * without a query gives no pairs, and a pair without '=' is a key with an empty value.
	 */
	public static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String query = url.getQuery();
		// An empty query, such as a bare trailing '?', still splits into one empty string, giving
		// a single pair whose key and value are both empty.
		String[] pairs = query == null ? new String[0] : query.split("&");
		for (String pair : pairs) {
			// With no '=', idx is the length, so the value substring starts at the end. For "b",
			// idx is 1 and substring(min(2, 1)) gives "".
			int idx = pair.contains("=") ? pair.indexOf("=") : pair.length();
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(Math.min(idx + 1, pair.length())), "UTF-8"));
		}
		return query_pairs;
	}

	/**
	 * Receives the JSON string that every public operation reports, for example {"success":1} or
	 * {"reopen":1}.
	 */
	public interface FacebookManagerCompletionAction {
		public void onFacebookManagerCompletion(String resultJsonStr);
	}

	public interface FacebookActionCallback {
		public void onResult(FacebookActionResultType resultType);
	}

	/**
	 * Continuation run once the permission or session check has produced a result type; the public
	 * methods put their real work here.
	 */
	public interface FacebookAction {
		public void execute(FacebookActionResultType resultType);
	}

	public interface SessionOpenListener {
		public void onSessionOpenned(boolean printErrorResult);
	}

	public interface PermissionsRequestListener {
		public void onPermissionRequested(boolean granted, java.util.List<String> permissions, Exception ex);
	}

	public interface FriendsRequestListener {
		public void onFriendsRequestComplete(JSONArray jsonArray, FacebookRequestError error, FacebookActionResultType resultType);
	}

	/**
	 * Only SUCCEED and NEW_PERMISSIONS_GRANTED count as success. Every other value makes the
	 * callers report a failure, or a reopen through shouldReopenSession.
	 */
	public enum FacebookActionResultType {
		SUCCEED(true), NEW_PERMISSIONS_GRANTED(true), AUTHENTICATION_REOPEN_SESSION(false), USER_CHANGED(false), CANCELLED(false), FAILED_UNKNOWN(
				false);

		private boolean success;

		private FacebookActionResultType(boolean success) {
			this.success = success;
		}

		public boolean isSuccess() {
			return this.success;
		}
	}

	/**
	 * A current token runs the action with SUCCEED. Without one, the call goes to the publish
	 * path, which finds no token and runs the action with AUTHENTICATION_REOPEN_SESSION, so the
	 * recursion stops after one step.
	 */
	private void performFacebookAction(final Activity activity, final FacebookAction action) {
		logger.warn("<facebook>Refresh permissions called!");

		if (AccessToken.getCurrentAccessToken() != null) {
			action.execute(FacebookActionResultType.SUCCEED);
		} else {
			performFacebookPublishAction(activity, action);
		}
	}

	/**
	 * Checks a single named read permission, such as user_friends, and starts a read-permission
	 * login only when a token exists but lacks it.
	 */
	private void performFacebookReadAction(Activity activity, String permissionToRead, FacebookAction action) {
		performFacebookPermissionsAction(activity, permissionToRead, false, action);
	}

	/**
	 * Passes no permission name, so with a token the action simply gets SUCCEED, and without one
	 * it gets AUTHENTICATION_REOPEN_SESSION.
	 */
	private void performFacebookPublishAction(Activity activity, final FacebookAction action) {
		performFacebookPermissionsAction(activity, null, true, action);
	}

	private void performFacebookPermissionsAction(final Activity activity, final String permissions, boolean isPublishPermission, final FacebookAction action) {
		// The cast needs the activity to be an OmgFortune; any other Activity throws
		// ClassCastException here.
		final OmgFortune omgActivity = (OmgFortune) activity;

		// Wrapper run with the session outcome. On success it either starts a login for a missing
		// permission or passes the result on unchanged.
		FacebookAction permissionsAction = new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType.isSuccess()) {
					// A login is needed only when the named permission is absent from the token's
					// granted set. With permissions null and a token present, the code falls
					// through to SUCCEED.
					if (AccessToken.getCurrentAccessToken() == null || (permissions != null && !AccessToken.getCurrentAccessToken().getPermissions().contains(permissions))) {
						callbackManager = CallbackManager.Factory.create();
						LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

							@Override
							public void onSuccess(LoginResult loginResult) {
								// The analytics label is the requested permission string, for
								// example "user_friends".
								GATracker.getInstance().trackEvent("Facebook", "Permission-Granted", permissions);
								action.execute(FacebookActionResultType.NEW_PERMISSIONS_GRANTED);
							}

							@Override
							public void onCancel() {
								GATracker.getInstance().trackEvent("Facebook", "Permission-Denied", permissions);
								action.execute(FacebookActionResultType.CANCELLED);
							}

							@Override
							public void onError(FacebookException exception) {
								GATracker.getInstance().trackEvent("Facebook", "Permission-Denied", permissions);
								action.execute(FacebookActionResultType.FAILED_UNKNOWN);
							}
						});

						// The permission string is comma-separated: "user_friends" gives a
						// one-item list, and "a,b" gives two.
						java.util.List<String> permissionList = Arrays.asList(permissions.split(","));
						if (isPublishPermission) {
							LoginManager.getInstance().logInWithPublishPermissions(omgActivity, permissionList);
						} else {
							LoginManager.getInstance().logInWithReadPermissions(omgActivity, permissionList);
						}

						// The early return holds back the caller's action. It runs later from the
						// login callback, once onActivityResult hands the login result to
						// callbackManager.
						omgActivity.isResumed = false;
						return;
					}

					logger.error("<facebook>Permissions already granted!");
				}
				// Reached for failures, passed through unchanged, and for success when the
				// permission is already held.
				action.execute(resultType);
			}

		};

		// A missing token goes straight to the wrapper with AUTHENTICATION_REOPEN_SESSION.
		// performFacebookAction is only entered when a token exists, which keeps it from calling
		// back here without end.
		if (AccessToken.getCurrentAccessToken() == null) {
			permissionsAction.execute(FacebookActionResultType.AUTHENTICATION_REOPEN_SESSION);
		} else {
			performFacebookAction(activity, permissionsAction);
		}
	}

	/**
	 * Both outcomes mean the session itself must be rebuilt, so callers report {"reopen":1} for
	 * them instead of a plain failure.
	 */
	private boolean shouldReopenSession(FacebookActionResultType resultType) {
		return (FacebookActionResultType.AUTHENTICATION_REOPEN_SESSION == resultType || FacebookActionResultType.USER_CHANGED == resultType);
	}

	public void requestPublishPermission(final Activity activity, final FacebookManagerCompletionAction action) {
		performFacebookPublishAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				// The starting value is always overwritten below: {"success":1} on success,
				// {"reopen":1} for a lost session, and {"success":0} for CANCELLED or
				// FAILED_UNKNOWN.
				String jsonResultString = "{\"success\":1}";
				if (resultType.isSuccess()) {
					jsonResultString = "{\"success\":1}";
				} else if (shouldReopenSession(resultType)) {
					jsonResultString = "{\"reopen\":1}";
				} else {
					jsonResultString = "{\"success\":0}";
				}
				action.onFacebookManagerCompletion(jsonResultString);
			}
		});
	}

	public void verifyPublishPermissions(final Activity activity, final FacebookManagerCompletionAction action) {
		performFacebookAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				// Reports authorized only when the check succeeded and a token is still present at
				// callback time.
				if (resultType.isSuccess() && AccessToken.getCurrentAccessToken() != null) {
					action.onFacebookManagerCompletion("{\"authorized\":1}");
				} else if (shouldReopenSession(resultType)) {
					action.onFacebookManagerCompletion("{\"reopen\":1}");
				} else {
					action.onFacebookManagerCompletion("{\"authorized\":0}");
				}
			}
		});
	}

	public void checkUserLike(final Activity activity, final FacebookManagerCompletionAction action) {
		performFacebookAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType.isSuccess()) {
					// Asks for the user's like of one fixed Graph object; the response's data
					// array lists the match, if any.
					GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/likes/415093985215721", new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							if (response.getError() != null) {
								action.onFacebookManagerCompletion("{\"result\":0}");
							} else {
								JSONObject jsonObject = response.getJSONObject();
								JSONArray dataArr = null;
								try {
									// A response without a data array is treated as an empty
									// array, so the result becomes 0.
									dataArr = jsonObject.getJSONArray("data");
								} catch (JSONException e) {
									dataArr = new JSONArray();
								}

								// Exactly one entry means the like exists. Zero entries, or a
								// Graph error above, report {"result":0}.
								if (1 == dataArr.length()) {
									action.onFacebookManagerCompletion("{\"result\":1}");
								} else {
									action.onFacebookManagerCompletion("{\"result\":0}");
								}
							}
						}
					}).executeAsync();
				} else {
					if (shouldReopenSession(resultType)) {
						action.onFacebookManagerCompletion("{\"reopen\":1}");
					} else {
						action.onFacebookManagerCompletion("{\"result\":0}");
					}
				}
			}
		});
	}

	public void logout(final Activity activity) {
		LoginManager.getInstance().logOut();
	}

	/**
	 * Sends one batch of DELETE requests, one per request id used as the Graph path. Responses are
	 * only logged, and nothing is reported back to a caller.
	 */
	public void removeGiftRequests(final Activity activity, final JSONArray requestIds) {
		performFacebookAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType.isSuccess()) {
					GraphRequestBatch batch = new GraphRequestBatch();
					for (int i = 0; i < requestIds.length(); i++) {
						String requestId = null;
						try {
							// An entry that cannot be read as a string is skipped and is not added
							// to the batch.
							requestId = requestIds.getString(i);
						} catch (JSONException e) {
							requestId = null;
						}

						if (requestId != null) {
							GraphRequest deleteRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), requestId, null, HttpMethod.DELETE, new GraphRequest.Callback() {
								@Override
								public void onCompleted(GraphResponse response) {
									logger.debug(response.getRawResponse());
								}
							});

							batch.add(deleteRequest);
						}
					}

					batch.executeAsync();
				}
			}
		});
	}

	/**
	 * Needs user_friends, then opens a game-request dialog to the comma-separated recipient ids in
	 * friends, such as "11,22".
	 */
	public void inviteFacebookFriendsDialog(final Activity activity, final String inviteTitle, final String inviteMessage, final String friends, final FacebookManagerCompletionAction action) {
		performFacebookReadAction(activity, USER_FRIENDS_PERMISSION, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType.isSuccess()) {
					GameRequestContent gameRequestContent = new GameRequestContent.Builder().setMessage(inviteMessage).setTitle(inviteTitle)
							.setRecipients(Arrays.asList(friends.split(","))).build();

					// Fresh callbackManager so that the next onActivityResult delivers this
					// dialog's outcome to the callback below.
					callbackManager = CallbackManager.Factory.create();
					GameRequestDialog requestDialog = new GameRequestDialog(activity);
					requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result result) {
							// A result without a request id is reported as cancelled. Every dialog
							// outcome here reports newPermissions as 1.
							String responseString = (result.getRequestId() != null) ? "{\"newPermissions\":1,\"success\":1,\"cancelled\":0}" : "{\"newPermissions\":1,\"success\":0,\"cancelled\":1}";
							action.onFacebookManagerCompletion(responseString);
						}

						@Override
						public void onCancel() {
							String responseString = "{\"newPermissions\":1,\"success\":0,\"cancelled\":1}";
							action.onFacebookManagerCompletion(responseString);
						}

						@Override
						public void onError(FacebookException exception) {
							String responseString = "{\"newPermissions\":1,\"success\":0,\"cancelled\":0}";
							// An SDK error whose message contains "Wrong User" is reported as a
							// reopen instead of a plain failure.
							if (exception.getMessage() != null && exception.getMessage().contains("Wrong User")) {
								responseString = "{\"reopen\":1}";
							}
							action.onFacebookManagerCompletion(responseString);
						}
					});
					GameRequestDialog.show(activity, gameRequestContent);

				} else {
					if (shouldReopenSession(resultType)) {
						action.onFacebookManagerCompletion("{\"reopen\":1}");
					} else {
						action.onFacebookManagerCompletion("{\"success\":0,\"cancelled\":0,\"newPermissions\":0}");
					}
				}
			}
		});
	}

	/**
	 * Same flow as getFacebookFriends, but against the invitable-friends Graph edge.
	 */
	public void inviteableFacebookFriends(final Activity activity, final FacebookManagerCompletionAction action) {
		getFacebookFriends(activity, "/me/invitable_friends", action);
	}

	public void getFacebookFriends(final Activity activity, final FacebookManagerCompletionAction action) {
		getFacebookFriends(activity, "/me/friends", action);
	}

	/**
	 * Expects graphUrl without a scheme, as host, path and query, and POSTs the query parameters
	 * to the Graph path formed by host plus path.
	 */
	public void sendGraphUrl(final Activity activity, final String graphUrl, final FacebookManagerCompletionAction action) {
		logger.error("<facebook>sending graph url: " + graphUrl);
		performFacebookAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType != null && resultType.isSuccess()) {
					// The scheme is added only so java.net.URL can parse the string. For
					// "me/feed?message=hi", the host is "me", the path "/feed" and the query
					// "message=hi".
					String requestUrl = "http://" + graphUrl;
					URL url = null;
					Map<String, String> params = null;

					try {
						url = new URL(requestUrl);
					} catch (MalformedURLException e) {
						url = null;
					}

					if (url != null) {
						try {
							// Encoding failure and a malformed URL above both end in
							// {"success":0}.
							params = splitQuery(url);
						} catch (UnsupportedEncodingException e) {
							params = null;
						}

						if (params != null) {
							// Continuing the example, uri becomes "me/feed" and the bundle holds
							// message=hi. Repeated keys keep only their last value from
							// splitQuery.
							String uri = url.getHost() + url.getPath();
							Bundle bundle = new Bundle();
							for (String key : params.keySet()) {
								bundle.putString(key, params.get(key));
							}

							new GraphRequest(AccessToken.getCurrentAccessToken(), uri, bundle, HttpMethod.POST, new GraphRequest.Callback() {
								@Override
								public void onCompleted(GraphResponse response) {
									if (response.getError() != null) {
										action.onFacebookManagerCompletion("{\"success\":0}");
									} else {
										action.onFacebookManagerCompletion("{\"success\":1}");
									}
								}
							}).executeAsync();
						} else {
							action.onFacebookManagerCompletion("{\"success\":0}");
						}
					} else {
						action.onFacebookManagerCompletion("{\"success\":0}");
					}
				} else {
					if (shouldReopenSession(resultType)) {
						action.onFacebookManagerCompletion("{\"reopen\":1}");
					} else {
						action.onFacebookManagerCompletion("{\"success\":0}");
					}
				}
			}
		});
	}

	/**
	 * Fetches a friends edge with first name, last name and picture fields after making sure
	 * user_friends is granted, and wraps the raw Graph reply in the result JSON.
	 */
	private void getFacebookFriends(final Activity activity, final String graphPath, final FacebookManagerCompletionAction action) {
		performFacebookReadAction(activity, USER_FRIENDS_PERMISSION, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType.isSuccess()) {
					logger.debug("<facebook>getFriends accessToken: " + AccessToken.getCurrentAccessToken());

					// Records whether the permission check had to open a login that granted the
					// permission, so the caller can tell a first-time grant apart.
					final int newPermissionsGranted = (FacebookActionResultType.NEW_PERMISSIONS_GRANTED == resultType) ? 1 : 0;
					Bundle bundle = new Bundle();
					bundle.putString("fields", "first_name,last_name,picture");
					GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, bundle, HttpMethod.GET, new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							logger.debug("<facebook>facebookFriends response: " + response.getRawResponse());
							logger.debug("<facebook>facebookFriends error: " + response.getError());

							FacebookRequestError error = response.getError();
							// The prefix is completed below. For a fresh grant that succeeded, the
							// result is
							// {"newPermissions":1,"success":1,"cancelled":0,"result":<raw Graph
							// JSON>}.
							String responseString = "{\"newPermissions\":" + newPermissionsGranted + ",";
							if (error != null) {
								// A "Wrong User" error drops the prefix entirely and reports only
								// {"reopen":1}.
								if (error.getErrorMessage() != null && error.getErrorMessage().contains("Wrong User")) {
									responseString = "{\"reopen\":1}";
								} else {
									responseString = responseString + "\"success\":0,\"cancelled\":0}";
								}
							} else {
								String rawResponse = response.getRawResponse();

								if (rawResponse != null) {
									// The raw response is spliced in unparsed, so the combined
									// string is valid JSON only when the Graph reply is.
									responseString = responseString + "\"success\":1,\"cancelled\":0,\"result\":" + rawResponse + "}";
								} else {
									// A missing body without an error is reported as cancelled,
									// not as failure.
									responseString = responseString + "\"success\":0,\"cancelled\":1}";
								}
							}

							action.onFacebookManagerCompletion(responseString);
						}
					});

					graphRequest.executeAsync();

				} else {
					if (shouldReopenSession(resultType)) {
						action.onFacebookManagerCompletion("{\"reopen\":1}");
					} else {
						action.onFacebookManagerCompletion("{\"success\":0,\"cancelled\":0,\"newPermissions\":0}");
					}
				}
			}
		});
	}

	/**
	 * Null parts become empty strings, so the JSON always carries the error, accessToken and
	 * userId keys. The error is quoted as a JSON string; the id and token are inserted as they are.
	 */
	private String facebookLoginCallbackString(String error, String userId, String token) {

		if (error == null)
			error = "";

		if (userId == null)
			userId = "";

		if (token == null)
			token = "";

		// Example: error "cancelled" with null id and token gives
		// {"error":"cancelled","data":{"accessToken":"","userId":""}}.
		return "{\"error\":" + JSONObject.quote(error) + ",\"data\":{\"accessToken\":\"" + token + "\",\"userId\":\"" + userId + "\"}}";
	}

	/**
	 * Reads the user id with a single "me" request in a batch, using the current token, then
	 * reports the error, id and token through facebookLoginCallbackString.
	 */
	public void requestFacebookId(Activity activity, FacebookManagerCompletionAction action) {
		logger.warn("<facebook>Requesting facebook userId ");

		GraphRequestBatch batch = new GraphRequestBatch(GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse response) {
				logger.warn("<facebook>requestFacebookId_onCompleted_start");
				logger.warn("<facebook>Requesting facebook userId completed: " + ((response != null && jsonObject != null) ? jsonObject.toString() : "<>"));

				String userId = "";
				// A missing or unreadable id leaves userId empty, and the callback still reports
				// whatever token is current.
				if (jsonObject != null) {
					try {
						userId = jsonObject.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
						userId = "";
					}
				}

				logger.warn("<facebook>requestFacebookId_onCompleted_userId: " + (userId != null ? "'" + userId + "'" : "(null)"));

				String error = "";

				// The Graph error message, when there is one, becomes the error field, and the
				// empty default means no error.
				if (response != null && response.getError() != null) {
					error = response.getError().getErrorMessage();
					logger.warn("<facebook>requestFacebookId_onCompleted_error: " + (error != null ? "'" + error + "'" : "(null)"));
				}

				AccessToken token = AccessToken.getCurrentAccessToken();
				String tokenString = token != null ? token.getToken() : null;

				logger.warn("<facebook>requestFacebookId_onCompleted_before_end");
				// A null action is allowed; the request then runs only for its logging.
				if (null != action) {
					action.onFacebookManagerCompletion(facebookLoginCallbackString(error, userId, tokenString));
				}
				logger.warn("<facebook>requestFacebookId_onCompleted_end");
			}
		}));

		GraphRequest.executeBatchAsync(batch);
	}

	/**
	 * Starts a fresh read-permission login with the comma-separated permissions. On success it
	 * chains to requestFacebookId, which reports the id and token; cancel and error report an
	 * error string with empty data.
	 */
	public void connectToFacebook(Activity activity, String permissions, FacebookManagerCompletionAction action) {
		final OmgFortune omgActivity = (OmgFortune) activity;
		logger.error("<facebook>Login called!");
		// Logging out first makes the login screen run even when a session already exists.
		LoginManager.getInstance().logOut();

		final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				logger.warn("<facebook>Facebook login successfull!");
				// The login result is not read here. The id comes from a Graph call made with the
				// SDK's new current token.
				requestFacebookId(omgActivity, action);
			}

			@Override
			public void onCancel() {
				logger.warn("<facebook>Facebook login onCancel!");
				action.onFacebookManagerCompletion(facebookLoginCallbackString("cancelled", null, null));
			}

			@Override
			public void onError(FacebookException exception) {
				logger.warn("<facebook>Facebook login onError!");
				String errorMessage = exception != null ? exception.getMessage() : "undefined error";
				action.onFacebookManagerCompletion(facebookLoginCallbackString(errorMessage, null, null));
			}
		};

		logger.warn("<facebook>Facebook login registerCallback!");
		// The new callbackManager must exist before the login starts, because onActivityResult
		// hands the login result to it.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, callback);

		// For example, "public_profile,email" becomes a two-item list.
		java.util.List<String> permissionList = Arrays.asList(permissions.split(","));

		logger.warn("<facebook>Facebook login permissionsList!" + permissionList.toString());
		LoginManager.getInstance().logInWithReadPermissions(activity, permissionList);
		logger.warn("<facebook>Facebook logInWithReadPermissions!");

		// Cleared on the host after the login is started, as in the permission login path.
		omgActivity.isResumed = false;
	}

	/**
	 * POSTs the caller's bundle to the user's feed with no dialog, after the publish check. Only a
	 * Graph error decides between success 0 and 1.
	 */
	public void silentPost(Activity activity, final Bundle bundle, final FacebookManagerCompletionAction action) {
		performFacebookPublishAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				if (resultType.isSuccess()) {
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", bundle, HttpMethod.POST, new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							FacebookRequestError error = response.getError();
							logger.debug("<facebook>simplePost complete with error: " + error);
							if (error != null) {
								action.onFacebookManagerCompletion("{\"success\":0}");
							} else {
								action.onFacebookManagerCompletion("{\"success\":1}");
							}
						}
					});

					// Runs the single request on its own async task instead of the request's
					// executeAsync.
					new GraphRequestAsyncTask(request).execute();
				} else {
					if (shouldReopenSession(resultType)) {
						action.onFacebookManagerCompletion("{\"reopen\":1}");
					} else {
						action.onFacebookManagerCompletion("{\"success\":0}");
					}
				}
			}
		});
	}

	/**
	 * Opens the share dialog for the link after the publish check. Only a returned post id counts
	 * as success, and cancel or error report {"success":0}.
	 */
	public void post(final Activity activity, final String body, final String link, final FacebookManagerCompletionAction action) {
		performFacebookPublishAction(activity, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				// Only the success path shows the dialog; other result types report back at once.
				if (resultType.isSuccess()) {

					// The share content carries only the link URL.
					ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build();
					FacebookCallback<Sharer.Result> postCallback = new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							if (result.getPostId() != null) {
								action.onFacebookManagerCompletion("{\"success\":1}");
							} else {
								action.onFacebookManagerCompletion("{\"success\":0}");
							}
						}

						@Override
						public void onCancel() {
							action.onFacebookManagerCompletion("{\"success\":0}");
						}

						@Override
						public void onError(FacebookException exception) {
							action.onFacebookManagerCompletion("{\"success\":0}");
						}
					};
					ShareDialog shareDialog = new ShareDialog(activity);
					// Created between building the dialog and registering on it, so this dialog's
					// result reaches postCallback through onActivityResult.
					callbackManager = CallbackManager.Factory.create();
					shareDialog.registerCallback(callbackManager, postCallback);

					shareDialog.show(linkContent);
				} else if (shouldReopenSession(resultType)) {
					action.onFacebookManagerCompletion("{\"reopen\":1}");
				} else {
					action.onFacebookManagerCompletion("{\"success\":0}");
				}
			}
		});
	}

	/**
	 * Needs user_friends, then opens a game-request dialog with a fixed gift message to the
	 * comma-separated ids in friendIds.
	 */
	public void sendGiftToFacebookFriends(final Activity activity, final String friendIds, final boolean newPermissionsGranted,
			final FacebookManagerCompletionAction action) {
		performFacebookReadAction(activity, USER_FRIENDS_PERMISSION, new FacebookAction() {
			@Override
			public void execute(FacebookActionResultType resultType) {
				// As in post, only a successful permission check opens the dialog.
				if (resultType.isSuccess()) {

					GameRequestContent.Builder builder = new GameRequestContent.Builder();
					builder.setMessage("OMG! User send you a gift! Click to hit the Jackpot!");
					builder.setTitle("A GOOD FRIEND SENDS GIFTS!");
					builder.setRecipients(Arrays.asList(friendIds.split(",")));

					FacebookCallback<GameRequestDialog.Result> resultCallback = new FacebookCallback<GameRequestDialog.Result>() {
						@Override
						public void onSuccess(GameRequestDialog.Result result) {
							// With a request id the result is built by
							// createJsonForSendGiftResultBundle, and without one it counts as
							// cancelled.
							final String resultString = (result.getRequestId() != null) ? createJsonForSendGiftResultBundle(result, 0)
									: "{\"newPermissions\":0,\"success\":0,\"cancelled\":1}";
							action.onFacebookManagerCompletion(resultString);
						}

						@Override
						public void onCancel() {
							// Unlike the other outcomes, cancel and error carry an error text and
							// no success key.
							final String resultString = "{\"newPermissions\":0, \"error\":\"User canceled request.\",\"cancelled\":1}";
							action.onFacebookManagerCompletion(resultString);
						}

						@Override
						public void onError(FacebookException exception) {
							final String resultString = "{\"newPermissions\":0, \"error\":\"Error sending request.\",\"cancelled\":0}";
							action.onFacebookManagerCompletion(resultString);
						}
					};

					GameRequestDialog requestDialog = new GameRequestDialog(activity);
					callbackManager = CallbackManager.Factory.create();
					requestDialog.registerCallback(callbackManager, resultCallback);
					requestDialog.show(builder.build());
				} else if (shouldReopenSession(resultType)) {
					action.onFacebookManagerCompletion("{\"reopen\":1}");
				} else {
					action.onFacebookManagerCompletion("{\"success\":0,\"cancelled\":0,\"newPermissions\":0}");
				}
			}
		});
	}

	/**
	 * Builds the gift result by hand. Example: request id "r1" and recipients "11", "22" give
	 * {"requestId":"r1","newPermissions":0,"friendIs":[11,22]}.
	 */
	private String createJsonForSendGiftResultBundle(GameRequestDialog.Result result, int newPermissionsGranted) {

		int i = 0;
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{\"requestId\":\"");
		stringBuilder.append(result.getRequestId());
		stringBuilder.append("\",\"newPermissions\":");
		stringBuilder.append(newPermissionsGranted);
		stringBuilder.append(",\"friendIs\":[");

		// The counter adds a comma before every recipient after the first. The ids go in unquoted,
		// as JSON numbers, so non-numeric ids would not be valid JSON.
		for (String recipientId : result.getRequestRecipients()) {
			if (i > 0) {
				stringBuilder.append(",");
			}
			stringBuilder.append(recipientId);
			i++;
		}
		stringBuilder.append("]}");

		return stringBuilder.toString();
	}

	// handling fb friends pick
	private FacebookManagerCompletionAction pickFriendsForGiftsAction;
	/**
	 * Together with the action above, this holds one pending pick-friends request; the application
	 * object of this activity holds the selection, and onActivityResult clears both after handling
	 * it.
	 */
	private Activity pickFriendsForGiftsActivity;

	/**
	 * Pick-friends results with a pending activity go to the gift flow. Every other result goes to
	 * the current callbackManager, which drives the SDK login or dialog callbacks.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("<facebook>onActivityResult");

		if (PICK_FRIENDS_FOR_GIFT_ACTIVITY == requestCode && pickFriendsForGiftsActivity != null) {

			OmgApplication omgApplication = (OmgApplication) pickFriendsForGiftsActivity.getApplication();
			if (omgApplication != null) {
				// Read and reset at once, so the granted flag applies to one pick only.
				boolean newPermissionsGranted = omgApplication.friendsPermisisonsWereGranted;
				omgApplication.friendsPermisisonsWereGranted = false;
				if (omgApplication.getSelectedUsers() != null && omgApplication.getSelectedUsers().length() > 0) {
					JSONArray jsonArray = omgApplication.getSelectedUsers();
					// Turns the selected user objects into an id list such as "11,22" for the gift
					// dialog.
					String usersCommaSeparated = convertUserIdsFromGrapthUsersList(jsonArray);
					sendGiftToFacebookFriends(pickFriendsForGiftsActivity, usersCommaSeparated, newPermissionsGranted, pickFriendsForGiftsAction);
				} else {
					// An empty selection counts as cancelled. The boolean is appended as true or
					// false, not as 1 or 0 as in the other replies.
					String responseString = "{\"error\":0,\"cancelled\":1,\"newPermissions\":" + newPermissionsGranted + "}";
					pickFriendsForGiftsAction.onFacebookManagerCompletion(responseString);
				}
				// Clears the stored selection so a later pick does not reuse it.
				omgApplication.setSelectedUsers(null);
			} else {
				String responseString = "{\"error\":1,\"cancelled\":0,\"newPermissions\":0}";
				pickFriendsForGiftsAction.onFacebookManagerCompletion(responseString);
			}
			// Both pending fields are cleared, so a repeated result with this request code goes to
			// callbackManager instead.
			pickFriendsForGiftsActivity = null;
			pickFriendsForGiftsAction = null;

		} else if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Joins the "id" of each object in the array with commas. For example,
	 * [{"id":"11"},{"id":"22"}] gives "11,22".
	 */
	private String convertUserIdsFromGrapthUsersList(JSONArray jsonArray) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = null;
			try {
				// Entries that cannot be read are skipped.
				jsonObject = (JSONObject) jsonArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			if (jsonObject == null)
				continue;

			if (i > 0) {
				sb.append(",");
			}
			try {
				// A missing id is only logged, and nothing is appended for that entry.
				sb.append(jsonObject.get("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return sb.toString();
	}
}
