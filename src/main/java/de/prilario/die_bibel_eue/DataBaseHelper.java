/*
 * Makes sure a prebuilt SQLite database from the app assets exists in the app's database folder,
 * copying it there on construction when absent, and opens it directly by path. The
 * SQLiteOpenHelper callbacks are empty, so the schema comes entirely from the asset file.
 * opendatabase must be called before myDataBase is used, and close releases it.
 */
package de.prilario.die_bibel_eue;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {
    private String DB_PATH;
    private static String DB_NAME ="bibelwerk_eue.sqlite";
    public SQLiteDatabase myDataBase;
    private Context mycontext;

    public DataBaseHelper(Context context) throws IOException {
        super(context, DB_NAME, null, 1);
        this.mycontext=context;
        // DB_PATH ends in a slash so it can be joined directly with DB_NAME, for example giving
        // .../databases/bibelwerk_eue.sqlite.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        boolean dbexist = context.getDatabasePath(DB_PATH + DB_NAME).exists();
        if (!dbexist) {
            Log.i("Database","Not Found");
            copydatabase();
        } else {
            Log.i("Database","Found");
        }
    }

    private void copydatabase() throws IOException {
        try {
            InputStream myinput = mycontext.getAssets().open(DB_NAME);
            String outfilename = this.DB_PATH+DB_NAME;

            File mkfolder = new File(this.DB_PATH);
            if (!mkfolder.exists()) {
                // mkdir creates only the last folder level.
                mkfolder.mkdir();
            }

            OutputStream myoutput = new FileOutputStream(outfilename);
            // Copies in 1024-byte chunks, and the loop ends when read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myinput.read(buffer)) > 0) {
                myoutput.write(buffer, 0, length);
            }
            myoutput.flush();
            myoutput.close();
            myinput.close();
        } catch (Exception e) {
            // a part copy would be taken for the database at the next start
            new File(this.DB_PATH + DB_NAME).delete();
            Log.e("EUE", "copyDataBase(): " + e);
            for (StackTraceElement str : e.getStackTrace()) {
                Log.e("EUE",str.toString());
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void opendatabase() throws SQLException{
        // Opens the copied file read-write by its path instead of through getWritableDatabase, so
        // the empty onCreate and onUpgrade are never reached by this call.
        myDataBase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Write-ahead logging is turned off only on API 16 and later, where this method
            // exists.
            myDataBase.disableWriteAheadLogging();
        }
    }

    @Override
    public synchronized void close() {
        // The check is needed because myDataBase stays null when opendatabase was never called.
        if(myDataBase != null) {
            myDataBase.close();
        }
        super.close();
    }
}
