/*
 * Robolectric tests that drive the Facebook bridge end to end: each test writes the Graph
 * responses it needs to a temp file, launches Host, then sends method names through Host.call and
 * reads the JSON reply that Host.await returns for the callback name "on". Most tests first check
 * that a method answers {"reopen":1} while no one is signed in. They then sign in through
 * connectToNativeFacebook and check the success replies and the resulting AccessToken. The last
 * test calls FacebookManager.splitQuery directly.
 */
package com.velvitec.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.raldatix.omgfortune.Host;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Two-friend reply served for /me/friends; the friends test compares it with the "result" that
     * getFacebookFriends hands back.
     */
    private static final String FRIENDS = "{\"data\":[{\"id\":\"10002\",\"first_name\":\"Bob\"},{\"id\":\"10003\",\"first_name\":\"Cid\"}]}";

    /**
     * The stand-in Graph answers from this text.
     */
    private static void graph(String json) throws Exception {
        // The file is removed when the JVM exits. Each call replaces the property value, so only
        // the newest file is named; tests call this again midway to change the responses, as
        // before the invitable_friends error.
        File file = File.createTempFile("graph", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("facebook.graph", file.getPath());
    }

    private static JSONObject call(String method, String params) throws Exception {
        // params is a list of JSON members without braces, appended after to_be_called; for
        // example "\"title\":\"Big win\"" becomes {"to_be_called":"on","title":"Big win"}, while
        // an empty string sends only to_be_called, so no trailing comma is written. The reply is
        // awaited under the same name "on".
        Host.call(method, params.isEmpty() ? "{\"to_be_called\":\"on\"}" : "{\"to_be_called\":\"on\"," + params + "}");
        return Host.await("on");
    }

    private static void signIn(String permissions) throws Exception {
        call("connectToNativeFacebook", "\"permissions\":\"" + permissions + "\"");
    }

    @Test
    public void signInUpdateAndSignOut() throws Exception {
        // Only the me entry is served here; its id 10001 is the userId expected in the login
        // reply.
        graph("{\"me\":{\"id\":\"10001\"}}");
        Host.launch((android.net.Uri) null);
        JSONObject login = call("connectToNativeFacebook", "\"permissions\":\"public_profile,email\"");
        String token = AccessToken.getCurrentAccessToken().getToken();
        // The token is read back from the SDK so the expected reply, including the empty error
        // string, can be matched exactly.
        assertEquals("{\"error\":\"\",\"data\":{\"accessToken\":\"" + token + "\",\"userId\":\"10001\"}}", login.toString());
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")), AccessToken.getCurrentAccessToken().getPermissions());
        assertFalse(Host.game.isResumed);

        // Refreshing the token is expected to repeat the login reply exactly; signing out then
        // answers an empty object and clears the current token.
        assertEquals(login.toString(), call("updateFacebookToken", "").toString());
        assertEquals("{}", call("disconnectFromNativeFacebook", "").toString());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void permissionsAskForASessionFirst() throws Exception {
        graph("{\"me\":{\"id\":\"10001\"}}");
        Host.launch((android.net.Uri) null);
        // Without a session both publish calls answer reopen; after a public_profile sign-in,
        // requesting and verifying publish rights succeed.
        assertEquals("{\"reopen\":1}", call("requestPublishPermissions", "").toString());
        assertEquals("{\"reopen\":1}", call("verifyPublishPermissions", "").toString());
        signIn("public_profile");
        assertEquals("{\"success\":1}", call("requestPublishPermissions", "").toString());
        assertEquals("{\"authorized\":1}", call("verifyPublishPermissions", "").toString());
    }

    @Test
    public void friendsAskForTheFriendsPermissionOnlyWhenItIsMissing() throws Exception {
        graph("{\"me\":{\"id\":\"10001\"},\"/me/friends\":" + FRIENDS + "}");
        Host.launch((android.net.Uri) null);
        // Before sign-in the friends call asks for a session; after a sign-in without
        // user_friends, the first call reports newPermissions 1 and adds that permission, and the
        // second reports 0 because it is now held.
        assertEquals("{\"reopen\":1}", call("getFacebookFriends", "").toString());
        signIn("public_profile");
        JSONObject friends = call("getFacebookFriends", "");
        assertEquals(1, friends.getInt("newPermissions"));
        // Both sides are parsed by JSONObject before comparing, so member order in the two strings
        // does not matter.
        assertEquals(new JSONObject(FRIENDS).toString(), friends.getJSONObject("result").toString());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().containsAll(Arrays.asList("public_profile", "user_friends")));
        assertEquals(0, call("getFacebookFriends", "").getInt("newPermissions"));

        // With no invitable_friends entry served the call answers success 0; once the Graph
        // returns an error for that path it answers reopen instead.
        assertEquals(0, call("invitableFacebookFriends", "").getInt("success"));
        graph("{\"me\":{\"id\":\"10001\"},\"/me/invitable_friends\":{\"error\":{\"message\":\"Wrong User\"}}}");
        assertEquals("{\"reopen\":1}", call("invitableFacebookFriends", "").toString());
    }

    @Test
    public void requestsAndGiftsGoToTheChosenFriends() throws Exception {
        graph("{\"me\":{\"id\":\"10001\"}}");
        Host.launch((android.net.Uri) null);
        assertEquals("{\"reopen\":1}", call("sendGiftToFacebookFriends", "\"friendsIds\":[\"10002\"]").toString());
        signIn("public_profile,user_friends");
        assertEquals("{\"newPermissions\":1,\"success\":1,\"cancelled\":0}",
                call("inviteFacebookFriendsDialog", "\"title\":\"Join\",\"message\":\"Play with me\",\"to\":\"10002,10003\"").toString());

        JSONObject gift = call("sendGiftToFacebookFriends", "\"friendsIds\":[\"10002\",\"10003\"]");
        // The request id is only checked to be all digits, not a fixed value.
        assertTrue(gift.getString("requestId").matches("\\d+"));
        assertEquals(0, gift.getInt("newPermissions"));
        assertEquals("[10002,10003]", gift.getJSONArray("friendIs").toString());

        // No reply is awaited here, so the check reads the log instead: one Crashlytics line per
        // removed id, two in all, each holding a numeric id as JSON.
        Host.call("removeGiftRequests", "{\"requestIds\":[\"501\",\"502\"]}");
        assertEquals(2, ShadowLog.getLogsForTag("Crashlytics").stream().filter(log -> log.msg.matches("FacebookManager<omg>-+\\{\"id\":\"\\d+\"\\}")).count());
    }

    @Test
    public void postsAndLikes() throws Exception {
        // This likes entry holds a single item with the checked id, for which checkUserLike
        // answers result 1 below.
        graph("{\"me\":{\"id\":\"10001\"},\"me/likes/415093985215721\":{\"data\":[{\"id\":\"415093985215721\"}]}}");
        Host.launch((android.net.Uri) null);
        assertEquals("{\"reopen\":1}", call("shareGameEvent", "\"title\":\"Big win\"").toString());
        assertEquals("{\"reopen\":1}", call("checkUserLike", "").toString());
        assertEquals("{\"reopen\":1}", call("shareWithFacebook", "\"link\":\"https://omg.example\",\"body\":\"Play!\"").toString());
        signIn("public_profile");
        assertEquals("{\"success\":1}", call("shareGameEvent", "\"title\":\"Big win\",\"url\":\"https://omg.example\"").toString());
        assertEquals("{\"success\":1}", call("shareWithFacebook", "\"link\":\"https://omg.example\",\"body\":\"Play!\"").toString());
        assertEquals("{\"success\":1}", call("sendSCNGraphAction", "\"url\":\"me/omgfortune:win?amount=100&slot=gold%20rush\"").toString());
        assertEquals("{\"result\":1}", call("checkUserLike", "").toString());

        // A likes reply of two other ids, and then no likes entry at all, both give result 0.
        graph("{\"me/likes/415093985215721\":{\"data\":[{\"id\":\"1\"},{\"id\":\"2\"}]}}");
        assertEquals("{\"result\":0}", call("checkUserLike", "").toString());
        graph("{}");
        assertEquals("{\"result\":0}", call("checkUserLike", "").toString());
    }

    @Test
    public void aGraphUrlQueryIsSplitIntoDecodedParameters() throws Exception {
        // Percent escapes are decoded (a%20b becomes "a b"), and the repeated message key keeps
        // its last value, bye.
        Map<String, String> query = FacebookManager.splitQuery(new URL("http://me/feed?message=hi%21&to=a%20b&message=bye"));
        assertEquals("{message=bye, to=a b}", query.toString());
        // A key with no = maps to an empty string, and a URL with no query gives an empty map.
        assertEquals("{debug=, to=a}", FacebookManager.splitQuery(new URL("http://me/feed?debug&to=a")).toString());
        assertEquals("{}", FacebookManager.splitQuery(new URL("http://me/feed")).toString());
    }
}
