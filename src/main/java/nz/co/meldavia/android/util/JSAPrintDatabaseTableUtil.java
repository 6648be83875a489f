/*
 * Builds a dialog that lists the database's tables alphabetically. When one is picked, it closes
 * the dialog and dumps that table's rows through JSADbBase.printTable on a new background thread.
 */
package nz.co.meldavia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;

@Deprecated
public class JSAPrintDatabaseTableUtil {

    /**
     * Creates a dialog to select a database table and print to logcat
     *
     * @param context a Context
     * @param db      a SQLiteDatabase
     *
     * @return an AlertDialog
     */
    public static AlertDialog createPrintDatabaseTableDialog(Context context, final SQLiteDatabase db) {
        if (context == null || db == null) {
            throw new IllegalArgumentException();
        }

        final List<String> names = JSADbBase.getExistingTableNames(db);
        // The click handler reads this same sorted list, so the position which names the table
        // that was shown.
        Collections.sort(names);

        CharSequence[] tableNames = new CharSequence[names.size()];

        for (int i = 0; i < names.size(); i++) {
            tableNames[i] = names.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A checked index of -1 starts the list with nothing selected.
        builder.setSingleChoiceItems(tableNames, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                // start a thread to print the database.
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The query runs on the spawned thread, not on the thread handling the
                        // click.
                        Cursor cursor = db.rawQuery("SELECT * FROM " + names.get(which), new String[0]);

                        // The finally block closes the cursor even if printing throws.
                        try {
                            JSADbBase.printTable(names.get(which), cursor);
                        }
                        finally {
                            cursor.close();
                        }
                    }

                });

                t.start();
            }

        });

        // The dialog is only created here; the caller must show it.
        return builder.create();
    }

}
