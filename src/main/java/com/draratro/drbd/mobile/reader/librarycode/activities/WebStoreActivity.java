/*
 * Routes web store URLs either into an embedded web view hosted by this activity, to the dialer,
 * or to an external browser. Static launchUrl checks the scheme. When the store is supported, it
 * either sends the URL through a background UriConversionTask or checks the host against an
 * accepted list. Only one conversion runs at a time: a static flag guarded by conversionLock is
 * cleared when a task starts and set again by reopen(). An activity instance started without the
 * skip.uri.conversion extra only relays its URL back through launchUrl and finishes. A converted
 * instance holds the URL until onStart, authorizes it if asked, loads it, and keeps the stop and
 * reload menu items in step with page-load callbacks.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.java.util.DateUtils;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.UriConverter;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.WebViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.util.ExternalBrowserLauncher;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Reads its launch instructions from the intent extras "skip.uri.conversion", "authorize.url",
 * "from.external.app" and "bookid", plus the intent data URI; getWebStoreIntent writes the same
 * keys.
 */
public class WebStoreActivity extends SonyActivity
{
   /**
    * Staging store hosts that are accepted when URI conversion is not supported.
    */
   private static final List stagingHosts = Arrays.asList(
         "gb-sony.skins-staging.txtr.com", // UK
         "de-sony.skins-staging.txtr.com", // DE
         "au-sony.skins-staging.txtr.com", // AU
         "at-sony.skins-staging.txtr.com" // AT
   );

   /**
    * Assigned only in init(); onStart and the reload and stop menu actions dereference it, so
    * init() must have run before they do.
    */
   private WebViewFragment mWebViewFragment = null;
   /**
    * Set from the intent data in processIntent and consumed once in onStart, then cleared so a
    * later onStart does not reload it. It is not written to the saved instance state.
    */
   private String mPendingUrl = null;
   /**
    * Saved in onSaveInstanceState and restored in onCreate; onStart passes the pending URL through
    * authorizeUrl only when this is true.
    */
   private boolean mShouldAuthorize = false;
   /**
    * Chooses the back-button path in onBackPressed; saved and restored alongside mShouldAuthorize.
    */
   private boolean mFromExternalApp = false;
   /**
    * Wall-clock milliseconds of the last load started in onStart. 0 means nothing has loaded yet,
    * which makes onRestart skip its clock check.
    */
   private long mLastLoadTime = 0;
   /**
    * Static and assigned only when logging is enabled, so the static loadUrl and getUtl helpers do
    * nothing without logging.
    */
   private static WebViewFragment mActiveWebFragment = null;

   /**
    * The current options menu. Used in onPrepareOptionsMenu() and when updating the options menu at runtime.
    */
   Menu mMenu = null;

   /**
    * The previous orientation. Used to prevent onConfigurationChanged() from rebuilding the options menu unless
    * the orientation has changed.
    */
   private int mLastOrientation = 0;

   /**
    * Uptime of the latest launch, used only for logging.
    */
   private static long launchStartTime = 0;

   /**
    * adjustOptionsMenu switches on the literals 1 and 2, so these two values must stay as they
    * are.
    */
   static final int PAGE_STATE_LOADING = 1;
   static final int PAGE_STATE_LOADED = 2;
   /**
    * Starts as LOADED, so reload rather than stop is shown until the first page-load callback
    * arrives.
    */
   int mPageState = PAGE_STATE_LOADED;

   /**
    * Guards canStartUriConversion so that only one UriConversionTask runs at a time.
    */
   private static Object conversionLock = new Object();
   /**
    * True means no conversion is running. launchUrl sets it false when it starts a task. Only
    * reopen() sets it true, which happens in onCreate, in onNewIntent and in the task's
    * onPostExecute when no activity is started.
    */
   private static boolean canStartUriConversion = true;

   /**
    * Set only on the external-app back path, so onDestroy leaves RouterActivity.killedByAndroid
    * alone in that case.
    */
   private boolean returnedToRouter = false;

   /**
    * A static nested class, so it holds no reference to an activity. It takes the URL and an
    * optional id, converts them off the main thread, and hands the resulting map to processMap on
    * the main thread.
    */
   private static class UriConversionTask extends AsyncTask<String, Void, HashMap>
   {
      /**
       * The application context from launchUrl; activities started from it need
       * FLAG_ACTIVITY_NEW_TASK.
       */
      private Context context = null;
      private boolean shouldAuthorize = false;
      private boolean fromExternalApp = false;

      public UriConversionTask(Context context, boolean authorize, boolean fromExternalApp)
      {
         LogAdapter.debug(WEBSTOREACTIVITY_TAG, "UriConversionTask: authorize: " + authorize + ", fromExternalApp: " + fromExternalApp);
         this.context = context;
         this.shouldAuthorize = authorize;
         this.fromExternalApp = fromExternalApp;
      }

      @Override
      protected HashMap doInBackground(String... params)
      {
         // Names the worker thread after this task so it can be recognised in logs and thread
         // dumps.
         Thread.currentThread().setName("WebStoreActivity." + getClass().getSimpleName());

         String originalUri = params[0];

         // The id is optional; launchUrl always passes two arguments, but the second may be null.
         String id = null;
         if (1 < params.length)
         {
            id = params[1];
         }

         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "UriConversionTask: doInBackground: url: " + originalUri + ", id: " + id);

         HashMap map = null;
         String errorCode = null;
         try
         {
            // A RuntimeException from the converter is turned into error code "-1" instead of
            // crashing the worker.
            map = UriConverter.convertUri(originalUri, id);
         }
         catch (RuntimeException re)
         {
            LogAdapter.errorWithException(WEBSTOREACTIVITY_TAG, "UriConversionTask: doInBackground: RuntimeException: launching external browser: " + originalUri,
                    re);
            errorCode = "-1";
            map = null;
         }

         // Guarantees onPostExecute always gets a map that contains at least the "original" URL.
         if (map == null)
         {
            map = new HashMap();
         }

         map.put("original", originalUri);

         // A converter-supplied ErrorCode takes precedence. For example, after an exception the
         // map is {original: url, ErrorCode: "-1"}; processMap parses -1, opens nothing and
         // returns null, so the slot is simply reopened.
         if (errorCode != null && !map.containsKey("ErrorCode"))
         {
            map.put("ErrorCode", errorCode);
         }

         return map;
      }

      @Override
      protected void onPostExecute(HashMap map)
      {
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "UriConversionTask: onPostExecute: " + map);
         super.onPostExecute(map);

         // Stays true unless processMap yields a URL to open here. When a new WebStoreActivity is
         // started, its own onCreate calls reopen() instead.
         boolean reopen = true;

         if (map != null)
         {
            // processMap may itself open an external browser or show a toast; a non-empty result
            // means the URL should go to the embedded browser.
            String webSonyUri = processMap(context, map);

            if (!TextUtils.isEmpty(webSonyUri))
            {
               reopen = false;

               /**
                * If login will be required and we are currently inside RouterActivity, start a new WebStoreActivity
                * from it; otherwise restart RouterActivity with the URL.
                */
               if (fromExternalApp && !SessionManager.isLoggedIn())
               {
                  // Login is needed first. If the foreground activity is the router, the new store
                  // page is started from it for a result with request code 40, so the router
                  // regains control when the page closes.
                  SherlockFragmentActivity act = ReaderApp.getCurrentActivity();

                  if (act instanceof RouterActivity)
                  {
                     Intent intent = new Intent(act, WebStoreActivity.class);
                     intent.setData(Uri.parse(webSonyUri));
                     intent.putExtra("skip.uri.conversion", true);
                     intent.putExtra("authorize.url", shouldAuthorize);
                     intent.putExtra("from.external.app", true);

                     LogAdapter.debug(WEBSTOREACTIVITY_TAG, "UriConversionTask: onPostExecute: starting WebStoreActivity from RouterActivity with: " + intent);

                     act.startActivityForResult(intent, 40);
                  }
                  else
                  {
                     // restart the RouterActivity with extra data
                     Intent intent = new Intent(context, RouterActivity.class);
                     // The converted URL travels as an extra so the restarted router can resume it
                     // after login.
                     intent.putExtra("com.draratro.drbd.reader.URL_FROM_EXTERNAL_APP", webSonyUri);

                     // NEW_TASK is required because the context is the application context;
                     // CLEAR_TOP brings an existing router to the top and removes activities above
                     // it.
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                     LogAdapter.debug(WEBSTOREACTIVITY_TAG, "UriConversionTask: onPostExecute: restarting RouterActivity with: " + intent);
                     context.startActivity(intent);
                  }
               }
               else // launch a WebStoreActivity
               {
                  // Both flags are carried over, and skip.uri.conversion stops the new instance
                  // from converting the URL again in processIntent.
                  Intent i = new Intent(context, WebStoreActivity.class);
                  i.setData(Uri.parse(webSonyUri));
                  i.putExtra("skip.uri.conversion", true);
                  i.putExtra("authorize.url", shouldAuthorize);
                  i.putExtra("from.external.app", fromExternalApp);
                  // started from the application context, so a new task is needed
                  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                  LogAdapter.debug(WEBSTOREACTIVITY_TAG, "UriConversionTask: onPostExecute: starting WebStoreActivity with: " + i);
                  context.startActivity(i);
               }
            }
         }

         // Frees the conversion slot when nothing was launched into this activity, for example
         // after a toast or an external-browser launch.
         if (reopen)
         {
            reopen();
         }
      }
   }

   /**
    * The handler's proceed or cancel is called only from the dialog buttons. The dialog shares the
    * "SHOW_CURRENT_ADDRESS" fragment tag with showUrlDialog, so showing either one first removes
    * whichever dialog is already shown.
    */
   final void showSslErrorDialog(final WebView view, final SslErrorHandler handler, final SslError error)
   {
      DialogBuilderFragment dbf = DialogBuilderFragment.newInstance(new DialogBuilderFragment.DialogBuilder()
      {
         @Override
         public Dialog createDialog(Context context, Bundle savedInstanceState)
         {
            final Dialog d = new AlertDialog.Builder(context)
                  .setIcon(android.R.drawable.ic_dialog_alert)
                  .setTitle(StringIds.ssl_error_title)
                  .setMessage(StringIds.ssl_error_message)
                  .setPositiveButton(StringIds.proceed, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        dialog.dismiss();
                        handler.proceed();
                     }
                  })
                  .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        dialog.dismiss();
                        handler.cancel();
                     }
                  })
                  .create();
            return d;
         }
      });

      // Removing the previous fragment and showing the new one happen in a single transaction, so
      // at most one dialog with this tag is attached.
      final FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = fm.findFragmentByTag("SHOW_CURRENT_ADDRESS");
      if (prev != null)
      {
         ft.remove(prev);
      }
      dbf.show(ft, "SHOW_CURRENT_ADDRESS");
   }

   /**
    * Only the two flags are saved. On restore, onCreate calls init() without processIntent, and
    * the restored fragment keeps its own page.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onSaveInstanceState: " + outState);
      super.onSaveInstanceState(outState);

      outState.putBoolean("authorize.url", mShouldAuthorize);
      outState.putBoolean("from.external.app", mFromExternalApp);
   }

   /**
    * Builds a log string of the intent followed by either its extras or ", no extras"; used only
    * for logging.
    */
   private static String formatIntent(Intent i)
   {
      StringBuilder sb = new StringBuilder();
      sb.append(i.toString());

      Bundle extras = i.getExtras();

      if (null != extras)
      {
         Bundle b = new Bundle();
         b.putAll(extras);
         sb.append(", with extras: " + extras.toString());
      }
      else
      {
         sb.append(", no extras");
      }

      return sb.toString();
   }

   /**
    * Show a dialog with the given URL.
    */
   private void showUrlDialog(final String url)
   {
      // Displays the given URL in a dialog with a single OK button that only dismisses it.
      DialogBuilderFragment dbf = DialogBuilderFragment.newInstance(new DialogBuilderFragment.DialogBuilder()
      {
         @Override
         public Dialog createDialog(Context context, Bundle savedInstanceState)
         {
            final Dialog d = new AlertDialog.Builder(context)
                  .setTitle(StringIds.current_address_title)
                  .setMessage(url)
                  .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        dialog.dismiss();
                     }
                  })
                  .create();
            return d;
         }
      });

      final FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = fm.findFragmentByTag("SHOW_CURRENT_ADDRESS");
      if (prev != null)
      {
         ft.remove(prev);
      }
      dbf.show(ft, "SHOW_CURRENT_ADDRESS");
   }

   /**
    * Adds only a log line; RouterActivity.killedByAndroid is shown here to help trace how the
    * activity ends.
    */
   @Override
   public void finish()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "finish(), killedByAndroid: " + RouterActivity.killedByAndroid);
      super.finish();
   }

   /**
    * Three cases. Opened from an external app, it always finishes and, when logged in, also moves
    * the whole task to the back. Logged in otherwise, it just finishes. Not logged in, it stays
    * open and starts the sign-in reminder instead.
    */
   @Override
   public void onBackPressed()
   {
      boolean isLoggedIn = SessionManager.isLoggedIn();

      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onBackPressed: isLoggedIn: " + isLoggedIn + ", mFromExternalApp: " + mFromExternalApp);

      // returnedToRouter must be set before finish() so that onDestroy does not mark the router as
      // killed.
      if (mFromExternalApp)
      {
         returnedToRouter = true;
         RouterActivity.killedByAndroid = false;
         finish();

         if (isLoggedIn)
         {
            moveTaskToBack(true);
         }
      }
      else if (isLoggedIn)
      {
         finish();
      }
      else
      // not logged in
      {
         // The dialog type value 2 is passed through unchanged to SignInReminderDialogActivity.
         Intent intent = new Intent(this, SignInReminderDialogActivity.class);
         intent.putExtra("Sign In Dialog Type", 2);
         startActivity(intent);
      }
   }

   /**
    * Rebuilds the options menu only when the orientation really changes. Other configuration
    * changes are ignored.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      int newOrientation = newConfig.orientation;

      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onConfigurationChanged: (PrevOrientation, NewOrientation) = (" + mLastOrientation + "," + newOrientation + ")");

      if (newOrientation != mLastOrientation)
      {
         // A real orientation change: invalidate the options menu.

         mLastOrientation = newOrientation;

         // mMenu is set to null so page-load callbacks stop touching the old menu until
         // onPrepareOptionsMenu stores the rebuilt one.
         if (null != mMenu)
         {
            mMenu.clear();
            mMenu = null;
            invalidateOptionsMenu();
         }
      }
   }

   // return a boolean whether or not the intent was handled and it can continue
   private boolean processIntent(Intent i)
   {
      // Returns true only when the URL is already converted and either a data URL or a non-empty
      // "html" extra is present. When it returns false, onCreate finishes this instance.
      if (i.getBooleanExtra("skip.uri.conversion", false))
      {
         // The URI is already converted.

         if (LogAdapter.loggingEnabled)
         {
            launchStartTime = SystemClock.uptimeMillis();
         }

         // When skipping conversion, authorize defaults to false; on the conversion path below it
         // defaults to true.
         mPendingUrl = i.getDataString();
         if (mPendingUrl != null)
         {
            mShouldAuthorize = i.getBooleanExtra("authorize.url", false);
            mFromExternalApp = i.getBooleanExtra("from.external.app", false);
            LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processIntent: skipping URI conversion and continuing with embedded browser: " + mPendingUrl);
         }
         else
         {
            // Read from getIntent(), which in onCreate is the same intent passed in as i.
            String html = getIntent().getStringExtra("html");

            if (TextUtils.isEmpty(html))
            {
               return false;
            }
         }
      }
      else
      {
         if (LogAdapter.loggingEnabled)
         {
            launchStartTime = SystemClock.uptimeMillis();
         }
         // This instance only relays: launchUrl starts a conversion or another activity and this
         // one finishes. For example, an intent with a web URL and no skip flag leads to a task
         // and then to a new instance that has the skip flag set.
         launchUrl(this, i.getDataString(), i.getStringExtra("bookid"), i.getBooleanExtra("authorize.url", true), i.getBooleanExtra("from.external.app", false));
         return false;
      }
      return true;
   }

   /**
    * Restored instances skip processIntent and go straight to init(); fresh instances run init()
    * only if processIntent accepts the intent.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onCreate: " + savedInstanceState);
      super.onCreate(savedInstanceState);
      // Seeds the orientation so the first onConfigurationChanged detects only real changes.
      mLastOrientation = getResources().getConfiguration().orientation;
      // A new instance means any conversion that led here has finished, so the slot is freed even
      // when the task did not reopen it itself.
      reopen();

      // Must be requested before init() calls setContentView, because window features cannot be
      // requested after the content is set.
      requestWindowFeature(2L);
      if (null == savedInstanceState)
      {
         Intent i = getIntent();

         LogAdapter.debug(WEBSTOREACTIVITY_TAG, "onCreate: " + formatIntent(i));

         if (processIntent(i))
         {
            init();
         }
         else
         {
            finish();
         }
      }
      else
      {
         mShouldAuthorize = savedInstanceState.getBoolean("authorize.url");
         mFromExternalApp = savedInstanceState.getBoolean("from.external.app");
         init();
      }
   }

   /**
    * Inflates the layout that contains the web view fragment, then wires its page-load and SSL
    * callbacks back into this activity.
    */
   private void init()
   {
      setContentView(LayoutIds.web_store_activity);

      WebViewFragment webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(ViewIds.web_view_fragment);

      mWebViewFragment = webViewFragment;
      if (LogAdapter.loggingEnabled)
      {
         mActiveWebFragment = mWebViewFragment;
      }

      // Load start and stop switch mPageState and, when a menu exists, immediately swap the stop
      // and reload items.
      mWebViewFragment.setPageLoadHandler(new WebViewFragment.PageLoadHandler()
      {
         @Override
         public void onPageLoadStart(String url)
         {
            mPageState = PAGE_STATE_LOADING;
            if (null != mMenu)
            {
               adjustOptionsMenu(mMenu, mPageState);
            }

            LogAdapter.debug(WEBSTOREACTIVITY_TAG, "onPageLoadStart: " + url + ", mPageState = PAGE_STATE_LOADING");
         }

         @Override
         public void onPageLoadStop(String url, boolean success)
         {
            mPageState = PAGE_STATE_LOADED;
            if (null != mMenu)
            {
               adjustOptionsMenu(mMenu, mPageState);
            }

            LogAdapter.debug(WEBSTOREACTIVITY_TAG, "onPageLoadStop: " + url + ", mPageState = PAGE_STATE_LOADED");
         }
      });

      // Forwards SSL errors to this activity so the proceed or cancel choice goes through its
      // dialog.
      mWebViewFragment.setSslHandler(new WebViewFragment.SslErrorDialogHandler()
      {
         @Override
         public void showSslErrorDialog(WebView view, SslErrorHandler handler, SslError error)
         {
            WebStoreActivity.this.showSslErrorDialog(view, handler, error);
         }
      });

   }

   /**
    * Maps the page state to item visibility: 1 shows stop and hides reload, 2 hides stop and shows
    * reload, and any other value hides both. A null menu or a missing item is skipped.
    */
   static void adjustOptionsMenu(Menu menu, int pageState)
   {
      boolean stopVisible = false;
      boolean reloadVisible = false;

      if (null != menu)
      {
         switch (pageState)
         {
         case 1:
            stopVisible = true;
            reloadVisible = false;
            break;
         case 2:
            stopVisible = false;
            reloadVisible = true;
            break;
         default:
            stopVisible = false;
            break;
         }

         MenuItem stopLoadingItem = menu.findItem(ViewIds.menu_stop);

         if (null != stopLoadingItem)
         {
            stopLoadingItem.setVisible(stopVisible);
         }

         MenuItem reloadItem = menu.findItem(ViewIds.menu_reload);
         if (null != reloadItem)
         {
            reloadItem.setVisible(reloadVisible);
         }
      }
   }

   /**
    * Marks the router as killed whenever this instance is destroyed, including a normal finish,
    * except after the external-app back path.
    */
   @Override
   protected void onDestroy()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onDestroy" + (isFinishing() ? ", has been finish()'d" : ", not finish()'d"));
      if (!returnedToRouter)
      {
         RouterActivity.killedByAndroid = true;
      }
      super.onDestroy();
   }

   /**
    * Only logs and frees the conversion slot; the new intent's URL is not loaded by this method.
    */
   @Override
   protected void onNewIntent(Intent intent)
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onNewIntent: " + formatIntent(intent));
      super.onNewIntent(intent);
      reopen();
   }

   /**
    * Handles show-URL, reload and stop here and returns true for them. Any other item goes to
    * ActionBarManager with the value 4 and then to super, whose result is returned.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onOptionsItemSelected: " + item.getItemId() + " \"" + item.getTitle() + "\"");

      boolean returnValue = true;
      if (item.getItemId() == ViewIds.menu_show_url)
      {
         // Uses the static current URL of WebViewFragment, not a value held by this activity.
         showUrlDialog(WebViewFragment.getCurrentUrl());
      }
      else if (item.getItemId() == ViewIds.menu_reload)
      {
         // Reload
         mWebViewFragment.reload();
      }
      else if (item.getItemId() == ViewIds.menu_stop)
      {
         // Stop loading the current page
         mWebViewFragment.stopLoading();
      }
      else
      {
         ActionBarManager.getInstance().onOptionsItemSelected(4, item, mMenu);
         returnValue = super.onOptionsItemSelected(item);
      }

      return returnValue;
   }

   /**
    * The elapsed time is measured from launchStartTime, which is set only when logging is enabled.
    */
   @Override
   protected void onStart()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onStart: time since initial WebStoreActivity launch: " + DateUtils.formatSeconds(SystemClock.uptimeMillis() - launchStartTime));
      super.onStart();

      // Guards the case where onCreate called finish() and init() never created the fragment.
      if (isFinishing())
      {
         LogAdapter.warning(WEBSTOREACTIVITY_TAG, "onStart: finishing");
      }
      else if (!TextUtils.isEmpty(mPendingUrl))
      {
         // Authorization happens at load time, so a logged-in session at that moment decides
         // whether the URL is transformed.
         if (mShouldAuthorize && isWebSonyAuthSupported())
         {
            mPendingUrl = authorizeUrl(mPendingUrl);
         }
         // Recorded before loading so onRestart can detect that the clock was turned back.
         mLastLoadTime = System.currentTimeMillis();

         mWebViewFragment.loadUrl(mPendingUrl);
         mPendingUrl = null;
      }
   }

   /**
    * Builds an intent that processIntent understands. bookid is added only when non-empty, while
    * the three boolean extras are always written.
    */
   public static Intent getWebStoreIntent(Context context, Uri webUri, String bookId, boolean authorize, boolean fromExternalApp, boolean skipUriConversion)
   {
      Intent i = new Intent(context, WebStoreActivity.class);
      i.setData(webUri);

      if (!TextUtils.isEmpty(bookId))
      {
         i.putExtra("bookid", bookId);
      }
      i.putExtra("authorize.url", authorize);
      i.putExtra("from.external.app", fromExternalApp);
      i.putExtra("skip.uri.conversion", skipUriConversion);

      return i;
   }

   /**
    * Defaults: no id, authorize true, opened from an external app.
    */
   public static boolean launchUrlFromExternalApp(Context context, String urlString)
   {
      return launchUrl(context, urlString, null, true, true);
   }

   /**
    * Defaults: no id, not opened from an external app.
    */
   public static boolean launchUrl(Context context, String urlString, boolean shouldAuthorize)
   {
      return launchUrl(context, urlString, null, shouldAuthorize, false);
   }

   /**
    * Defaults: no id, authorize true, not opened from an external app.
    */
   public static boolean launchUrl(Context context, String urlString)
   {
      return launchUrl(context, urlString, null, true, false);
   }

   /**
    * Returns false only for a "file" URI or while a conversion is already running. An empty URL, a
    * tel link or an external-browser fallback still return true.
    */
   public static boolean launchUrl(Context context, String urlString, String id, boolean optionalShouldAuthorize, boolean fromExternalApp)
   {
      boolean willLaunch = true;

      if (TextUtils.isEmpty(urlString))
      {
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "no url");
      }
      else
      {
         Uri uri = Uri.parse(urlString);
         String scheme = uri.getScheme();

         // The scheme comparison ignores case, so "FILE:" URIs are refused as well.
         if ("file".equalsIgnoreCase(scheme))
         {
            // "file" scheme URIs are never launched
            LogAdapter.warning(WEBSTOREACTIVITY_TAG, "launchUrl: disabled launch of \"file\" scheme URI: " + uri.toString());
            willLaunch = false;
         }
         else if ("tel".equalsIgnoreCase(scheme))
         {
            // For example, "tel:123" opens the dialer with the number already entered, via
            // ACTION_DIAL.
            LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchUrl: starting activity for tel: link: " + uri.toString());
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, uri);
            context.startActivity(phoneIntent);
         }
         else if (SessionManager.isStoreSupported())
         {
            if (isUriConversionSupported())
            {
               // The check and the set happen under the lock, so two concurrent calls cannot both
               // start a task.
               synchronized (conversionLock)
               {
                  if (canStartUriConversion)
                  {
                     canStartUriConversion = false;

                     LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchUrl: id: " + id + ", authorize: " + optionalShouldAuthorize + ", fromExternalApp: " + fromExternalApp
                           + ", starting UriConversionTask for uri: " + uri);

                     // The application context is passed so the task does not hold on to the
                     // calling activity.
                     new UriConversionTask(context.getApplicationContext(), optionalShouldAuthorize, fromExternalApp).execute(uri.toString(), id);
                  }
                  else
                  {
                     LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchUrl: UriConversionTask is already running, cannot load: " + uri);
                     willLaunch = false;
                  }
               }
            }
            else // no uri conversion
            {
               // Accepts an optional two-letter lowercase label followed by one of two fixed store
               // host names, or an exact staging host. The regex is case-sensitive, so an
               // uppercase host falls through to the external browser.
               String host = uri.getHost();

               if (!TextUtils.isEmpty(host) && (host.matches("(?:[a-z][a-z]\\.)?(?:readerstore|ebookstore)\\.sony\\.com") || stagingHosts.contains(host)))
               {
                  LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchUrl: uri conversion not supported, good host for uri: " + uri);

                  // skipUriConversion is true, so the new instance loads the URI directly.
                  Intent i = getWebStoreIntent(context, uri, id, optionalShouldAuthorize, fromExternalApp, true);
                  context.startActivity(i);
               }
               else
               {
                  LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchUrl: uri conversion not supported, bad host for uri: " + uri);

                  ExternalBrowserLauncher.launchBrowser(context, uri.toString());
               }
            }
         }
         else
         // Store not supported
         {
            // Without store support, every URI except file and tel goes to the external browser.
            LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchUrl: store not supported, launching external browser for uri: " + uri);

            ExternalBrowserLauncher.launchBrowser(context, uri.toString());
         }
      }

      return willLaunch;
   }

   final static String WEBSTOREACTIVITY_TAG = "WebStoreActivity";

   /**
    * Uses a temporary WebView; clearCache(true) also clears the disk cache, which all of the
    * application's web views share.
    */
   public static void clearCache(Context context)
   {
      new WebView(context).clearCache(true);
   }

   /**
    * Reads "original", "downloadBookUrl" and "ErrorCode" and returns a URL for the embedded
    * browser, or null when the URL was handled elsewhere or conversion failed.
    */
   static String processMap(Context context, HashMap map)
   {
      String convertedUrlString = null;

      if (null == map)
      {
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: uri conversion failed, no map");
      }
      else
      {
         String urlString = (String) map.get("original");
         convertedUrlString = (String) map.get("downloadBookUrl");
         String errorString = (String) map.get("ErrorCode");
         // A missing or empty ErrorCode is treated as -1, the same as an exception in the task.
         int errorCode = -1;
         if (!TextUtils.isEmpty(errorString))
         {
            errorCode = Integer.parseInt(errorString);
         }

         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: converted url: " + convertedUrlString);
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: error code: " + errorCode);

         // On success, http and https URLs open externally, the "ebss" scheme is rewritten for
         // embedded use, and any other scheme opens externally.
         if (0 == errorCode)
         {
            Uri uri = Uri.parse(convertedUrlString);
            String scheme = uri.getScheme();

            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            {
               LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: scheme: " + scheme + ", launching external browser: " + convertedUrlString);

               ExternalBrowserLauncher.launchBrowser(context, convertedUrlString);
               convertedUrlString = null;
            }
            else if ("ebss".equalsIgnoreCase(scheme))
            {
               Uri.Builder uriBuilder = uri.buildUpon();
               convertedUrlString = uriBuilder.scheme("https").build().toString();

               LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: scheme: " + scheme + ", continuing with embedded browser: " + convertedUrlString);
            }
            else
            {
               LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: unkown URI scheme: " + scheme + ", launching external browser: " + convertedUrlString);

               ExternalBrowserLauncher.launchBrowser(context, convertedUrlString);
               convertedUrlString = null;
            }
         }
         else if (-40401 == errorCode)
         {
            // This error code only shows a toast; no browser is started despite what the log line
            // says.
            LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: uri conversion failed, error: " + errorCode + ", launching external browser: "
                  + urlString);
            convertedUrlString = null;

            Toast.makeText(context, context.getString(StringIds.uri_conversion_failed), Toast.LENGTH_LONG).show();
         }
         else
         {
            LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "processMap: uri conversion failed (" + errorCode + ")");
            convertedUrlString = null;

            // Other failures open the original, unconverted URL externally. A value of -1 opens
            // nothing.
            if (-1 != errorCode)
            {
               ExternalBrowserLauncher.launchBrowser(context, urlString);
            }
         }
      }

      return convertedUrlString;
   }

   /**
    * Frees the single conversion slot; safe to call even when no task is running.
    */
   public static void reopen()
   {
      synchronized (conversionLock)
      {
         canStartUriConversion = true;
      }

      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "reopen: UriConversionTask is open again");
   }

   @Override
   protected void onPause()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onPause");
      super.onPause();
   }

   @Override
   protected void onResume()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onResume");
      super.onResume();
   }

   /**
    * The title is set here, after creation, when the action bar is available.
    */
   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      ActionBar ab = getSupportActionBar();
      if (null != ab)
      {
         ab.setTitle(StringIds.web_store_title);
      }
   }

   /**
    * Rebuilds the menu from scratch on every prepare and keeps a reference to it for page-load
    * updates.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onPrepareOptionsMenu: mPageState: " + (PAGE_STATE_LOADED == mPageState ? "PAGE_STATE_LOADED" : "PAGE_STATE_LOADING"));
      super.onPrepareOptionsMenu(menu);

      menu.clear();
      mMenu = menu;

      // Re-registers this activity as current when it is returned to from another activity.
      SherlockFragmentActivity act = ReaderApp.getCurrentActivity();

      if (act != this) // We got returned to, update current activity
      {
         ReaderApp.setCurrentActivity(this);
      }

      // ActionBarManager fills the menu using the value 4, the same value used in
      // onOptionsItemSelected.
      ActionBarManager.getInstance().onCreateOptionsMenu(4, menu);

      // Applied last so the stop and reload items reflect the current page state after the menu is
      // repopulated.
      adjustOptionsMenu(mMenu, mPageState);

      return true;
   }

   /**
    * Finish if the device clock was set back since the last page load.
    */
   @Override
   protected void onRestart()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onRestart");
      super.onRestart();

      // For example, if a page loaded at T and the clock now reads earlier than T, this instance
      // finishes. A value of 0 means no load has happened, so the check is skipped.
      if (0 < mLastLoadTime && System.currentTimeMillis() < mLastLoadTime)
      {
         LogAdapter.warning(WEBSTOREACTIVITY_TAG, "onRestart: clock has changed back, aborting web view load");

         finish();
      }
   }

   @Override
   protected void onStop()
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "onStop");
      super.onStop();
   }

   /**
    * When logged in, the URL is replaced by whatever SessionManager.hashString returns; otherwise
    * it is returned unchanged.
    */
   private static String authorizeUrl(String url)
   {
      if (SessionManager.isLoggedIn())
      {
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "authorizeUrl: logged in, authorizing url: " + url);
         url = SessionManager.hashString(url);
      }
      else
      {
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "authorizeUrl: not logged in, not authorizing url: " + url);
      }
      return url;
   }

   /**
    * Controlled by the store configuration in ReaderAppInfo; when disabled, launchUrl falls back
    * to the host check.
    */
   public static boolean isUriConversionSupported()
   {
      return !ReaderAppInfo.getReaderStoreInfo().isUriConversionDisabled();
   }

   /**
    * Always true, so onStart authorizes whenever mShouldAuthorize is set.
    */
   public static boolean isWebSonyAuthSupported()
   {
      return true;
   }

   /**
    * Resumes the page last shown by WebViewFragment if there is one; otherwise it opens the home
    * URL.
    */
   public static void launchStore(Context context)
   {
      String homePage = WebViewFragment.getCurrentUrl();
      if (TextUtils.isEmpty(homePage))
      {
         homePage = HomeActivity.getHomeUrl();
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchStore: displaying home page");
      }
      else
      {
         LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchStore: displaying current page at: " + homePage);
      }
      launchStore(context, homePage, false);
   }

   public static void launchStore(Context context, String urlString)
   {
      LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchStore: displaying current page at: " + urlString);
      launchStore(context, urlString, false);
   }

   /**
    * Opens the URL directly without conversion. A null context or empty URL only logs, and a file
    * URI is refused.
    */
   public static void launchStore(Context context, String urlString, boolean fromExternalApp)
   {
      if (TextUtils.isEmpty(urlString) || null == context)
      {
         if (LogAdapter.loggingEnabled)
         {
            if (null == context)
            {
               LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchStore: context is null");
            }
            else
            {
               LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchStore: no url");
            }
         }
      }
      else
      {
         Uri uri = Uri.parse(urlString);
         String scheme = uri.getScheme();

         if ("file".equalsIgnoreCase(scheme))
         {
            // "file" scheme URIs are never launched
            LogAdapter.warning(WEBSTOREACTIVITY_TAG, "launchStore: disabled launch of \"file\" scheme URI: " + uri.toString());
         }
         else
         {
            LogAdapter.verbose(WEBSTOREACTIVITY_TAG, "launchStore: uri: " + uri);

            // Store launches always ask for authorization; onStart applies it only if the user is
            // logged in.
            boolean shouldAuthorize = true;
            Intent intent = WebStoreActivity.getWebStoreIntent(context, uri, null, shouldAuthorize, fromExternalApp, true);
            context.startActivity(intent);
         }
      }
   }

   /**
    * Does nothing unless logging is enabled and init() has recorded a fragment.
    */
   public static void loadUrl(String url)
   {
      if (LogAdapter.loggingEnabled && null != mActiveWebFragment)
      {
         mActiveWebFragment.loadUrl(url);
      }
   }

   /**
    * Returns "" when logging is disabled, when no fragment has been recorded, or when the fragment
    * has no URL, and never returns null.
    */
   public static String getUtl()
   {
      String url = "";
      if (LogAdapter.loggingEnabled && null != mActiveWebFragment)
      {
         url = mActiveWebFragment.getUrl();
         if (null == url)
         {
            url = "";
         }
      }
      return url;
   }
}
