/*
 * Developer debugging tools for the reader app. The entry point is showDBContentsDialog, a menu
 * dialog that can list, query, edit and delete database rows, copy database and shared-preference
 * files to a ReaderDEBUG folder on external storage, and change two preference values. Each menu
 * choice builds further AlertDialogs whose listeners lead to the next step, so the work runs
 * inside click callbacks on the context that was passed in. formatDbRows and formatDbRow turn a
 * Cursor into one bar-separated, shortened string per row; both the full listing and the ad-hoc
 * column query use them. dumpDBdebug copies the files named in two parallel arrays and is reached
 * from menu entry 4.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BaseDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookColumns;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.device.AppPreferences;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.preferences.ConfigPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * There are no instance members; everything is static, and the only shared data are the two
 * file-name arrays declared further down.
 */
public class DebugUtil {

    /**
     * Copies each database named in externalDbFileNames from the app's database folder into
     * ReaderDEBUG, under the name at the same index in internalDbFileNames. For example, books.db
     * is saved as ReaderDEBUG/booksInternal.db. Any exception ends the loop at that point, is
     * logged with its message, and prevents the toast.
     */
    public static void dumpDBdebug() {
        try {
            // The same path is built again by menu entry 7, so the database dumps and the
            // preference copies end up in one folder.
            File augoDir = new File(StorageUtils.getSdCardDir() + "/ReaderDEBUG/");
            // mkdir returns false both when the folder already exists and when it cannot be made,
            // so a false result is only logged at verbose level and the copying is still
            // attempted.
            if (!augoDir.mkdir()) {
                LogAdapter.verbose("DebugDialog", "[" + augoDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
            }

            // The loop bound comes from internalDbFileNames but the same index is also used on
            // externalDbFileNames, so the two arrays must keep the same length and matching order.
            for (int i = 0; i < internalDbFileNames.length; i++) {
                File targetFile = new File(augoDir, internalDbFileNames[i]);
                // getDatabasePath resolves a bare file name against the app's private database
                // folder; it does not check that the file exists.
                File srcFile = SessionManager.getAppContext().getDatabasePath(externalDbFileNames[i]);
                // An earlier dump is removed first; if the delete fails, this is only logged and
                // the copy below still runs.
                if (targetFile.exists() && !targetFile.delete()) {
                    LogAdapter.verbose("DebugDialog", "[" + targetFile.getPath() + "] -- Could not delete file.");
                }

                FileSystem.copy(srcFile, targetFile);
            }
            // This is reached only after every copy has returned without throwing. The text names
            // only the books file, even though both files are copied.
            Toast.makeText(SessionManager.getAppContext(), "booksInternal.db saved under sdcard/ReaderDEBUG/", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Concatenating with "" turns a null exception message into the text "null" instead of
            // passing null to the logger.
            LogAdapter.verbose("DebugDialog", "" + ex.getMessage());
        }
    }

    /**
     * Builds one display line for the cursor's current row. Column values are joined in column
     * order by "|", blobs are replaced by the word BLOB, nulls are left empty, and text longer
     * than 32 characters is shortened. The cursor must already be on a row; this method neither
     * moves nor closes it. For example, a row (7, NULL, "abc") gives "7||abc".
     */
    public static String formatDbRow(final Cursor cursor) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // The separator goes before every column except the first, so the line has no leading
            // or trailing bar.
            if (0 < i) {
                builder.append("|");
            }
            // getType and FIELD_TYPE_BLOB exist only from API 11 (Honeycomb). On older systems,
            // blob columns take the getString branch like any other column.
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT && Cursor.FIELD_TYPE_BLOB == cursor.getType(i)) {
                builder.append("BLOB");
            } else {
                // getString returns numeric columns as text, so an integer 42 becomes "42"; a SQL
                // NULL comes back as null.
                String str = cursor.getString(i);
                // A null value appends nothing, so it shows as an empty field between two bars.
                if (null != str) {
                    // Long values are cut at the last space at or before index 32, so words are
                    // not split. For example, a 40-character title with spaces at indexes 10 and
                    // 25 keeps its first 25 characters, followed by "…".
                    if (32 < str.length()) {
                        int lastBlank = str.lastIndexOf(' ', 32);
                        // If there is no space in that range, the cut falls at exactly 32
                        // characters. A space at index 0 gives an empty prefix, so the field shows
                        // only "…".
                        if (-1 == lastBlank) {
                            lastBlank = 32;
                        }
                        builder.append(str.substring(0, lastBlank) + "…");
                    } else {
                        builder.append(str);
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Formats every row from first to last through formatDbRow into a raw List of Strings, then
     * closes the cursor. A null cursor gives an empty list. A cursor with no rows also gives an
     * empty list, and that cursor is still closed.
     */
    public static List formatDbRows(final Cursor cursor) {
        ArrayList list = new ArrayList();
        if (null != cursor) {
            // moveToFirst returns false when there are no rows; the do-while is then skipped, so
            // nothing is added.
            if (cursor.moveToFirst()) {
                do {
                    // Each row's text is added in cursor order, so list position matches row order
                    // in the result set.
                    list.add(formatDbRow(cursor));
                } while (cursor.moveToNext());
            }
            // The close happens here rather than in the caller, so every cursor passed in is used
            // up by this call.
            cursor.close();
        }
        return list;
    }

    /**
     * Source database file names, which dumpDBdebug looks up in the app's database folder.
     */
    private final static String[] externalDbFileNames = new String[]{"books.db", "recommendations.db"};
    /**
     * File names written in ReaderDEBUG, each paired by index with the entry in
     * externalDbFileNames.
     */
    private final static String[] internalDbFileNames = new String[]{"booksInternal.db", "recommendationsInternal.db"};

    /**
     * Shows the developer menu on the given context. Each choice is handled in the list listener
     * below, and several choices open further dialogs on the same context.
     */
    public static void showDBContentsDialog(final Context context) {
        // Item order matters. The position of each label is the case number that handles it in
        // onClick, so inserting or reordering labels means renumbering the cases to match.
        String[] items = {"What's in the DB", "Advanced DB query", "DB update query", "Delete DB row", "Dump internal books.db for DEBUG", "Clear MARK_CURRENT_SCAN_BOOK and FAILED_SCANNED_BOOKS", "Clear Thumbnail DB on SD card", "Copy Shared-Pref for DEBUG", "Select ePub Viewer", "Select event log writing mode"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Development Features")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        switch (which) {
                            // Builds one long plain-text report: the reader folder listing, then
                            // the books, duplicates, annotations, collections, collection_book,
                            // thumbnails and external books data. Each section header carries its
                            // row count. All reads run synchronously inside the click callback
                            // before the dialog appears.
                            case 0: {
                                String htmlText = "SD Reader folder contents";
                                htmlText += FileUtil.listFilesInPath(StorageUtils.getReaderDir()) + "\n";
                                // Books and duplicates rows are formatted by each model's own
                                // getDBRowRepresentation, not by formatDbRow.
                                ArrayList<Book> books = BookDbOperation.getInstance().getAll();
                                htmlText += "\nBooks Table: " + books.size() + " books\n";

                                for (Book book : books) {
                                    htmlText += book.getDBRowRepresentation() + "\n";
                                }
                                ArrayList<DuplicateBook> duplicateBooks = BookDbOperation.getInstance().getAllDuplicateTableBooks();
                                htmlText += "\nDuplicates Table: " + duplicateBooks.size() + " duplicates\n";

                                for (DuplicateBook duplicateBook : duplicateBooks) {
                                    htmlText += duplicateBook.getDBRowRepresentation() + "\n";
                                }

                                // Annotation rows go through formatDbRows, so they get the
                                // bar-separated, shortened format. The header line below lists the
                                // cursor's column names in the same order.
                                Cursor cursor = AnnotationDbOperation.getInstance().getAll("annotations", null);
                                List annotations = formatDbRows(cursor);
                                htmlText += "\nExternal Annotations Table: " + annotations.size() + " annotations\n";
                                htmlText += TextUtils.join("|", cursor.getColumnNames()) + "\n";
                                String annotationRows = "";
                                Iterator iterator = annotations.iterator();
                                while (iterator.hasNext()) {
                                    annotationRows += (String) iterator.next() + "\n";
                                }
                                htmlText += annotationRows;

                                // The collections, collection_book, thumbnails and external books
                                // sections each come as a list of ready-made strings from
                                // getStringALRepresentation, called with the table name. Their
                                // items are appended one per line.
                                ArrayList<String> colls = CollectionDbOperation.getInstance().getStringALRepresentation("collections");
                                htmlText += "\nExternal Collections Table: " + colls.size() + " collections\n";
                                String collRows = "";
                                iterator = colls.iterator();
                                while (iterator.hasNext()) {
                                    collRows += (String) iterator.next() + "\n";
                                }
                                htmlText += collRows;

                                ArrayList<String> colls_book = CollectionDbOperation.getInstance().getStringALRepresentation("collection_book");
                                htmlText += "\nExternal Collection_book Table: " + colls_book.size() + " rows\n";
                                String collBookRows = "";
                                iterator = colls_book.iterator();
                                while (iterator.hasNext()) {
                                    collBookRows += (String) iterator.next() + "\n";
                                }
                                htmlText += collBookRows;

                                ArrayList<String> thumbs = ThumbnailDbOperation.getInstance().getStringALRepresentation("thumbnails");
                                htmlText += "\nExternal Thumbnails.db: " + thumbs.size() + " rows\n";
                                String rows = "";
                                iterator = thumbs.iterator();
                                while (iterator.hasNext()) {
                                    rows += (String) iterator.next() + "\n";
                                }
                                htmlText += rows;

                                ArrayList<String> externalBooks = ExternalBookDbOperation.getInstance().getStringALRepresentation("books");
                                htmlText += "\nExternal books.db: " + externalBooks.size() + " rows\n";
                                String externalRows = "";
                                iterator = externalBooks.iterator();
                                while (iterator.hasNext()) {
                                    externalRows += (String) iterator.next() + "\n";
                                }
                                htmlText += externalRows;

                                // The whole report is set as the dialog message, with no buttons;
                                // setCancelable lets Back or an outside tap close it.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("What's in my DB? [Debug]")
                                        .setMessage(htmlText)
                                        .setCancelable(true);

                                AlertDialog alert = builder.create();
                                alert.show();
                                // setLayout is called after show(), once the window exists, so
                                // MATCH_PARENT on both axes makes the report fill the screen.
                                alert.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT);
                            }
                            break;
                            // Two-step ad-hoc query. The user picks one of four tables, then ticks
                            // columns, and the positive button queries only the ticked columns.
                            case 1: {
                                String[] tables = {"Books", "External Books", "Recommendations", "Annotations"};
                                AlertDialog.Builder tablesBuilder = new AlertDialog.Builder(context);
                                tablesBuilder.setTitle("Select a table")
                                        .setItems(tables, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int tableNum) {
                                                // columnNames, operation and builder are assigned in
                                                // every table case, and the default branch returns.
                                                // They are therefore definitely assigned when the
                                                // shared button code below uses them.
                                                CharSequence[] columnNames;

                                                BaseDbOperation operation;
                                                String tableName = "";
                                                AlertDialog.Builder builder;
                                                switch (tableNum) {
                                                    case 0: {
                                                        // Casting to BaseDbOperation gives the shared button
                                                        // code a single type on which to call getAll,
                                                        // whichever table was chosen.
                                                        operation = (BaseDbOperation) BookDbOperation.getInstance();
                                                        tableName = "books";
                                                        columnNames = BookDbOperation.getInstance().getColumnNames(tableName).toArray(new CharSequence[0]);
                                                        builder = new AlertDialog.Builder(context);
                                                        builder.setTitle("Select the columns");
                                                        // The tick listener does nothing. Ticked state is
                                                        // kept by the dialog's ListView and read back when
                                                        // the positive button is pressed. Passing null means
                                                        // no column starts ticked.
                                                        builder.setMultiChoiceItems(columnNames, null,
                                                                new DialogInterface.OnMultiChoiceClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which,
                                                                                        boolean isChecked) {
                                                                    }
                                                                });
                                                        break;
                                                    }
                                                    case 1: {
                                                        operation = (BaseDbOperation) ExternalBookDbOperation.getInstance();
                                                        // This uses the same table name as the Books case;
                                                        // the two choices differ only in the operation
                                                        // object that runs the query.
                                                        tableName = "books";
                                                        columnNames = ExternalBookDbOperation.getInstance().getColumnNames(
                                                                tableName).toArray(new CharSequence[0]);
                                                        builder = new AlertDialog.Builder(context);

                                                        builder.setTitle("Select the columns");
                                                        builder.setMultiChoiceItems(columnNames, null,
                                                                new DialogInterface.OnMultiChoiceClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which,
                                                                                        boolean isChecked) {
                                                                    }
                                                                });
                                                        break;
                                                    }
                                                    case 2: {
                                                        operation = (BaseDbOperation) RecommendationDbOperation.getInstance();
                                                        tableName = "recommendations";
                                                        columnNames = RecommendationDbOperation.getInstance().getColumnNames(
                                                                tableName).toArray(new CharSequence[0]);
                                                        builder = new AlertDialog.Builder(context);
                                                        builder.setTitle("Select the columns");
                                                        builder.setMultiChoiceItems(columnNames, null,
                                                                new DialogInterface.OnMultiChoiceClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which,
                                                                                        boolean isChecked) {
                                                                    }
                                                                });
                                                        break;
                                                    }
                                                    case 3: {
                                                        operation = (BaseDbOperation) AnnotationDbOperation.getInstance();
                                                        tableName = "annotations";
                                                        columnNames = AnnotationDbOperation.getInstance().getColumnNames(
                                                                tableName).toArray(new CharSequence[0]);
                                                        builder = new AlertDialog.Builder(context);
                                                        builder.setTitle("Select the columns");
                                                        builder.setMultiChoiceItems(columnNames, null,
                                                                new DialogInterface.OnMultiChoiceClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which,
                                                                                        boolean isChecked) {
                                                                    }
                                                                });
                                                        break;
                                                    }
                                                    default:
                                                        return;
                                                }

                                                // These final copies let the anonymous button
                                                // listener capture the values. tableName is
                                                // reassigned after its initial value, so it could
                                                // not be captured directly.
                                                final BaseDbOperation frOperation = operation;
                                                final String tName = tableName;
                                                final CharSequence[] columns = columnNames;
                                                builder.setPositiveButton("View " + tName + " table", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Show the checked columns of every row of the table
                                                        ListView lv = ((AlertDialog) dialog).getListView();
                                                        List<String> selectedColumns = new ArrayList<String>();
                                                        // getCheckedItemPositions can hold false entries for
                                                        // items that were ticked and then unticked, which is
                                                        // why valueAt is tested for each key. If
                                                        // indexOfValue(true) is below 0, nothing is ticked;
                                                        // then no query runs and no dialog appears.
                                                        SparseBooleanArray checkedItemPositions = lv.getCheckedItemPositions();
                                                        if (0 <= checkedItemPositions.indexOfValue(true)) {
                                                            // Keys are list positions in ascending order, so
                                                            // columns are queried and shown in list order, not
                                                            // in the order they were ticked. For example,
                                                            // ticking column 3 and then column 1 gives [column
                                                            // 1, column 3].
                                                            for (int i = 0; i < checkedItemPositions.size(); i++) {
                                                                if (checkedItemPositions.valueAt(i)) {
                                                                    selectedColumns.add(columns[checkedItemPositions.keyAt(i)].toString());
                                                                }
                                                            }

                                                            // If getAll returns a null cursor, the action ends
                                                            // with no message.
                                                            Cursor cursor = frOperation.getAll(tName, selectedColumns);

                                                            if (null != cursor) {
                                                                List result = formatDbRows(cursor);
                                                                // Builds a header line of the selected column names,
                                                                // then one formatted row per line. Both use "|", so
                                                                // each value lines up with its header by position.
                                                                String content = TextUtils.join("|", selectedColumns) + "\n" + TextUtils.join("\n", result);

                                                                AlertDialog resultDialog = new AlertDialog.Builder(context)
                                                                        .setTitle(tName + " Contents")
                                                                        .setMessage(content)
                                                                        .setCancelable(true)
                                                                        .create();
                                                                resultDialog.show();
                                                                resultDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                                                                        WindowManager.LayoutParams.MATCH_PARENT);
                                                            }
                                                        }
                                                    }
                                                });
                                                // The column picker is shown for whichever of the
                                                // four tables was chosen; the default case returned
                                                // before reaching here.
                                                builder.create().show();
                                            }
                                        });
                                tablesBuilder.create().show();
                            }
                            break;

                            // Edits one value in the books table through three dialogs: pick a
                            // row, pick a column from BookColumns.columnNames, then type a new
                            // value prefilled with the current one.
                            case 2: {
                                final ArrayList<Book> books = BookDbOperation.getInstance().getAll();
                                ArrayList<String> rows = new ArrayList<String>();
                                for (Book book : books) {
                                    // Rows are built from the same books list that the row
                                    // listener reads, so list position rowNum maps to
                                    // books.get(rowNum).
                                    rows.add(String.format("_id:%d :%s :%s", book.getPrimaryKey(), book.getTitle(), book.getStorage_path()));
                                }
                                final String[] list = rows.toArray(new String[rows.size()]);
                                AlertDialog.Builder tablesBuilder = new AlertDialog.Builder(context);
                                tablesBuilder.setTitle("Select the Row to update")
                                        .setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int rowNum) {
                                                // The primary key is captured as final so the nested
                                                // column and button listeners can use it.
                                                final int rowId = books.get(rowNum).getPrimaryKey();
                                                final CharSequence[] columns = BookColumns.columnNames;
                                                final AlertDialog.Builder columnsBuilder = new AlertDialog.Builder(context);

                                                columnsBuilder.setTitle("Select the column to update");
                                                columnsBuilder.setSingleChoiceItems(columns, 0, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int columnNum) {
                                                        // The column name is the label at the tapped
                                                        // position in BookColumns.columnNames and is used
                                                        // directly as the SQL column name.
                                                        final String columnName = columns[columnNum].toString();
                                                        final AlertDialog.Builder updateBuilder = new AlertDialog.Builder(context);
                                                        updateBuilder.setTitle("Choose New Value");
                                                        final EditText textField = new EditText(context);
                                                        updateBuilder.setView(textField);
                                                        // The current value is read by a raw select on _id.
                                                        // If that fails, the stack trace is printed and the
                                                        // field stays empty, but the dialog still opens.
                                                        String query = String.format("select %s from books where _id=%d", columnName, rowId);
                                                        try {
                                                            String value = BookDbOperation.getInstance().getSingleField(query);
                                                            textField.setText(value);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        updateBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                String newValue = textField.getText().toString();
                                                                // sqlEscapeString wraps the text in single quotes
                                                                // and doubles any embedded quotes, so O'Neil is sent
                                                                // as 'O''Neil'. Every new value is therefore a
                                                                // quoted string literal, even if it is all digits.
                                                                // The column name and _id are inserted as they are.
                                                                String updateQuery = String.format("update books set %s=%s where _id=%d", columnName, DatabaseUtils.sqlEscapeString(newValue), rowId);
                                                                try {
                                                                    // On failure only a stack trace is printed; the
                                                                    // Updated toast appears only when runExecSql returns
                                                                    // normally.
                                                                    BookDbOperation.getInstance().runExecSql(updateQuery);
                                                                    Toast.makeText(context, "Updated", Toast.LENGTH_SHORT).show();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                        // The empty listener gives a button that only closes
                                                        // the dialog, which AlertDialog does for any button
                                                        // press.
                                                        updateBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        });
                                                        updateBuilder.show();
                                                    }
                                                });
                                                columnsBuilder.create().show();
                                            }
                                        });
                                tablesBuilder.create().show();
                            }
                            break;

                            // Deletes a books row chosen from the list. The delete runs on the
                            // first tap, with no confirmation step, and the list dialog stays open
                            // afterwards.
                            case 3: {
                                final ArrayList<Book> books = BookDbOperation.getInstance().getAll();
                                ArrayList<String> rows = new ArrayList<String>();
                                for (Book book : BookDbOperation.getInstance().getAll()) {
                                    rows.add(String.format("_id:%d :%s :%s", book.getPrimaryKey(), book.getTitle(), book.getStorage_path()));
                                }
                                final String[] list = rows.toArray(new String[rows.size()]);
                                AlertDialog.Builder tablesBuilder = new AlertDialog.Builder(context);
                                tablesBuilder.setTitle("Select the Row to update")
                                        .setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int rowNum) {
                                                final int rowId = books.get(rowNum).getPrimaryKey();
                                                // The _id comes from the model's primary key and is
                                                // formatted with %d, so only an integer reaches the
                                                // SQL text.
                                                String deleteQuery = String.format("delete from books where _id=%d", rowId);
                                                try {
                                                    BookDbOperation.getInstance().runExecSql(deleteQuery);
                                                    // The Deleted toast appears only if runExecSql
                                                    // returns without throwing; otherwise a stack trace
                                                    // is printed.
                                                    Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                tablesBuilder.create().show();
                            }
                            break;

                            case 4: {
                                // Runs the whole copy synchronously in the click callback;
                                // dumpDBdebug shows its own toast.
                                DebugUtil.dumpDBdebug();
                            }
                            break;

                            case 6: {
                                // Hands the work entirely to ThumbnailDbOperation.cleanUpDB; no
                                // confirmation or result message is shown here.
                                ThumbnailDbOperation.getInstance().cleanUpDB();
                            }
                            break;

                            // Copies each entry of the app's shared_prefs folder into the
                            // ReaderDEBUG folder used by dumpDBdebug, keeping the file names. No
                            // toast or other result is shown.
                            case 7: {
                                if (null != context) {
                                    // dataDir is the root of the app's private data directory, and
                                    // shared_prefs sits directly inside it.
                                    String fromDirPath = context.getApplicationInfo().dataDir;
                                    if (null != fromDirPath) {
                                        File augoDir = new File(StorageUtils.getSdCardDir() + "/ReaderDEBUG/");
                                        if (!augoDir.mkdir()) {
                                            LogAdapter.verbose("DebugDialog", "[" + augoDir.getPath() + "] : Target directory can not be created -- may already be in existence.");
                                        }
                                        fromDirPath += "/shared_prefs";
                                        File fromDirFile = new File(fromDirPath);

                                        // If there is no shared_prefs directory, nothing is copied
                                        // and nothing is reported.
                                        if (fromDirFile.isDirectory()) {
                                            File[] fromDirFiles = fromDirFile.listFiles();
                                            for (int i = 0; i < fromDirFiles.length; i++) {
                                                File fromFile = fromDirFiles[i];
                                                // FileOutputStream truncates any existing file of
                                                // the same name, so a repeated copy replaces the
                                                // earlier one.
                                                File toFile = new File(augoDir + "/" + fromFile.getName());

                                                // Each file has its own try, so a failing copy
                                                // prints its stack trace and the loop moves on to
                                                // the next file.
                                                try {
                                                    FileInputStream fisFrom = new FileInputStream(fromFile);
                                                    FileOutputStream fisTo = new FileOutputStream(toFile);
                                                    FileChannel ifCh = fisFrom.getChannel();
                                                    FileChannel ofCh = fisTo.getChannel();
                                                    // The copy goes channel to channel, from position 0
                                                    // over the source size read at the time of the call.
                                                    ifCh.transferTo(0, ifCh.size(), ofCh);
                                                    ifCh.close();
                                                    ofCh.close();
                                                    fisFrom.close();
                                                    fisTo.close();
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;

                            // Chooses which ePub viewer to use and stores it as an int under
                            // EpubViewerSelect in ConfigPreferences. The stored number is the
                            // position in viewerNames (0 default, 1 always Reader self, 2 always
                            // PictorialViewer), so reordering the array changes what saved values
                            // mean.
                            case 8: {
                                final CharSequence[] viewerNames = {"default", "always Reader self", "always PictorialViewer"};
                                AlertDialog.Builder viewerSelectBuilder = new AlertDialog.Builder(context);
                                viewerSelectBuilder.setTitle("Select ePub viewer");

                                // A missing key reads as 0, so the first option is preselected
                                // until something else has been saved.
                                int current = ConfigPreferences.getInstance().getIntValue("EpubViewerSelect", 0);
                                viewerSelectBuilder.setSingleChoiceItems(viewerNames, current, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The choice is saved on tap and the dialog is dismissed
                                        // at once, so there is no confirm button.
                                        ConfigPreferences.getInstance().setIntValue("EpubViewerSelect", which);
                                        Toast.makeText(context, "ePub Viewer:" + viewerNames[which], Toast.LENGTH_SHORT).show();
                                        dialog.dismiss();
                                    }
                                });
                                viewerSelectBuilder.create().show();
                            }
                            break;

                            // Same pattern for the event log level. The position in levels (0 OFF,
                            // 1 NORMAL, 2 FULL) is the int saved through AppPreferences.
                            case 9: {
                                final CharSequence[] levels = {"OFF", "NORMAL", "FULL"};
                                AlertDialog.Builder writeLevelSelectBuilder = new AlertDialog.Builder(context);
                                writeLevelSelectBuilder.setTitle("Select event log writing mode");

                                // The saved level preselects its entry, so the dialog opens
                                // showing the mode in force.
                                int current = AppPreferences.getWriteLogLevel(context);
                                writeLevelSelectBuilder.setSingleChoiceItems(levels, current, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppPreferences.setWriteLogLevel(context, which);
                                                // LogAdapter is initialised again with the new
                                                // level, so the change applies to logging straight
                                                // away as well as being saved.
                                                LogAdapter.initialize(which);
                                                Toast.makeText(context, "event log writing mode:" + levels[which], Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                writeLevelSelectBuilder.create().show();
                            }
                            break;
                        }
                    }
                });
        // Only the menu is shown here; nothing else runs until the user taps an item.
        builder.create().show();
    }
}
