/*
 * A first background task fetches a request token and builds the authorize address from
 * twitter_base_url, which the browser then opens. The callback comes back through onNewIntent.
 * There the verifier is exchanged in a second task for an access token, which is saved in the
 * default preferences and then used to send the tweet. Either task failing, or a callback without
 * a verifier or before a token exists, shows one toast and finishes the screen.
 */
package uk.galmevex.c25k;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import uk.galmevex.c25k.utils.TwitterUtils;

/**
 * Twitter's OAuth flow: gets a request token, sends the user to the authorize page in the browser,
 * takes the callback with its verifier, stores the access token where WorkoutActivity reads it,
 * sends the "tweet_msg" extra and closes.
 */
public class PrepareRequestTokenActivity extends Activity {

    public static final String TAG = PrepareRequestTokenActivity.class.getSimpleName();

    private Twitter twitter;
    private RequestToken requestToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twitter = TwitterUtils.getTwitter();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The callback address comes from the settings, so the browser's redirect
                    // after authorizing can reach this screen again.
                    requestToken = twitter.getOAuthRequestToken(getString(R.string.twitter_callback_url));
                    // RequestToken.getAuthorizationURL reads twitter4j's global configuration, not the
                    // settings, so the page's address is built here.
                    return getString(R.string.twitter_base_url) + "oauth/authorize?oauth_token=" + requestToken.getToken();
                } catch (Exception e) {
                    Log.e(TAG, "Request token failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                // A null address means the token request threw. The screen then closes with the
                // failure toast instead of opening the browser.
                if (url == null) {
                    onFailed();
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        }.execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // Requires a data URI, a request token from the first task and an oauth_verifier
        // parameter. If any is missing, no exchange is attempted.
        if (uri == null || requestToken == null || uri.getQueryParameter("oauth_verifier") == null) {
            onFailed();
            return;
        }
        final String verifier = uri.getQueryParameter("oauth_verifier");
        // onNewIntent does not replace the screen's intent here, so getIntent() still returns the
        // launching intent and its tweet_msg extra.
        final String message = getIntent().getStringExtra("tweet_msg");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    // commit() writes synchronously, so sendTweet on the next line reads the token
                    // just stored.
                    PreferenceManager.getDefaultSharedPreferences(PrepareRequestTokenActivity.this).edit()
                            .putString(TwitterUtils.OAUTH_TOKEN, accessToken.getToken())
                            .putString(TwitterUtils.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret()).commit();
                    // Runs on the background thread. A failure in either the exchange or the tweet
                    // is caught below and ends in the same toast.
                    TwitterUtils.sendTweet(PreferenceManager.getDefaultSharedPreferences(PrepareRequestTokenActivity.this), message);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Access token or tweet failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (sent) {
                    finish();
                } else {
                    onFailed();
                }
            }
        }.execute();
    }

    private void onFailed() {
        Toast.makeText(this, "Could not post to Twitter", Toast.LENGTH_LONG).show();
        finish();
    }
}
