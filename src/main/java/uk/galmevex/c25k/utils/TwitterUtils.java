/*
 * Builds twitter4j clients whose OAuth and REST endpoints are derived from twitter_base_url and
 * the consumer key and secret settings. It also checks for, and tweets with, an access token
 * stored under OAUTH_TOKEN and OAUTH_TOKEN_SECRET in the preferences the caller passes.
 */
package uk.galmevex.c25k.utils;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;
import uk.galmevex.c25k.C25App;
import uk.galmevex.c25k.R;

/**
 * Twitter through twitter4j, pointed by the twitter_* settings at the service. The access token is
 * kept in the preferences that the caller passes.
 */
public class TwitterUtils {

    /**
     * Set while the user is away in the OAuth flow that PrepareRequestTokenActivity runs.
     */
    public static boolean IS_TWITTER_FLOW = false;

    public static final String OAUTH_TOKEN = "twitter_oauth_token";
    public static final String OAUTH_TOKEN_SECRET = "twitter_oauth_token_secret";

    public static Twitter getTwitter() {
        Context context = C25App.getInstance();
        String base = context.getString(R.string.twitter_base_url);
        // Every call builds a new factory and client with no access token. The endpoint paths are
        // appended directly to the base, so the base must end in a slash.
        return new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(context.getString(R.string.twitter_consumer_key))
                .setOAuthConsumerSecret(context.getString(R.string.twitter_consumer_secret))
                .setOAuthRequestTokenURL(base + "oauth/request_token")
                .setOAuthAuthorizationURL(base + "oauth/authorize")
                .setOAuthAccessTokenURL(base + "oauth/access_token")
                .setRestBaseURL(base + "1.1/")
                .build()).getInstance();
    }

    public static boolean isAuthenticated(SharedPreferences prefs) {
        // Both the token and the secret must be non-empty. Missing keys read as empty, which
        // counts as not signed in.
        return !prefs.getString(OAUTH_TOKEN, "").isEmpty() && !prefs.getString(OAUTH_TOKEN_SECRET, "").isEmpty();
    }

    public static void sendTweet(SharedPreferences prefs, String message) throws TwitterException {
        Twitter twitter = getTwitter();
        // Missing keys become empty strings here, so a failed send surfaces as the
        // TwitterException the method throws.
        twitter.setOAuthAccessToken(new AccessToken(prefs.getString(OAUTH_TOKEN, ""), prefs.getString(OAUTH_TOKEN_SECRET, "")));
        twitter.updateStatus(message);
    }
}
