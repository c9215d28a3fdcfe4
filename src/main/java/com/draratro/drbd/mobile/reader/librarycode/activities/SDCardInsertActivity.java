/*
 * Runs a one-time migration of the book database on external storage while a non-cancelable
 * horizontal progress dialog is shown, then closes itself. onCreate builds the dialog and starts a
 * worker thread. The thread runs SQL steps through the external database singleton and reports
 * progress through updateProgressBar, which posts each change to a handler on the main looper. Two
 * session flags choose the work: the loading flag triggers the cleanup and rebuild of the books
 * table, and the saving flag triggers the merge into the local database. Both flags are cleared
 * afterwards, and the activity either finishes or shows a failure alert.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.ResourceIdConstants;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.CustomProgressDialog;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.Arrays;
import java.util.List;

public class SDCardInsertActivity extends SonyActivity
{
    private static final String TAG                     = "SDCardInsertActivity";
    /**
     * Created by initProgressBar before the worker starts; the worker passes it to moveThumbNails,
     * updates it through the handler and dismisses it in its finally block.
     */
    ProgressDialog              progressDialog;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper; updateProgressBar relies on this to change the dialog from the worker.
     */
    private android.os.Handler  handler                 = new Handler();

    /**
     * The range is 0 to 100, matching the percentages the worker reports, and the dialog is
     * non-cancelable so the back key cannot dismiss it during the migration.
     */
    private void initProgressBar()
    {

        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(getString(StringIds.appTitle));
        progressDialog.setMessage(getString(StringIds.upgradeInProgress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.show();

    }

    /**
     * The work runs on a new thread so the SQL steps do not block the UI; the steps run in a fixed
     * order, with progress rising from 0 to 100.
     */
    private void trySDInsertScenario()
    {
        new Thread(new Runnable() {

            @Override
            public void run()
            {

                // Stays true unless one of the catches below reports a failure
                boolean upgradeSuccesful = true;
                // Any exception from the steps below, except those absorbed by the inner thumbnail
                // catch, skips the remaining steps and marks the run as failed.
                try
                {
                    updateProgressBar(0, null);

                    // Upgrade path; each progress value is posted after the step before it
                    // completes, from 3 up to 90.
                    if (SessionManager.getInstance().isLoadingFlag())
                    {
                        // Removes a tempdb left by an interrupted run, since SQLite rejects the
                        // later rename to tempdb if a table with that name already exists.
                        ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdb");

                        // 3% - 20%
                        updateProgressBar(3, getString(StringIds.upgradeInProgress));

                        // Thumbnail migration is best effort: if moveThumbNails throws, the error
                        // is logged and the upgrade continues, but frontcover is then not cleared
                        // because that UPDATE is in the same try.
                        try
                        {
                            ExternalBookDbOperation.getInstance().moveThumbNails(SDCardInsertActivity.this, progressDialog,
                                    getString(StringIds.upgradeInProgress) + " ( %d )");
                            updateProgressBar(20, getString(StringIds.upgradeInProgress));

                            // Expands to UPDATE books SET frontcover='' ; and so clears the column
                            // on every row.
                            String dropThumbail = String.format("UPDATE %s SET frontcover='' ;", "books");
                            ExternalBookDbOperation.getInstance().runExecSql(dropThumbail);

                        }
                        catch (Exception e)
                        {
                            LogAdapter.error(TAG,
                                    ("Thumbnail Import failed, continuing " + e.getMessage()));
                        }

                        updateProgressBar(25, getString(StringIds.upgradeInProgress));

                        // VACUUM rebuilds the database file to reclaim the space freed by the
                        // steps before it; SQLite refuses VACUUM inside an open transaction, so it
                        // runs as a statement of its own.
                        ExternalBookDbOperation.getInstance().runExecSql("VACUUM;");

                        updateProgressBar(30, getString(StringIds.upgradeInProgress));

                        // Reset the modified time of books whose modified time equals their created time
                        String updateModifiedValue = String.format("UPDATE %s SET modified=%d where created=modified",
                                "books", 0L);
                        // Expands to UPDATE books SET modified=0 where created=modified; for
                        // example, a row with created=modified=1000 gets modified=0, and a row
                        // with created=1000, modified=2000 is unchanged.
                        ExternalBookDbOperation.getInstance().runExecSql(updateModifiedValue);

                        updateProgressBar(35, null);

                        // Delete Rows with BookState = download , archive and downloadinprogress
                        String rowCleanupFmt = "DELETE from %s where ((bookstate='download') OR (bookstate='archived') OR (bookstate='downloadinprogress') ) ";
                        String rowCleanup = String.format(rowCleanupFmt, "books");
                        ExternalBookDbOperation.getInstance().runExecSql(rowCleanup);

                        updateProgressBar(40, null);

                        // Mark every entitled book as purchased content.
                        String isPurchasedUpdate = "UPDATE books set purchasedcontent='1' , content_owner='content_owner_entitlement' where bookid in (select distinct bookid from books where content_owner='content_owner_entitlement')";
                        // Setting content_owner to the value every matched row already has leaves
                        // it unchanged, so purchasedcontent is the only column that actually
                        // changes.
                        ExternalBookDbOperation.getInstance().runExecSql(isPurchasedUpdate);

                        updateProgressBar(50, null);

                        // Delete duplicate entitlement entries of the same book.

                        String removeDuplicatePurchases =
                                "delete from books where _id in (select _id FROM books LEFT OUTER JOIN (select min(_id) as newid from books  where content_owner='content_owner_entitlement' group by bookid) as keeprows ON books._id = keeprows.newid where keeprows.newid is null AND books.content_owner='content_owner_entitlement')";

                        // The inner select keeps the smallest _id per bookid among entitlement
                        // rows, and the LEFT JOIN leaves newid null for every other entitlement
                        // row, so those rows are deleted. Example: entitlement rows 4, 9 and 12
                        // with the same bookid keep 4 and delete 9 and 12. Rows with another owner
                        // never match the final filter.
                        ExternalBookDbOperation.getInstance().runExecSql(removeDuplicatePurchases);

                        updateProgressBar(60, null);

                        // for all external SD books, clear the book id
                        String externBookId = String.format("UPDATE %s SET bookid='' where content_owner='%s'", "books",
                                "content_owner_external");
                        ExternalBookDbOperation.getInstance().runExecSql(externBookId);

                        updateProgressBar(65, null);

                        String[] bookCreatorColsToFixup =
                        { "author", "publisher", "sort_title" };

                        // Progress counter that starts at 65 and is pre-incremented for each
                        // column, so the three columns report 66, 67 and 68 before the jump to 75.
                        int creatoutColsToFixupIdx = 65;
                        for (int i = 0; i < bookCreatorColsToFixup.length; i++)
                        {
                            // For example, for author this expands to UPDATE books SET author=''
                            // where author IS NULL.
                            String updatePublisher = String.format("UPDATE %s SET %s='' where %s IS NULL",
                                    "books", bookCreatorColsToFixup[i],
                                    bookCreatorColsToFixup[i]);
                            ExternalBookDbOperation.getInstance().runExecSql(updatePublisher);
                            updateProgressBar(++creatoutColsToFixupIdx, null);
                        }

                        updateProgressBar(75, getString(StringIds.upgradeInProgress));

                        // UPGRADE.. Create temp from current books

                        List<String> cols = ExternalBookDbOperation.getInstance().getColumnNames("books");
                        // cols is read before the rename below, so it holds the old table's column
                        // names; the copy step later intersects them with the new schema.
                        LogAdapter.verbose(TAG, ("UPGRADE cols -> " + (cols != null ? cols.size() : "cols is null")));

                        // The rename keeps the old rows as tempdb while books is recreated with
                        // the current schema; after the rename, the DROP below finds no books
                        // table.
                        ExternalBookDbOperation.getInstance().runExecSql("ALTER TABLE books RENAME TO tempdb");

                        updateProgressBar(77, null);
                        ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS books");
                        // Current schema; old tables that lack a column get its default on copy,
                        // for example publisher becomes '...' and genre becomes ''.
                        ExternalBookDbOperation.getInstance()
                                .runExecSql("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT COLLATE LOCALIZED NOT NULL,sort_title TEXT COLLATE LOCALIZED,author TEXT,sort_author TEXT COLLATE LOCALIZED,created INTEGER,modified INTEGER,bookid TEXT COLLATE NOCASE,currentpos BLOB,readlevel INTEGER,shortdesc TEXT,bookstate TEXT,contenturl TEXT,thumbnailurl TEXT,webdetail TEXT,networkpos BLOB,extstorage TEXT,entitlementbookid TEXT,store_id TEXT,purchasetime TEXT,readingtime INTEGER,favourite TEXT,markup_synctime TEXT,purchasedcontent TEXT,filesize TEXT,user_prefs INTEGER,book_type TEXT,content_owner TEXT,epubversion TEXT,sync_id TEXT,format TEXT,sonypublicationNameID TEXT,prismpublicationName TEXT,publisher TEXT DEFAULT '...',sony_episodeSortKey TEXT COLLATE LOCALIZED,title_sorter TEXT,author_sorter TEXT,publication_sorter TEXT,language TEXT,genre TEXT DEFAULT '',genre_sorter TEXT,accrual_method TEXT DEFAULT '',enhanced_content TEXT DEFAULT '',authors_all TEXT,authors_all_sorter TEXT);");
                        updateProgressBar(80, null);

                        List<String> newCols = Arrays.asList(BookColumns.columnNames);

                        LogAdapter.error(TAG, ("UPGRADE newCols -> " + newCols.size()));
                        // With a null or empty old column list, the copy is skipped and books
                        // stays empty after tempdb is dropped.
                        if (cols != null && cols.size() > 0)
                        {
                            LogAdapter.verbose(TAG, "UPGRADE cols -> " + cols.size() + " and new size is :" + newCols.size());
                            // retainAll keeps only the old columns that BookColumns also lists, so
                            // the SELECT never names a column the new table lacks; for example,
                            // old [_id, title, legacy] and new [_id, title, author] give [_id,
                            // title].
                            cols.retainAll(newCols);

                            String colListStr = TextUtils.join(",", cols);

                            // The same list is used on both sides, so each value lands in the
                            // column of the same name.
                            String updateSDCommand = String.format("INSERT INTO %s (%s) SELECT %s from tempdb",
                                    "books", colListStr, colListStr);
                            ExternalBookDbOperation.getInstance().runExecSql(updateSDCommand);
                        }
                        ExternalBookDbOperation.getInstance().runExecSql("DROP TABLE IF EXISTS tempdb");

                        updateProgressBar(90, getString(StringIds.upgradeInProgress));
                        // Favorites are imported only after the rebuilt table is filled, and the
                        // version is marked latest last, so an exception in any earlier step
                        // leaves the version unchanged.
                        CollectionDbOperation.getInstance().importFavoritesIntoCollectionEXTSDversion();
                        ExternalBookDbOperation.getInstance().setdbversionToLatest();
                    }

                    // MERGE from ExtSD to local
                    if (SessionManager.getInstance().isSavingFlag())
                    {

                        // Merge path; it is checked independently of the upgrade, so one run can
                        // do both, upgrade first.
                        updateProgressBar(95, getString(StringIds.syncInProgress));

                        BookUtils.syncFromExtDB();

                        AnnotationDbOperation.getInstance().deleteOrphanMarkup();
                    }

                    // Journaling is turned off here and turned back on in the finally block, so it
                    // ends up enabled whether the steps succeeded or failed.
                    ExternalBookDbOperation.getInstance().setJournalingMode(TAG, false);

                    updateProgressBar(100, getString(StringIds.done));
                    try
                    {
                        // Holds the dialog at 100 with the done message for one second before it
                        // is dismissed.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (SQLiteDiskIOException dex)
                {
                    upgradeSuccesful = false;
                    LogAdapter.error(TAG, "Not enough space error " + dex.getMessage());
                }
                catch (Exception e)
                {
                    upgradeSuccesful = false;
                    LogAdapter.error(TAG, "Exception: " + e.getMessage());

                }
                finally
                {
                    progressDialog.dismiss();
                    ExternalBookDbOperation.getInstance().setJournalingMode(TAG, true);
                    // Copied into a final local so the UI runnable can capture the outcome.
                    final boolean doFinish = upgradeSuccesful;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            // Merged from the external card: report OK to the caller
                            if (doFinish && SessionManager.getInstance().isSavingFlag())
                            {
                                setResult(RESULT_OK);
                            }

                            // Both flags are cleared whether the run succeeded or failed.
                            SessionManager.getInstance().setLoadingFlag(false);
                            SessionManager.getInstance().setSavingFlag(false);

                            if (doFinish)
                            {
                                finish();
                            }
                            else
                            {
                                // On failure the activity stays open behind a non-cancelable alert
                                // and is finished only from its OK button.
                                AlertDialog.Builder builder = new AlertDialog.Builder(SDCardInsertActivity.this);
                                builder.setMessage("Ext card upgrade failed")
                                        .setTitle(getString(StringIds.appTitle))
                                        .setCancelable(false)
                                        .setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                new Thread(new Runnable() {

                                                    @Override
                                                    public void run()
                                                    {

                                                        finish();
                                                    }
                                                }).start();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Callers are on the worker thread, so the change is posted to the handler instead of touching
     * the dialog directly; a null msg keeps the current message.
     */
    final void updateProgressBar(final int progr, final String msg)
    {
        handler.post(new Runnable() {

            @Override
            public void run()
            {
                progressDialog.setProgress(progr);
                if (msg != null)
                    progressDialog.setMessage(msg);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        LogAdapter.debug(TAG, "onCreate");

        setTheme(ResourceIdConstants.sdCardInsertTheme);

        // request no title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        super.onCreate(savedInstanceState);
        // The window feature requested above must be set before this call; Android throws if it is
        // requested after the content is set.
        setContentView(LayoutIds.sdCardInsert);
        // Prepare Progress bar
        initProgressBar();

        // Started only after the dialog exists, because the worker updates and dismisses it.
        trySDInsertScenario();
    }

}
