/*
 * A headless fragment that holds the share screen's state in public fields for ShareActivity to
 * read and write: the preferences, the book, the quote, the two service helpers, a queue of
 * helpers waiting for authorization, and the bundle that gets posted. It keeps its instance across
 * activity recreation. newInstance stores the launching intent and a subject as arguments.
 * onActivityCreated reads them back, looks up the book, builds postData from the book's thumbnail,
 * image URL and detail link, and trims the quote. It then either ends the activity when no book is
 * found or asks ShareActivity to fill in its views. onDetach cancels and releases the helpers, and
 * describeBundle and describeIntent only build log text.
 */
package com.draratro.drbd.mobile.reader.librarycode.share;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.share.facebook.FacebookHelper;
import com.draratro.drbd.mobile.reader.librarycode.share.twitter.TwitterHelper;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.LinkedList;

public class ShareActivity$RetainedFragment extends SherlockFragment {

	   private static final String LOG_TAG = "ShareActivity.RetainedFragment";

	   /**
	    * prefs, book, quote, facebook and twitter are set in onActivityCreated and set back to
	    * null in onDetach, so they are null whenever the fragment is not attached to a live
	    * activity.
	    */
	   public SharedPreferences prefs;
	   public Book book;
	   public String quote;
	   public FacebookHelper facebook;
	   public TwitterHelper twitter;
	   /**
	    * Holds helpers that were not authorized when the user pressed post; ShareActivity removes
	    * them from the front one at a time.
	    */
	   public LinkedList pendingHelpers;
	   /**
	    * Holds the values passed to each helper's postMessage: the optional "image", "imageUrl"
	    * and "link" entries, the "subject", and the "message" that ShareActivity adds when the
	    * user posts.
	    */
	   public Bundle postData;

	   public ShareActivity$RetainedFragment() {
	      super();
	      prefs = null;
	      book = null;
	      quote = null;
	      facebook = null;
	      twitter = null;
	      pendingHelpers = null;
	      postData = null;
	   }

	   /**
	    * Returns the text "null" for a missing bundle instead of throwing, so every log call can
	    * pass possibly-null bundles.
	    */
	   static String describeBundle(Bundle bundle) {
	      if (bundle == null) {
	         return "null";
	      }
	      // size() unparcels the bundle, so that toString() lists its entries
	      bundle.size();
	      return bundle.toString();
	   }

	   /**
	    * Builds a log line with the intent, followed by its extras or ", no extras".
	    */
	   static String describeIntent(Intent intent) {
	      StringBuilder stringbuilder = new StringBuilder();
	      if (intent == null) {
	         stringbuilder.append("null");
	      } else {
	         stringbuilder.append(intent.toString());
	         Bundle bundle = intent.getExtras();
	         if (bundle != null) {
	            stringbuilder.append(", with extras: " + describeBundle(bundle));
	         } else {
	            stringbuilder.append(", no extras");
	         }
	      }
	      return stringbuilder.toString();
	   }

	   /**
	    * onActivityCreated reads the intent back from the "intent" argument and the subject from
	    * the "subject" argument.
	    */
	   public static ShareActivity$RetainedFragment newInstance(Intent intent, String s) {
	      Bundle bundle = new Bundle();
	      bundle.putParcelable("intent", intent);
	      bundle.putString("subject", s);
	      LogAdapter.verbose(LOG_TAG, "newInstance: " + describeIntent(intent) + ", args: " + describeBundle(bundle));
	      ShareActivity$RetainedFragment fragment = new ShareActivity$RetainedFragment();
	      fragment.setArguments(bundle);
	      return fragment;
	   }

	   @Override
	   public void onActivityCreated(Bundle savedInstanceState) {
	      CharSequence message = null;
	      LogAdapter.verbose(LOG_TAG, "onActivityCreated: savedInstanceState: " + describeBundle(savedInstanceState) + ", args: " + describeBundle(getArguments()));
	      // When the activity is already finishing, nothing is set up and the method returns
	      // early, so every field keeps its current value.
	      Activity sherlockactivity = getSherlockActivity();
	      if (sherlockactivity != null) {
	         LogAdapter.verbose(LOG_TAG, "onActivityCreated: finishing: " + sherlockactivity.isFinishing());
	         if (sherlockactivity.isFinishing()) {
	            super.onActivityCreated(savedInstanceState);
	            return;
	         }
	         // The mode 0 (MODE_PRIVATE) file "share.prefs" is the same file that
	         // ShareActivity.logout opens to remove the Twitter credentials.
	         prefs = sherlockactivity.getSharedPreferences("share.prefs", 0);
	         facebook = new FacebookHelper(getString(R.string.facebook_app_id), sherlockactivity);
	         twitter = new TwitterHelper(getString(R.string.twitter_consumer_key), sherlockactivity, prefs);
	      }
	      Intent intent = null;
	      Parcelable parcelable = getArguments().getParcelable("intent");
	      // If the argument is missing or is not an Intent, book stays null and the not-found
	      // branch below ends the activity.
	      if (parcelable != null && (parcelable instanceof Intent)) {
	         intent = (Intent) parcelable;
	         LogAdapter.verbose(LOG_TAG, "onActivityCreated intent: " + describeIntent(intent));

	         book = retrieveBook(intent);

	         Bundle bundle = new Bundle();
	         if (book != null) {
	            // The thumbnail bytes are stored only when they are present and non-empty, so the
	            // "image" key also tells ShareActivity's character counter that an image will be
	            // attached.
	            byte[] thumbnail = ThumbnailDbOperation.getInstance().getThumbnail(book);
	            if (thumbnail != null && thumbnail.length > 0) {
	               bundle.putByteArray("image", thumbnail);
	            }
	            String imageUrl = book.getThumbnail_url();
	            if (!TextUtils.isEmpty(imageUrl)) {
	               bundle.putString("imageUrl", imageUrl);
	            }

	            String link = book.getWeb_detail();
	            if (!TextUtils.isEmpty(link)) {
	               Uri uri = Uri.parse(link);
	               // buildUpon copies the scheme, authority, query and fragment. The path is
	               // replaced with its decoded form, which the builder encodes again.
	               bundle.putString("link", uri.buildUpon().path(uri.getPath()).build().toString());
	            }
	         }
	         postData = bundle;
	         postData.putString("subject", getArguments().getString("subject"));

	         String quoteText = intent.getStringExtra("quote.text");
	         // A quote longer than 140 characters is cut to its first 140; for example, a
	         // 200-character quote keeps characters 0 to 139. Null or shorter text is left
	         // unchanged.
	         quote = quoteText != null && 140 < quoteText.length() ? quoteText.substring(0, 140) : quoteText;

	         // When ShareActivity restarts itself, it passes its previous saved state as this
	         // extra. The "saved.message" entry in it restores the text the user had typed, so
	         // updateView does not rebuild the message from a template.
	         Bundle savedState = intent.getBundleExtra("savedInstanceState");
	         if (savedState != null && savedState.containsKey("saved.message")) {
	            message = savedState.getCharSequence("saved.message");
	         }
	      }
	      // The queue is created fresh on every pass that gets this far, so helpers queued for an
	      // earlier activity are not carried over.
	      pendingHelpers = new LinkedList();
	      // Without a book there is nothing to show, so the user sees a toast and the activity
	      // finishes with RESULT_CANCELED.
	      if (book == null) {
	         LogAdapter.verbose(LOG_TAG, "onActivityCreated: cannot retrieve book from intent: " + describeIntent(intent));
	         Toast.makeText(sherlockactivity, getString(R.string.share_book_not_found), Toast.LENGTH_LONG).show();
	         sherlockactivity.setResult(Activity.RESULT_CANCELED);
	         sherlockactivity.finish();
	         super.onActivityCreated(savedInstanceState);
	      } else {
	         ((ShareActivity) sherlockactivity).updateView(message);
	         super.onActivityCreated(savedInstanceState);
	      }
	   }

	   /**
	    * First looks up the book by the "book.primary.key" extra. If that extra is absent or
	    * matches no book, it falls back to the path of the intent's data URI, using the session's
	    * store code when the path is empty. Returns null when neither lookup finds a book.
	    */
	   private Book retrieveBook(Intent intent) {
	      if (intent.hasExtra("book.primary.key")) {
	         String primaryKeyString = intent.getStringExtra("book.primary.key");
	         Book found = BookDbOperation.getInstance().getBookByPrimaryKey(primaryKeyString);
	         LogAdapter.verbose(LOG_TAG, "retrieveBook: book by primary key: "
	            + primaryKeyString + ", " + (found != null ? found.getLogString() : null));
	         if (found != null) {
	            return found;
	         }
	      }

	      Book found = null;
	      Uri bookUri = intent.getData();
	      if (bookUri != null) {
	         String path = bookUri.getPath();
	         if (TextUtils.isEmpty(path)) {
	            path = SessionManager.getInstance().getStoreCode();
	         }
	         if (!TextUtils.isEmpty(path)) {
	            found = BookDbOperation.getInstance().getBookByAbsolutePath(path);
	         }
	         LogAdapter.verbose(LOG_TAG, "retrieveBook: book at path: " + path + ", " + found);
	      } else {
	         LogAdapter.verbose(LOG_TAG, "retrieveBook: intent has no data");
	      }
	      return found;
	   }

	   @Override
	   public void onAttach(Activity activity) {
	      LogAdapter.verbose(LOG_TAG, "onAttach: to activity: " + activity.getClass().getSimpleName());
	      super.onAttach(activity);
	   }

	   @Override
	   public void onCreate(Bundle savedInstanceState) {
	      LogAdapter.verbose(LOG_TAG, "onCreate: savedInstanceState: " + describeBundle(savedInstanceState) + ", args: " + describeBundle(getArguments()));
	      super.onCreate(savedInstanceState);
	      // Keeping the instance means ShareActivity finds this same object by its tag after a
	      // configuration change, instead of creating a new one.
	      setRetainInstance(true);
	   }

	   @Override
	   public void onDetach() {
	      LogAdapter.verbose(LOG_TAG, "onDetach");
	      super.onDetach();
	      // The queue is emptied and the helpers are destroyed so that none of them keeps working
	      // for an activity that is gone. The canceled flag is set only on a helper that is still
	      // running, before it is torn down.
	      if (pendingHelpers != null) {
	         pendingHelpers.clear();
	      }
	      if (facebook != null) {
	         if (facebook.isRunning()) {
	            facebook.setCanceled(true);
	         }
	         facebook.onDestroy();
	         facebook = null;
	      }
	      if (twitter != null) {
	         if (twitter.isRunning()) {
	            twitter.setCanceled(true);
	         }
	         twitter.onDestroy();
	         twitter = null;
	      }
	      prefs = null;
	      book = null;
	      quote = null;
	   }

	   @Override
	   public void onSaveInstanceState(Bundle bundle) {
	      super.onSaveInstanceState(bundle);
	      LogAdapter.verbose(LOG_TAG, "onSaveInstanceState: " + describeBundle(bundle));
	   }
	}
