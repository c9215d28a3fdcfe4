/*
 * A dialog-styled activity that shares a book, and optionally a quote, to Facebook and Twitter, or
 * sends plain text through the system chooser. The static show and getShareIntent methods build
 * the launching intent with the book key. onCreate wires up the views and finds or adds the
 * RetainedFragment, whose onActivityCreated later calls updateView once the book is loaded.
 * Posting reads the per-service switches from the fragment's prefs, posts at once through helpers
 * that are already authorized, and queues the rest; postQueued starts one queued helper at a time.
 * Every helper callback ends in postCompleted, which finishes the activity once no helper is
 * running. A static open flag is exposed through reopen, close and isOpen.
 */
package com.draratro.drbd.mobile.reader.librarycode.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.drbd.mobile.reader.librarycode.DialogMargins;
import com.draratro.drbd.mobile.reader.librarycode.DialogUtils;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyObserverActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.share.facebook.FacebookHelper;
import com.draratro.drbd.mobile.reader.librarycode.share.twitter.TwitterHelper;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class ShareActivity extends SonyObserverActivity {

   private static final String PREFS_NAME = "share.prefs";

   private static final String LOG_TAG = "ShareActivity";

   /**
    * Static and shared by all instances: close clears it, while reopen and onStop set it back to
    * true.
    */
   private static boolean open = true;

   private Button postButton = null;
   /**
    * Null until onCreate finds or adds the fragment. The fragment's fields stay null until its
    * onActivityCreated runs, and the click, text and key handlers below all read them.
    */
   ShareActivity$RetainedFragment retainedFragment = null;
   EditText messageView = null;
   TextView charCountView = null;
   private boolean intentFlag = false;

   public static void reopen() {
      open = true;
   }

   public static boolean isOpen() {
      return open;
   }

   public static void close() {
      open = false;
   }

   /**
    * Passes the book's primary key as a decimal string; for example, key 42 becomes "42".
    */
   public static void show(final Context context, Book book, final String quote) {
      show(context, Integer.toString(book.getPrimaryKey()), quote);
   }
   
   public static void show(final Context context, Book book) {
      show(context, Integer.toString(book.getPrimaryKey()), null);
   }
   
   /**
    * The string goes into the same "book.primary.key" extra. The fragment tries it as a primary
    * key first and then falls back to the intent data, which this intent does not set.
    */
   public static void show(final Context context, final String bookPath) {
      show(context, bookPath, null);
   }
   
   public static void show(final Context context, final String bookPath,
         final String quote) {
      Intent intent = getShareIntent(bookPath, quote);
      context.startActivity(intent);
   }

   /**
    * A null or empty quote leaves the "quote.text" extra out. The fragment's quote then stays null
    * and updateView uses the plain message template.
    */
   public static Intent getShareIntent(final String bookPath, final String quote) {
      Intent intent = new Intent("com.draratro.drbd.reader.SHARE");
      intent.putExtra("book.primary.key", bookPath);
      if ( !TextUtils.isEmpty(quote) ) {
         intent.putExtra("quote.text", quote);
      }
      return intent;
   }

   /**
    * Runs on a new thread. A MalformedURLException or IOException from the Facebook logout is only
    * logged, so the Twitter credentials in "share.prefs" are still removed afterwards.
    */
   public static void logout(final Context context) {
      LogAdapter.verbose(LOG_TAG, "logout");
      Thread thread = new Thread() {
         @Override
         public final void run() {
            LogAdapter.verbose(LOG_TAG, "Thread-run-logout");
            try {
               FacebookHelper.getFacebook().logout(context);
            } catch (MalformedURLException e) {
                LogAdapter.errorWithException(LOG_TAG, "logout: caught MalformedURLException", e);
            } catch (IOException e) {
                LogAdapter.errorWithException(LOG_TAG, "logout: caught IOException", e);
            }
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            TwitterHelper.removeCredentials(prefs);
         }
      };
      thread.start();
   }

   final void disableView(final int id) {
      final View view = findViewById(id);
      if (view != null) {
         view.setEnabled(false);
      }
   }

   /**
    * The id must name a CheckBox in the current layout, because the result of findViewById is cast
    * and used without a check.
    */
   private void setChecked2(final int id, final boolean value) {
      CheckBox view = (CheckBox) findViewById(id);
      view.setChecked(value);
   }

   /**
    * commit writes the change synchronously, so the next read of prefs in updateShareButton sees
    * the new value.
    */
   private void savePreference(final String key, final boolean value) {
      Editor editor = retainedFragment.prefs.edit();
      editor.putBoolean(key, value);
      editor.commit();
   }

   /**
    * Both switches default to true when they are not stored yet. The button is therefore enabled
    * on first use and disabled only when both services are switched off.
    */
   final void updateShareButton() {
      boolean facebookOn = retainedFragment.prefs.getBoolean("share.facebook.on", true);
      boolean twitterOn  = retainedFragment.prefs.getBoolean("share.twitter.on",  true);
      postButton.setEnabled(facebookOn || twitterOn);
   }

   /**
    * Starts only one queued helper per call. The authorization callbacks in postMessage call this
    * again, so queued helpers authorize one after another. For example, with both services
    * unauthorized the queue holds Facebook and then Twitter; the post click starts Facebook, and
    * Facebook's authorization result starts Twitter.
    */
   final void postQueued() {
      if ( !retainedFragment.pendingHelpers.isEmpty() ) {
         ShareHelper helper = (ShareHelper) retainedFragment.pendingHelpers.removeFirst();
         postMessage(helper, retainedFragment.postData);
      }
   }

   /**
    * Marks the helper as running first, so postCompleted counts it as outstanding. An authorized
    * helper posts at once. An unauthorized one authorizes first and posts only if authorization
    * succeeds. Every ending callback clears the running and canceled flags, records success or
    * failure, and calls postCompleted.
    */
   private void postMessage(final ShareHelper helper, final Bundle data) {

      helper.setRunning(true);

      if ( helper.isAuthorized() ) {
         LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName() + ": is authorized");
         helper.postMessage(data, new ShareHelper.Listener() {
            @Override
            public void onError(int code, String message) {
               LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName()
                     + ": postMessage error: " + code + ", " + message);
               // Passes false because this is a posting error, so code 10 picks the post text
               // rather than the authorization text.
               Toast.makeText(ShareActivity.this, makeErrorMessage(helper, false, code),
                     Toast.LENGTH_LONG).show();
               helper.setRunning(false);
               helper.setCanceled(false);
               helper.setSuccessful(false);
               postCompleted();
            }
            @Override
            public void onSuccess() {
               LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName()
                     + ": successful");
               // Code 0 selects the "posted" string, so this call produces the success message.
               Toast.makeText(ShareActivity.this, makeErrorMessage(helper, false, 0),
                     Toast.LENGTH_SHORT).show();
               helper.setRunning(false);
               helper.setCanceled(false);
               helper.setSuccessful(true);
               postCompleted();
            }
         });
      } else {
         LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName() + ": not authorized");
         helper.authorize(new ShareHelper.Listener() {
            @Override
            public void onCancel() {
               LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName() + ": authorize canceled");
               // The next queued helper is started before this helper's running flag is cleared.
               // postQueued therefore marks the next helper as running first, and postCompleted
               // does not see both helpers idle while one is still about to work.
               postQueued();
               helper.setRunning(false);
               helper.setCanceled(false);
               helper.setSuccessful(false);
               postCompleted();
            }
            @Override
            public void onError(int code, String message) {
               LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName()
                     + ": authorize error: " + code + ", " + message);
               // The next queued helper is started here too, so an authorization error for one
               // service does not stop the other service.
               postQueued();
               Toast.makeText(ShareActivity.this, makeErrorMessage(helper, true, code),
                     Toast.LENGTH_LONG).show();
               helper.setRunning(false);
               helper.setCanceled(false);
               helper.setSuccessful(false);
               postCompleted();
            }
            @Override
            public void onSuccess() {
               LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName()
                     + ": authorize succeeded, posting message");
               // The next queued helper's authorization starts while this helper posts, so the two
               // can run at the same time.
               postQueued();
               helper.postMessage(data, new ShareHelper.Listener() {
                  @Override
                  public void onError(int code, String message) {
                     LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName()
                           + ": postMessage error: " + code + ", " + message);
                     Toast.makeText(ShareActivity.this, makeErrorMessage(helper, false, code),
                           Toast.LENGTH_LONG).show();
                     helper.setRunning(false);
                     helper.setCanceled(false);
                     helper.setSuccessful(false);
                     postCompleted();
                  }
                  @Override
                  public void onSuccess() {
                     LogAdapter.verbose(LOG_TAG, "postMessage: " + helper.getName()
                           + ": successful");
                     Toast.makeText(ShareActivity.this, makeErrorMessage(helper, false, 0),
                           Toast.LENGTH_SHORT).show();
                     helper.setRunning(false);
                     helper.setCanceled(false);
                     helper.setSuccessful(true);
                     postCompleted();
                  }
               });
            }
         });
      }
   }

   /**
    * Finishes only when neither helper is running. The result is RESULT_OK if at least one helper
    * succeeded; for example, Facebook succeeding and Twitter failing still gives RESULT_OK. Both
    * helpers must be non-null, so the fragment must still be attached.
    */
   private void postCompleted() {
      if (retainedFragment.twitter.isRunning() || retainedFragment.facebook.isRunning()) {
         LogAdapter.verbose(LOG_TAG, "postCompleted: other helper still running");
      } else {
         LogAdapter.verbose(LOG_TAG, "postCompleted: both helpers completed");
         if (retainedFragment.twitter.isSuccessful() || retainedFragment.facebook.isSuccessful()) {
            setResult(Activity.RESULT_OK);
         } else {
            setResult(Activity.RESULT_CANCELED);
         }
         finish();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      LogAdapter.verbose(LOG_TAG, "onActivityResult: requestCode: "
         + requestCode + ", resultCode: " + resultCode + ", data: " + data);
      // Request code 4444 is handed to the Facebook helper's authorizeCallback; any other code
      // goes to the superclass.
      if (requestCode == 4444) {
         FacebookHelper.getFacebook().authorizeCallback(requestCode,
               resultCode, data);
      } else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Intent intent = getIntent();
      // The flag defaults to false when the extra is missing. onSaveInstanceState stores it, and
      // the restart check below reads it back.
      intentFlag = intent
            .getBooleanExtra("intent.flag", false);

      LogAdapter.verbose(LOG_TAG, "onCreate: savedInstanceState: "
            + ShareActivity$RetainedFragment.describeBundle(savedInstanceState)
            + ", intent: " + ShareActivity$RetainedFragment.describeIntent(intent) + ", flag: " + intentFlag);

      // The dim-behind flag and the hidden soft keyboard are set before super.onCreate and before
      // the content view is inflated.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      super.onCreate(savedInstanceState);

      // When saved state carries a true flag, this instance finishes and starts a fresh copy. The
      // copy gets the original extras plus the old saved state under "savedInstanceState", from
      // which the fragment restores "saved.message".
      if (savedInstanceState != null
            && savedInstanceState.getBoolean("saved.intent.flag")) {
         LogAdapter.verbose(LOG_TAG, "onCreate: savedInstanceState present, starting again");
         Intent newIntent = new Intent(ShareActivity.this, ShareActivity.class);
         newIntent.putExtras(intent);
         newIntent.putExtra("savedInstanceState", savedInstanceState);
         finish();
         startActivity(newIntent);
      } else {

         setTheme(R.style.share_theme);
         setContentView(R.layout.share_activity);

         final Resources res = getResources();
         final float vertSep = res
               .getDimension(R.dimen.screen_vert_separation);
         final float horzSep = res
               .getDimension(R.dimen.screen_horz_separation);
         final float textSep = res
               .getDimension(R.dimen.screen_text_separation);
         final float bottomSep = res.getDimension(R.dimen.screen_bottom_separation);
         // DialogMargins takes left, top, right, then bottom: the horizontal separation on both
         // sides, the vertical one on top and the bottom one below.
         DialogMargins margin = new DialogMargins(horzSep, vertSep, horzSep, bottomSep);
         DialogUtils.applyMargins(this, margin);

         {
            TextView view = (TextView) findViewById(R.id.cancel);
            if (view != null) {
               // Underlines the whole text of the cancel view, from 0 to its length, with flags 0.
               SpannableString s = new SpannableString(getResources().getString(R.string.share_send_text));
               UnderlineSpan u = new UnderlineSpan();
               s.setSpan(u, 0, s.length(), 0);
               view.setText(s);
            }
         }

         {
            View view = findViewById(R.id.message);
            if (view != null && view instanceof TextView) {
               EditText message = (EditText) view;
               messageView = message;
            }
         }
         {
            View view = findViewById(R.id.char_count);
            if (view != null && view instanceof TextView) {
               TextView charCount = (TextView) view;
               charCountView = charCount;
            }
         }
         // The character counter is wired up only when both the message field and the count view
         // exist in the layout.
         if ( messageView != null && charCountView != null ) {
            messageView.addTextChangedListener(new TextWatcher() {
               @Override
               public void afterTextChanged(Editable s) {
               }
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
                  // The count is the message length, plus the helper's image size when postData
                  // has an image, plus its link size when it has a link. For example, 50 typed
                  // characters with a link and no image show 50 plus getLinkSize(). updateView's
                  // setText first triggers this after the fragment has filled in postData.
                  int charCount = s.length();
                  if ( retainedFragment.postData.containsKey("image") ) {
                     charCount += retainedFragment.twitter.getImageSize();
                  }
                  if ( retainedFragment.postData.containsKey("link") ) {
                     charCount += retainedFragment.twitter.getLinkSize();
                  }
                  charCountView.setText(Integer.toString(charCount));
               }
            });
         }

         {
            View view = findViewById(R.id.facebook_label);
            if (view != null) {
               view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     // The new state is the stored preference inverted, not the checkbox's own
                     // state. The checkbox is then set to match, so the label and the box stay in
                     // step.
                     boolean on = ! retainedFragment.prefs.getBoolean("share.facebook.on", true);
                     savePreference("share.facebook.on", on);
                     setChecked2(R.id.facebook_check, on);
                     updateShareButton();
                  }
               });
            }
         }
         {
            // The checkbox toggles itself on click, and setChecked2 then sets it to the newly
            // stored value, so both end up agreeing.
            View view = findViewById(R.id.facebook_check);
            if (view != null) {
               view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     boolean on = ! retainedFragment.prefs.getBoolean("share.facebook.on", true);
                     savePreference("share.facebook.on", on);
                     setChecked2(R.id.facebook_check, on);
                     updateShareButton();
                  }
               });
            }
         }
         {
            View view = findViewById(R.id.twitter_label);
            if (view != null) {
               view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     boolean on = ! retainedFragment.prefs.getBoolean("share.twitter.on", true);
                     savePreference("share.twitter.on", on);
                     setChecked2(R.id.twitter_check, on);
                     updateShareButton();
                  }
               });
            }
         }
         {
            View view = findViewById(R.id.twitter_check);
            if (view != null) {
               view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     boolean on = ! retainedFragment.prefs.getBoolean("share.twitter.on", true);
                     savePreference("share.twitter.on", on);
                     setChecked2(R.id.twitter_check, on);
                     updateShareButton();
                  }
               });
            }
         }
         {
            View view = findViewById(R.id.post_button);
            if (view != null && view instanceof Button) {
               postButton = (Button) view;
               postButton.setOnClickListener(new View.OnClickListener() {
                  @SuppressWarnings("unused")
                  @Override
                  public void onClick(View v) {
                     // Disables every input, including the post button itself, so that no second
                     // post, dismissal or toggle can happen while helpers run.
                     disableView(R.id.post_button);
                     disableView(R.id.dismiss_button);
                     disableView(R.id.cancel);
                     disableView(R.id.facebook_check);
                     disableView(R.id.facebook_label);
                     disableView(R.id.twitter_check);
                     disableView(R.id.twitter_label);
                     disableView(R.id.message);
                     // Clears any canceled flag left from earlier, because onKeyDown and onDetach
                     // set it on running helpers.
                     retainedFragment.facebook.setCanceled(false);
                     retainedFragment.twitter.setCanceled(false);
                     boolean facebookOn = retainedFragment.prefs.getBoolean("share.facebook.on", true);
                     boolean twitterOn  = retainedFragment.prefs.getBoolean("share.twitter.on", true);
                     String message = messageView.getText().toString();
                     // Both helpers receive this same postData bundle, now including the message
                     // text.
                     retainedFragment.postData.putString("message", message);

                     // Authorized helpers post immediately, and both can run at the same time.
                     // Unauthorized helpers are queued, Facebook before Twitter.
                     if (facebookOn) {
                        if (retainedFragment.facebook.isAuthorized()) {
                           postMessage(retainedFragment.facebook, retainedFragment.postData);
                        } else {
                           retainedFragment.pendingHelpers.add(retainedFragment.facebook);
                        }
                     }
                     if (twitterOn) {
                        if (retainedFragment.twitter.isAuthorized()) {
                           postMessage(retainedFragment.twitter, retainedFragment.postData);
                        } else {
                           retainedFragment.pendingHelpers.add(retainedFragment.twitter);
                        }
                     }
                     // Starts the first queued helper, if any; the rest are started from its
                     // authorization callbacks.
                     postQueued();
                  }
               });
            }
         }
         {
            View view = findViewById(R.id.dismiss_button);
            if (view != null) {
               view.setOnClickListener(new View.OnClickListener() {
                  @SuppressWarnings("unused")
                  @Override
                  public void onClick(View v) {
                     disableView(R.id.post_button);
                     disableView(R.id.dismiss_button);
                     disableView(R.id.cancel);
                     disableView(R.id.facebook_check);
                     disableView(R.id.facebook_label);
                     disableView(R.id.twitter_check);
                     disableView(R.id.twitter_label);
                     disableView(R.id.message);
                     // Dismissing posts nothing and finishes with RESULT_CANCELED.
                     setResult(Activity.RESULT_CANCELED);
                     finish();
                  }
               });
            }
         }
         {
            View view = findViewById(R.id.cancel);
            if (view != null) {
               view.setOnClickListener(new View.OnClickListener() {
                  @SuppressWarnings("unused")
                  @Override
                  public void onClick(View v) {
                     disableView(R.id.post_button);
                     disableView(R.id.dismiss_button);
                     disableView(R.id.cancel);
                     disableView(R.id.facebook_check);
                     disableView(R.id.facebook_label);
                     disableView(R.id.twitter_check);
                     disableView(R.id.twitter_label);
                     disableView(R.id.message);
                     // Builds plain text from the message, with the link on a new line when
                     // postData has one; for example, message "M" and link "L" give "M\nL".
                     String message = messageView.getText().toString();
                     String subject = retainedFragment.postData.getString("subject");
                     String link = retainedFragment.postData.getString("link");
                     if ( link != null ) {
                        message += "\n" + link;
                     }
                     Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                     intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                     // Lists the activities that can handle the send intent, only when logging is
                     // on.
                     if ( LogAdapter.loggingEnabled ) {
                        List<ResolveInfo> lri = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo ri: lri) {
                           LogAdapter.debug(LOG_TAG, "    " + ri.activityInfo.name);
                        }
                     }
                     startActivity(Intent.createChooser(intent, getString(R.string.share_chooser_title)));
                     // Finishes with RESULT_OK as soon as the chooser is launched, whatever the
                     // user then picks in it.
                     setResult(Activity.RESULT_OK);
                     finish();
                  }
               });
            }
         }

         FragmentManager fm = getSupportFragmentManager();
         // The fragment is looked up by its canonical class name. It is found here when the
         // retained instance survives a configuration change; otherwise a new one is created and
         // added under the same tag.
         retainedFragment = (ShareActivity$RetainedFragment) fm.findFragmentByTag(ShareActivity$RetainedFragment.class.getCanonicalName());

         // If the Fragment is non-null, then it is currently being
         // retained across a configuration change.
         if (retainedFragment == null) {
            // The share_this_book string becomes the "subject" that the fragment copies into
            // postData.
            retainedFragment = ShareActivity$RetainedFragment.newInstance(intent, getString(R.string.share_this_book));
            fm.beginTransaction().add(retainedFragment, ShareActivity$RetainedFragment.class.getCanonicalName()).commit();
         }
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      LogAdapter.verbose(LOG_TAG, "onKeyDown: " + event);
      // Back cancels any running helper, destroys both helpers, empties the queue and finishes
      // with RESULT_CANCELED. The key is still passed on to the superclass.
      if ( (keyCode == KeyEvent.KEYCODE_BACK) ) {
         if ( retainedFragment.facebook.isRunning() ) {
            retainedFragment.facebook.setCanceled(true);
         }
         if ( retainedFragment.twitter.isRunning() ) {
            retainedFragment.twitter.setCanceled(true);
         }
         retainedFragment.facebook.onDestroy();
         retainedFragment.twitter.onDestroy();
         retainedFragment.pendingHelpers.clear();
         setResult(Activity.RESULT_CANCELED);
         finish();
      }
      return super.onKeyDown(keyCode, event);
   }


   @Override
   protected void onSaveInstanceState(Bundle outstate) {
      super.onSaveInstanceState(outstate);
      // onCreate reads "saved.intent.flag", and the fragment reads "saved.message" after the
      // activity restarts itself.
      outstate.putCharSequence("saved.message", messageView.getText());
      outstate.putBoolean("saved.intent.flag", intentFlag);
      LogAdapter.verbose(LOG_TAG, "onSaveInstanceState: " + outstate);
   }

   @Override
   protected void onStop() {
      LogAdapter.verbose(LOG_TAG, "onStop");
      super.onStop();
      // Every stop sets the static open flag back to true, undoing any earlier close.
      open = true;
   }

   /**
    * Codes 0 to 6 and 10 map to string resources formatted with the helper's name. Code 10 chooses
    * the authorization or the post text according to authorizing. Any other code is logged and
    * null is returned.
    */
   private String makeErrorMessage(final ShareHelper helper, boolean authorizing,
         int errorCode) {
      String msg = null;
      switch (errorCode) {
      case 0:
         msg = String.format(
               getString(R.string.share_posted),
               helper.getName());
         break;
      case 1:
         msg = String.format(
               getString(R.string.share_error_1),
               helper.getName());
         break;
      case 2:
         msg = String.format(
               getString(R.string.share_error_2),
               helper.getName());
         break;
      case 3:
         msg = String.format(
               getString(R.string.share_error_3),
               helper.getName());
         break;
      case 4:
         msg = String.format(
               getString(R.string.share_error_4),
               helper.getName());
         break;
      case 5:
         msg = String.format(
               getString(R.string.share_error_5),
               helper.getName());
         break;
      case 6:
         msg = String.format(
               getString(R.string.share_error_6),
               helper.getName());
         break;
      case 10:
         if (authorizing) {
            msg = String.format(
                  getString(R.string.share_auth_error_10),
                  helper.getName());
         } else {
            msg = String.format(
                  getString(R.string.share_post_error_10),
                  helper.getName());
         }
         break;
      default:
         LogAdapter.verbose(LOG_TAG, "makeErrorMessage: unknown error code: "
               + errorCode);
         break;
      }
      return msg;
   }

   /**
    * The fragment calls this once the book is loaded. A null message means there is no restored
    * text, so one is built from a template. Html.fromHtml lets the templates carry markup.
    */
   void updateView(CharSequence message) {
      ShareActivity$RetainedFragment fragment = retainedFragment;
      if ( fragment != null ) {
         Book book = fragment.book;
         if ( book != null ) {
            LogAdapter.verbose(LOG_TAG, "updateView: " + book.getLogString());
            String title = book.getTitle();
            String author = book.getAuthor();
            if ( message == null ) {
               // Without a quote the template gets the title and author; with a quote it also gets
               // the quote text as a third argument.
               String tmpl = TextUtils.isEmpty(fragment.quote) ? this.getString(R.string.share_book_message) : this.getString(R.string.share_this_book_with_quote);
               message = Html.fromHtml((TextUtils.isEmpty(fragment.quote)) ? String.format(tmpl, title, author) : String.format(tmpl, title, author, fragment.quote));
            }
            messageView.setText(message);
            {
               View view = findViewById(R.id.title);
               if (view != null && view instanceof TextView) {
                  TextView titleView = (TextView) view;
                  titleView.setText(title);
               }
            }
            {
               View view = findViewById(R.id.author);
               if (view != null && view instanceof TextView) {
                  TextView authorView = (TextView) view;
                  authorView.setText(author);
               }
            }
            {
               View view = findViewById(R.id.cover);
               if (view != null && view instanceof ImageView) {
                  ImageView coverView = (ImageView) view;
                  // Asks the book for a cover drawable, passing 600 and 800 as the size arguments.
                  coverView.setImageDrawable(book.getDrawable(this, 600, 800));
               }
            }
         }

         // Provide the option to link to Facebook as default
         CheckBox facebook = (CheckBox) findViewById(R.id.facebook_check);
         // The checkboxes show the stored switches, which default to true, and the post button is
         // enabled to match them.
         facebook.setChecked(fragment.prefs.getBoolean("share.facebook.on", true));

         // Provide the option to link to Twitter as default
         CheckBox twitter = (CheckBox) findViewById(R.id.twitter_check);
         twitter.setChecked(fragment.prefs.getBoolean("share.twitter.on", true));

         updateShareButton();
      }
   }

}
