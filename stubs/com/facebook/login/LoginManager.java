/*
 * Stand-in for the Facebook SDK's sign-in (the sign-in service is not reachable here). A login
 * shows the sign-in screen (com.facebook.FacebookActivity) for a result; when the user accepts,
 * the new current access token holds the permissions already granted and those asked for, and
 * its user is the Graph's "me".
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class LoginManager {
    private static final String PERMISSIONS_EXTRA = "permissions";
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
                return;
            }
            Set<String> permissions = new HashSet<>(data.getStringArrayListExtra(PERMISSIONS_EXTRA));
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (current != null) {
                permissions.addAll(current.getPermissions());
            }
            JSONObject me = new GraphRequest(null, "me", null, HttpMethod.GET, null).executeAndWait().getJSONObject();
            AccessToken token = new AccessToken("token-" + GraphRequest.newObjectId(), me != null ? me.optString("id") : "", permissions);
            AccessToken.setCurrentAccessToken(token);
            // LoginResult carries no token or permissions here, unlike the real SDK's; the new
            // token is only in AccessToken.getCurrentAccessToken().
            callback.onSuccess(new LoginResult());
        });
    }

    /**
     * Read and publish logins take the same path here, whereas the real SDK rejects publish
     * permissions in a read login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(PERMISSIONS_EXTRA, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
