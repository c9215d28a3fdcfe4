/*
 * Declares one operation returning AccountSettings, which may fail with TwitterException.
 */
package twitter4j.a;

import twitter4j.AccountSettings;
import twitter4j.TwitterException;

public interface b
{

	AccountSettings getAccountSettings() throws TwitterException;
}
