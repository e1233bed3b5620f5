/*
 * Stand-in for the Facebook SDK's game request dialog (the sign-in service is not reachable here).
 * The dialog is the sign-in service's screen, shown for a result; when the user sends, the answer
 * is a new request id and the content's recipients.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private static final String RECIPIENTS_EXTRA = "recipients";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static final class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The request id is a fresh local id and the recipients are exactly those sent,
                // not ones the user chose.
                callback.onSuccess(new Result(GraphRequest.newObjectId(), data.getStringArrayListExtra(RECIPIENTS_EXTRA)));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(GameRequestContent content) {
        // A null recipient list throws here, unlike the real dialog, which lets the user choose
        // recipients.
        Intent intent = new Intent(activity, FacebookActivity.class).putStringArrayListExtra(RECIPIENTS_EXTRA, new ArrayList<>(content.getRecipients()));
        activity.startActivityForResult(intent, CallbackManagerImpl.GAME_REQUEST_CODE);
    }

    public static void show(Activity activity, GameRequestContent content) {
        new GameRequestDialog(activity).show(content);
    }
}
