/*
 * Manages one SQLite database file for the app. checkDB picks its folder, trying the external
 * bMobile folder, then the legacy external folder, then the internal databases folder. initialize
 * stores the path, name, target version and raw script resources in static fields, then upgrades
 * the stored version one step at a time. getDatabase lazily opens a shared handle and builds the
 * file from every script when opening fails; select runs queries on that handle. Most of the
 * remaining methods read those statics, so checkDB or initialize must run first. Backups are byte
 * copies kept beside the database with a bak- suffix, and later methods list, number and restore
 * them.
 */
package com.elveRel.Data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DBAccess {


    /**
     * Target schema version; initialize upgrades the stored bMobile.vers until it reaches this
     * value.
     */
    private static int dbVers;
    /**
     * Raw resource ids of SQL scripts, in order; createTables runs all of them, and each upgrade
     * step runs one.
     */
    private static int[] dbRes;
    /**
     * File name and folder of the database; getFullDatabasePath joins them.
     */
    private static String dbName;
    private static String dbPath;


    //Set by the developer, do not change. Should be start at version 1.
    public static int dbBaseVersion = 1;

    //Limit on the number of backup files before the oldest slot is reused.
    private static final int maxBackups = 19;




    public static String lastError = null;

    /**
     * Shared handle for the whole app; getDatabase reopens it whenever it is null or closed, and
     * closeDatabase sets it to null.
     */
    private static volatile SQLiteDatabase mDB = null;

    /**
     * Application context saved by checkDB; runScripts needs it to open raw resources, and
     * getAppDirectory returns null without it.
     */
    private static Context mCtx = null;


    /**
     * Returns false when no file exists at the path, or when an upgrade step fails; otherwise it
     * returns true. The statics are set even when it returns false, and checkDB relies on that to
     * point getFullDatabasePath at a new folder. Whenever the file exists, the handle is closed on
     * return.
     */
    public static boolean initialize(String path, int vers, int[] res, String name) {
        dbVers = vers;
        dbRes = res;
        dbName = name;
        dbPath = path;
        boolean runScripts = true;
        File f = new File(getFullDatabasePath());

        if (!f.exists()) return false;

        int dvers = dbBaseVersion;
        closeDatabase();
        SQLiteDatabase db = getDatabase();

        Cursor c = null;
        try {
            // If select returns null, the query throws or the table has no row, the stored version
            // is taken as dbBaseVersion and every step from there runs.
            c = select("Select vers from bMobile");
            c.moveToFirst();
            if (!c.isAfterLast()) {
                dvers = c.getInt(0);
                if (dvers == dbVers) runScripts = false;
            }
        } catch (Exception e) {
            dvers = dbBaseVersion;
            runScripts = true;
        } finally {
            if (c != null && !c.isClosed()) c.close();

        }


        try {
            if (runScripts) {
                // Each pass applies one resource and stores the version it reaches, so a failure
                // part-way leaves bMobile.vers at the last completed step and the next initialize
                // resumes there.
                while (dvers < dbVers) {
                    // Normally step n+1 runs dbRes[n]. With three resources, target 3 and stored
                    // 1, pos 2 runs dbRes[1], then pos 3 runs dbRes[2].
                    int pos = dvers + 1;


                    try {
                        // When versions outrun the array, the last resources map to the newest
                        // versions. With three resources, target 10 and stored 8, pos becomes
                        // 4-2=2 (dbRes[1]) and then 4-1=3 (dbRes[2]).
                        if (pos > dbRes.length && (dbVers - dvers) <= dbRes.length)
                            pos = (dbRes.length + 1) - (dbVers - dvers);

                        runScripts(db, dbRes[pos - 1]);
                        // The stored version is the one this step reaches. dbVers is written
                        // only after the last resource has run.
                        db.execSQL(String.format(Locale.US, "Update bMobile set vers = %d;", dvers + 1));
                        // Only the step that runs the last resource jumps straight to dbVers;
                        // earlier steps advance the version by one.
                        if (pos != dbRes.length) {
                            dvers++;
                            continue;
                        }
                        try {
                            db.execSQL(String.format(Locale.US, "Update bMobile set vers = %d;", dbVers));
                            dvers = dbVers;
                        } catch (Exception e5) {
                            // ignore
                        }

                    } catch (Exception e5) {
                        // Any failure in a step, such as a script error, stops the upgrade and
                        // reports false.
                        Log.d("DBError", e5.toString());
                        return false;
                    }

                }
            }
            return true;
        } finally {
            closeDatabase();
        }
    }


    /**
     * -1 means no file (or no path set yet), 0 means the file exists but has no handle, 1 means the
     * handle is closed, and 2 means it is open.
     */
    public static int isDBActive() {
        // Checked first because getFullDatabasePath would append the text null for a null path and
        // create a folder by that name.
        if (dbPath == null) return -1;
        File f = new File(getFullDatabasePath());
        if (f.exists()) {
            if (mDB == null)
                return 0;
            else if (mDB.isOpen())
                return 2;
            else
                return 1;

        } else
            return -1;
    }

    /**
     * Reads isEncrypted from the first bMobile row and gives 0 when the table has no rows.
     */
    public static int getDatabaseEncryptionLevel() {
        int iSoftEncrypted = 0;

        Cursor c = null;
        try {
            c = select("Select isEncrypted from bMobile");
            c.moveToFirst();
            if (!c.isAfterLast()) {
                iSoftEncrypted = c.getInt(0);
            }
        } finally {
            if (c != null)
                c.close();

        }
        return iSoftEncrypted;
    }

    public static void setDatabaseEncryptionLevel(int level) {
        // Stores the encrypted form of the marker text so checkDatabaseEncryption can later test
        // that decryption reproduces it. The update has no where clause, so every row changes.
        String check = Encrypt.encrypt("bMobile");

        getDatabase().execSQL(String.format(Locale.US, "Update bMobile set isEncrypted = %d, bMobile = '%s';", level, check));
    }

    public static boolean checkDatabaseEncryption() {
        String check = "";

        Cursor c = null;
        try {
            c = select("Select bMobile from bMobile");
            c.moveToFirst();
            if (!c.isAfterLast()) {
                check = c.getString(0);
                // A plain, unencrypted marker also passes.
                if (check.compareTo("bMobile") == 0) return true;
                check = Encrypt.decrypt(check);
            }
        } finally {
            if (c != null)
                c.close();

        }
        // With no row, check stays empty and the result is false; otherwise the result is true
        // only if decryption gives back the marker.
        boolean retval = true;
        if (check.compareTo("bMobile") != 0) retval = false;
        return retval;
    }


    /**
     * Joins the absolute form of dbPath with dbName; for example, folder /a/b and name x.db give
     * /a/b/x.db. Every call also creates the folder, so opening or copying to the returned path
     * finds it in place.
     */
    public static String getFullDatabasePath() {
        StringBuilder fullURL = new StringBuilder();
        fullURL.setLength(0);
        fullURL.append(dbPath);
        File f = new File(fullURL.toString());
        f.mkdirs();
        fullURL.setLength(0);
        fullURL.append(f.getAbsolutePath());
        fullURL.append(File.separator);
        fullURL.append(dbName);
        return fullURL.toString();
    }

    public static SQLiteDatabase getDatabase() {

        // Nothing is opened before checkDB or initialize has set a path.
        if (dbPath != null && (mDB == null || !mDB.isOpen())) {

            try {
                // These flags lack a create option, so a missing file makes this open fail, which
                // sends control to createDatabase to build the file from every script before
                // reopening.
                mDB = SQLiteDatabase.openDatabase(getFullDatabasePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (Exception v) {
                Log.e("CouldNotCreateDB", v.toString());
                try {
                    createDatabase();
                    mDB = SQLiteDatabase.openDatabase(getFullDatabasePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (Exception v2) {
                    Log.e("CouldNotCreateDB", v2.toString());
                }
            }

        }

        // Can still be null if both opens failed or no path is set; select uses it directly.
        return mDB;
    }

    /*
     * This will point the database object to a new database and get the database open
     */
    public static void setDatabase(String path) {
        if (path == null) return;

        // An already open handle is kept as is, even if it points at another file, so
        // closeDatabase must run first to switch files.
        if (mDB == null || !mDB.isOpen()) {

            try {
                mDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            } catch (Exception v) {
                try {
                    // The fallback builds the file at getFullDatabasePath, not at path, before
                    // reopening path.
                    createDatabase();
                    mDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                } catch (Exception v2) {
                    Log.e("CouldNotCreateDB", v2.toString());
                }
            }

        }
    }


    /**
     * Report on the current full database path.
     */
    public static String getDatabasePath() {
        return getFullDatabasePath();
    }

    /**
     * Setting the field to null makes the next getDatabase open a fresh handle.
     */
    public static void closeDatabase() {
        if (mDB != null && mDB.isOpen())
            mDB.close();
        mDB = null;
    }

    /**
     * Serialized on the class so two callers cannot build the file at once. It uses its own
     * handle, closes it afterwards and leaves mDB untouched. Errors are rethrown, so it returns
     * true only on success.
     */
    public static boolean createDatabase() throws Exception {
        boolean returnValue = true;
        synchronized (DBAccess.class) {
            String f = getFullDatabasePath();
            try {
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
                try {
                    createTables(db);
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return returnValue;
    }

    /**
     * The handle is closed first so the file is not held open; any failure is ignored.
     */
    public static void deleteDatabase() {
        try {
            closeDatabase();
            File f = new File(getFullDatabasePath());
            if (f.exists())
                f.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole resource into one buffer sized by available() and splits it on // so that
     * each piece is a single statement for execSQL. Tabs and line breaks become spaces. For
     * example, 'CREATE TABLE a (x int);//INSERT INTO a VALUES (1);' runs as two statements, and
     * empty pieces such as one after a trailing // are skipped.
     */
    private static void runScripts(SQLiteDatabase db, int resource) throws Exception {

        InputStream in1 = mCtx.getResources().openRawResource(resource);
        try {
            byte[] buffer = new byte[in1.available()];
            while (in1.read(buffer) != -1) ;

            // Decoded with the platform default charset.
            String fullScripts = new String(buffer);
            String[] tables = fullScripts.split("//");
            for (String t : tables) {
                t = t.replaceAll("\t", " ");
                t = t.replaceAll("\r", " ");
                t = t.replaceAll("\n", " ");
                t = t.trim();
                if (t.length() > 0) {
                    db.execSQL(t);
                }
            }
        } catch (Exception e) {
            // Rethrown so the caller stops at the first failing statement.
            e.printStackTrace();
            throw e;
        } finally {
            if (in1 != null) {
                try {
                    in1.close();
                } catch (IOException e) {
                }
            }
        }


    }


    /**
     * Builds a new file from every resource in order, then stamps dbVers, so a fresh database
     * starts at the target version. The scripts must create the bMobile table with a row for this
     * update to record anything.
     */
    private static void createTables(SQLiteDatabase db) throws Exception {

        for (int t : dbRes) {
            runScripts(db, t);
        }
        db.execSQL(String.format(Locale.US, "Update bMobile set vers = %d;", dbVers));
    }

    /**
     * Legacy location: the external storage root, or the app's external files folder above API 29,
     * followed by Android/data/<package>/extra. Null when storage is not mounted.
     */
    private static String oldExternalPath(Activity act, String extra) {
        String path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(Build.VERSION.SDK_INT <= 29) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                path = getAppDirectory();
            }
            if (path != null) {
                if (!path.endsWith("/")) path += "/";
                path += "Android/data/" + act.getApplication().getPackageName() + "/" + extra;
            }
        }

        return path;
    }

    /**
     * The first entry of getExternalFilesDirs is the app's folder on primary external storage;
     * null when no context is saved or no folder comes back.
     */
    private static String getAppDirectory() {
        if (null != mCtx) {
            File[] dirs = ContextCompat.getExternalFilesDirs(mCtx.getApplicationContext(), null);
            if (null != dirs && dirs.length > 0)
                return dirs[0].getPath();
        }
        return null;
    }

    /**
     * Returns the root plus bMobile and, when extra is non-empty, /extra; root /sdcard with extra
     * db gives /sdcard/bMobile/db. Null when storage is unmounted, no context is saved or no app
     * folder is found.
     */
    public static String externalPath(String extra) {

        String path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (mCtx != null)) {
            if(Build.VERSION.SDK_INT <= 29) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                path = getAppDirectory();
            }
            if (path != null) {
                if (!path.endsWith("/")) path += "/";
                path = path + "bMobile";

                if (extra != null) {
                    if (extra.length() > 0) {
                        path = path + "/" + extra;
                    }
                }
            }
        }
        return path;
    }

    /**
     * Tries the locations in order and returns true at the first one holding a database that
     * upgrades cleanly. When none does, it creates a fresh file in the external folder, or in the
     * internal one when no external path exists. The chosen folder stays in the statics for later
     * calls.
     */
    public static boolean checkDB(Activity activity, int vers, int[] res, String name) {
        // Must be set before externalPath, which returns null without a context.
        mCtx = activity.getApplicationContext();
        String path = externalPath(null);

        // Check if the database in the 'external' path.
        if (path != null) {
            if (initialize(path, vers, res, name))
                return true;
            else {
                // Try the legacy external path and copy the database over from there.
                String oldPath = oldExternalPath(activity, "databases");
                if (null != oldPath) {
                    if (initialize(oldPath, vers, res, name)) {
                        File in = new File(getFullDatabasePath());
                        // Called for its side effect: it sets the statics so getFullDatabasePath
                        // names the copy target and creates its folder.
                        initialize(path, vers, res, name);
                        File out = new File(getFullDatabasePath());
                        try {
                            FileInputStream iStr = new FileInputStream(in);
                            FileOutputStream oStr = new FileOutputStream(out);

                            int length;
                            byte[] buffer = new byte[10000];
                            while ((length = iStr.read(buffer, 0, 10000)) > 0) {
                                oStr.write(buffer, 0, length);
                            }
                            iStr.close();
                            oStr.flush();
                            oStr.close();

                            // The copy is upgraded in its new place, and the legacy file is
                            // deleted only if that succeeds. Any copy error falls through to the
                            // internal folder.
                            if (initialize(path, vers, res, name)) {
                                in.delete();
                                return true;
                            }

                        } catch (Exception e) {

                        }
                    }
                }
            }
        }


        // We have checked the external storage.
        // Next we're going to use the internal storage
        String internal = activity.getFilesDir().getAbsolutePath();
        // A files folder such as /data/x/files loses its six-character /files suffix and becomes
        // /data/x/databases.
        if (internal.endsWith("/files")) {
            internal = internal.substring(0, internal.length() - 6);
        }
        internal += "/databases";

        if (initialize(internal, vers, res, name)) return true;

        if (path == null) path = internal;

        // Called for its side effect: with no file there it returns false, but it points the
        // statics at the folder createDatabase will use.
        initialize(path, vers, res, name);

        try {
            createDatabase();

            return true;
        } catch (Exception e) {
            // An error whose message reports exactly "(code 1" still counts as success. Any other
            // failure removes the file and returns false.
            String msg = e.getMessage();
            // Matches text such as 'no such table (code 1)' anywhere, across line breaks, but not
            // '(code 14', because \b needs a non-word character after the 1.
            if (msg == null || !msg.matches("(?s).*\\(code 1\\b.*")) {
                deleteDatabase();
                return false;
            }
        }
        return true;
    }

    public static Cursor select(String sql) {
        return select(sql, null);
    }

    public static Cursor select(String sql, String where) {
        return select(sql, where, null);
    }

    /**
     * Appends the where and order clauses only when they are non-empty; ('Select * from t', 'id =
     * 1', 'name') becomes 'Select * from t where id = 1 Order by name'. The caller owns the
     * returned cursor and must close it. An SQLException is logged and gives null.
     */
    public static Cursor select(String sql, String where, String orderBy) {
        StringBuilder strQuery = new StringBuilder(sql);

        if (where != null) {
            if (where.length() > 0) {
                strQuery.append(" where ");
                strQuery.append(where);
            }
        }
        if (orderBy != null) {
            if (orderBy.length() > 0) {
                strQuery.append(" Order by ");
                strQuery.append(orderBy);
            }
        }
        Cursor result = null;
        try {
            result = getDatabase().rawQuery(strQuery.toString(), new String[0]);

        } catch (SQLException sqle) {
            Log.d("opendberror", sqle.getMessage());
        }
        return result;

    }

    /**
     * Private, so the class is used only through its static members.
     */
    private DBAccess() {
    }


    public static void sendDB(final Activity mAct) {
        // Closes the shared handle first so no open handle holds the file while it is attached to
        // a send intent addressed to a fixed support recipient.
        closeDatabase();
        String fullPath = getFullDatabasePath();
        File f = new File(fullPath);
        // Create the intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Set the MIME type
        emailIntent.setType("text/html");
        // Add the recipients
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        // Lets the receiving app read the attachment's content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Add the attachment by specifying a reference to our custom ContentProvider
        // and the specific file of interest
        Uri attachement = null;
        // Up to API 23 a plain file URI is used. Newer versions get a FileProvider URI whose
        // authority is the package name plus .contentprovider, and that authority must match a
        // provider the app declares.
        if(Build.VERSION.SDK_INT <= 23) {
            attachement = Uri.fromFile(f);
        } else {
            attachement = FileProvider.getUriForFile(mAct, mAct.getPackageName() + ".contentprovider", f);
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, attachement);
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "Database");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Database to support");
        Intent i = Intent.createChooser(emailIntent, "Select Email Software...");
        if (i != null) {
            mAct.startActivity(i);
        }


    }

    /*
    Does a backup to whichever backup slot is available.
     */
    public static boolean doBackup() throws Exception {
        String fullServerPath = getFullDatabasePath();
        // Numbered before the handle is closed; an unusable folder throws here.
        int numBackupName = getNextBackupNum();
        // The backup sits beside the database with the slot number appended; x.db in slot 3
        // becomes x.dbbak-3.
        String fullBackupServerPath = getFullDatabasePath() + "bak-" + Integer.toString(numBackupName);

        //just make sure the db isn't open!
        DBAccess.getDatabase().close();

        // mDB is now closed but not null, so the next getDatabase reopens it.
        File f = new File(fullServerPath);
        if (!f.exists())
            throw new Exception("DB not found!");
        File fBackup = new File(fullBackupServerPath);
        // A backup left in a reused slot is replaced.
        if (fBackup.exists())
            fBackup.delete();


        InputStream in = new FileInputStream(f);
        OutputStream out = new FileOutputStream(fBackup);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        return true;

    }

    /*
    Backs up the database under a fixed name (dbName + "bak-inv") so the most recent
    InventorySuite DB can be called up again.
     */
    public static boolean doInvBackup() {
        // Same copy as doBackup, but to the single bak-inv slot, which is overwritten each time.
        // Any failure, such as a missing database, returns false instead of throwing.
        try {
            String fullServerPath = getFullDatabasePath();
            // getNextBackupNum skips this name, so it never takes a numbered slot, though
            // getBackupList and getlastBackup include it.
            String fullBackupServerPath = getFullDatabasePath() + "bak-inv";

            //just make sure the db isn't open!
            DBAccess.getDatabase().close();

            File f = new File(fullServerPath);
            if (!f.exists())
                throw new Exception("DB not found!");
            File fBackup = new File(fullBackupServerPath);
            if (fBackup.exists())
                fBackup.delete();


            InputStream in = new FileInputStream(f);
            OutputStream out = new FileOutputStream(fBackup);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /*
    Find all of the backups available and return them.
     */
    public static ArrayList<String> getBackupList() throws Exception {
        ArrayList<String> results = new ArrayList<String>();
        String specifiedDirectory = dbPath + "/";
        File folder = new File(specifiedDirectory);
        // Throws when dbPath is not an existing folder; a folder with no backups gives an empty
        // list.
        if (!folder.isDirectory()) {
            throw new Exception("Specified folder is not a directory!");
        }

        // get the all files from a directory
        File[] fList = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Matches the bak-inv copy as well as the numbered slots.
                return filename.contains(dbName + "bak-");
            }
        });
        //sort from newest to oldest
        if (fList != null && fList.length > 1) {
            Arrays.sort(fList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(rhs.lastModified()).compareTo(
                            Long.valueOf(lhs.lastModified()));
                }
            });
        }
        if (fList != null && fList.length > 0) {
            //get the date
            int year;
            int month_of_year;
            int day_of_month;
            int hour;
            int minute;
            String displayDate;
            for (File file : fList) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(file.lastModified());
                year = cal.get(GregorianCalendar.YEAR);
                // MONTH is zero-based, hence the added one.
                month_of_year = cal.get(GregorianCalendar.MONTH) + 1;
                day_of_month = cal.get(GregorianCalendar.DAY_OF_MONTH);
                hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
                minute = cal.get(GregorianCalendar.MINUTE);

                displayDate = String.format("%02d/%02d/%04d %02d:%02d", month_of_year, day_of_month, year, hour, minute);
                displayDate = String.format("%s Date: %s", file.getName(), displayDate);
                results.add(displayDate);
            }
        }
        return results;
    }

    /*
    This returns the backup number of the next available backup slot.
    Backup numbers looks like this, based off dbName: dbNamebak-#.
    Ultimately, what we need is the number preceeding the backup string.
     */
    private static int getNextBackupNum() throws Exception {
        int nextNum = 1;

        String specifiedDirectory = dbPath + "/";
        File folder = new File(specifiedDirectory);
        if (!folder.isDirectory()) {
            throw new Exception("Specified folder is not a directory!");
        }

        // get the all files from a directory
        File[] fList = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The fixed bak-inv copy is left out of numbering.
                return filename.contains(dbName + "bak-") && !filename.endsWith("bak-inv");
            }
        });
        // No backups gives slot 1. With up to 18 numbered backups, the next slot follows the
        // highest number; bak-1, bak-2 and bak-5 give 6. From 19 on, the oldest file's slot is
        // reused, so doBackup stops adding new files.
        if (fList == null || fList.length == 0) {
            return nextNum;
        } else if (fList.length + 1 <= maxBackups) {
            //if we still have room then next num follows the highest backup number
            for (File backup : fList)
                nextNum = Math.max(nextNum, Integer.parseInt(backup.getName().substring(backup.getName().indexOf("-") + 1)) + 1);
        } else {
            //sort from oldest to newest and reuse the slot of the oldest backup
            Arrays.sort(fList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(lhs.lastModified()).compareTo(
                            Long.valueOf(rhs.lastModified()));
                }
            });
            // The number is the text after the first hyphen, so a dbName containing a hyphen makes
            // parseInt throw.
            nextNum = Integer.parseInt(fList[0].getName().substring(fList[0].getName().indexOf("-") + 1));
        }
        return nextNum;
    }


    /*
    This method returns the last backup, the one with largest lastmodified file value
    */
    public static File getlastBackup() throws Exception {
        File lastBackup;

        String specifiedDirectory = dbPath + "/";
        File folder = new File(specifiedDirectory);
        if (!folder.isDirectory()) {
            throw new Exception("Specified folder is not a directory!");
        }

        // get the all files from a directory
        File[] fList = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Includes bak-inv, so the newest backup of either kind is returned.
                return filename.contains(dbName + "bak-");
            }
        });
        // A File with an empty path stands for no backup, and exists() is false for it.
        if (fList == null || fList.length == 0) {
            lastBackup = new File("");
        } else {
            //sort from oldest to newest and take the last one
            Arrays.sort(fList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(lhs.lastModified()).compareTo(
                            Long.valueOf(rhs.lastModified()));
                }
            });
            lastBackup = fList[fList.length - 1].getAbsoluteFile();
        }
        return lastBackup;
    }

    /*
    This will restore a backup where restoreDate is expected to look like this:
    SomeBackupName Date: 09/01/2014 18:34
     */
    public static void restoreBackup(String restoreDate) throws Exception {
        String fullServerPath = getFullDatabasePath();

        //just make sure the db isn't open!
        DBAccess.getDatabase().close();

        // Takes an entry from getBackupList, such as 'x.dbbak-4 Date: ...', and copies
        // dbPath/x.dbbak-4 over the database file.
        String backupServerPath = dbPath + "/" + restoreDate.split(" Date: ")[0];
        File f = new File(fullServerPath);
        File fBackup = new File(backupServerPath);
        // Checked before the live file is deleted, so a bad name leaves the database untouched.
        if (!fBackup.exists()) {
            throw new Exception("DB not found!");
        }
        if (f.exists()) {
            f.delete();
        }


        InputStream in = new FileInputStream(fBackup);
        OutputStream out = new FileOutputStream(f);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();

        // Runs the upgrade steps on the restored copy, which may hold an older version, and leaves
        // the handle closed.
        initialize(dbPath, dbVers, dbRes, dbName);

    }


}
