/*
 * Builds an asynchronous Twitter client signed with the app consumer key and with the user access
 * token and secret from an intent's AUTH_KEY and AUTH_SECRET extras, as produced by the login
 * activity or by TwitterHelper. Missing extras leave those values null, and the client uses one
 * async thread.
 */
package com.caldalio.scoutcam.social;

import android.content.Intent;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtils {
  public static AsyncTwitter getTwitter(Intent data) {
    String token = data.getStringExtra(TwitterLoginWebActivity.AUTH_KEY);
    String secret = data.getStringExtra(TwitterLoginWebActivity.AUTH_SECRET);
    ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
    configurationBuilder
        .setOAuthConsumerKey("YOUR_CONSUMER_KEY");
    configurationBuilder
        .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET");
    configurationBuilder.setOAuthAccessToken(token);
    configurationBuilder.setOAuthAccessTokenSecret(secret);
    configurationBuilder.setAsyncNumThreads(1);

    Configuration configuration = configurationBuilder.build();
    AsyncTwitterFactory factory = new AsyncTwitterFactory(configuration);
    AsyncTwitter twitter = factory.getInstance();
    return twitter;
  }

}
