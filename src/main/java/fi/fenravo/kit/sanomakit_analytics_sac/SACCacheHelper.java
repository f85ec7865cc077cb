/*
 * Caches analytics messages as JSON text in one SQLite table, keyed by the hash of that text and
 * stamped with the time of insertion. Constructing the helper opens the database, which creates or
 * upgrades the table, and then purges rows older than two days. addMessage stores a message,
 * getMessages reads every row back oldest first as (id, JSONObject) pairs, and deleteMessage
 * removes one row by that id. A schema version change drops and recreates the table, discarding
 * any cached messages.
 */
package fi.fenravo.kit.sanomakit_analytics_sac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_base.SKLogger.LogType;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingFormatArgumentException;

import org.json.JSONException;
import org.json.JSONObject;

public class SACCacheHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "sac_database";
    private static final String SAC_TABLE_NAME = "sac_messages";
    private static final String KEY_MESSAGE_ID = "message_id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String SAC_TABLE_CREATE = "CREATE TABLE " + SAC_TABLE_NAME + " (" +
            KEY_MESSAGE_ID + " INTEGER PRIMARY KEY, " +
            KEY_MESSAGE + " BLOB, " +
            KEY_TIMESTAMP + " INTEGER);";
    /**
     * 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, which is computed in int arithmetic and still fits
     * in an int before widening to long.
     */
    private static final long TIMEOUT_INTERVAL = 1000 * 60 * 60 * 24 * 2;   // 2 days

    public SACCacheHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Try to delete old messages every time a new SACCacheHelper is initialized.
        long oldestAllowedTimestamp = System.currentTimeMillis() - TIMEOUT_INTERVAL;
        // getWritableDatabase inside deleteOldMessages opens the database here, so onCreate or
        // onUpgrade runs during construction. For example, with now = 200,000,000 ms, every row
        // stamped at or before 27,200,000 ms is removed.
        deleteOldMessages(oldestAllowedTimestamp);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SAC_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards all cached messages, because the table is dropped rather
        // than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + SAC_TABLE_NAME + ";");
        db.execSQL(SAC_TABLE_CREATE);
    }

    /**
     * Add a new message to the database and return its hash. The hash is generated based on the content.
     * @param sacMessage message to store in database
     * @return the generated hash value for the json object. Returns -1 on failure.
     */
    Integer addMessage(JSONObject sacMessage) {
        // A closed database gives -1, the same value as the other failure paths, so callers only
        // have to check one value.
        SQLiteDatabase db = this.getWritableDatabase();
        if (!db.isOpen()) {
            return -1;
        }

        ContentValues values = new ContentValues();

        // The id depends only on the message text, so storing the same JSON again produces the
        // same key.
        int hashcode = sacMessage.toString().hashCode();
        values.put(KEY_MESSAGE_ID, hashcode);
        // The text goes into a column declared BLOB and is read back with getString at index 1 in
        // getMessagesFromCursor.
        values.put(KEY_MESSAGE, sacMessage.toString());
        values.put(KEY_TIMESTAMP, System.currentTimeMillis());

        try {
            // With CONFLICT_REPLACE, a row whose id already exists is overwritten, which also
            // refreshes its timestamp. insertWithOnConflict returns -1 when the insert fails.
            if (db.insertWithOnConflict(SAC_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                SKLogger.log(LogType.ERROR, "Failed to save event to database.");
                return -1;
            }
            logJsonObject(hashcode, sacMessage);
        } catch (IllegalStateException ex) {
            SKLogger.log(LogType.ERROR, "Failed to save event to database.", ex);
            return -1;
        }

        return hashcode;
    }

    void deleteMessage(Integer messageId) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }

        // The id is bound as its decimal string. The logged count is 0 when no row has that id.
        int count = db.delete(SAC_TABLE_NAME, KEY_MESSAGE_ID + "=?", new String[] {String.valueOf(messageId)});
        SKLogger.log(LogType.DEBUG, String.format("Deleted {count = %d, hash = %d}", count, messageId));
    }

    /**
     * Delete all messages from database that are older than a certain timestamp
     *
     * @param oldestAllowedTimestamp Time in milliseconds. All messages older than this will be deleted.
     */
    private void deleteOldMessages(long oldestAllowedTimestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!db.isOpen()) {
            return;
        }

        // The comparison is <=, so a row stamped exactly at the limit is also deleted.
        int count = db.delete(SAC_TABLE_NAME, KEY_TIMESTAMP + "<=" + oldestAllowedTimestamp, null);
        SKLogger.log(LogType.DEBUG, "Deleted " + count + " messages");
    }

    List<Pair<Integer, JSONObject>> getMessages() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (!db.isOpen()) {
            return new ArrayList<>();
        }
        Cursor cursor;
        try {
            // Ascending timestamp order returns the oldest messages first. A message that was
            // replaced moves to the end because its timestamp was refreshed. The projection order
            // fixes the column indexes: 0 is the id and 1 is the text.
            cursor = db.query(SAC_TABLE_NAME, new String[]{KEY_MESSAGE_ID, KEY_MESSAGE, KEY_TIMESTAMP},
                null, null, null, null, KEY_TIMESTAMP + " ASC"); 
        } catch (IllegalStateException ex) {
            SKLogger.log(LogType.ERROR, "Failed to retrieve events from database.", ex);
            return new ArrayList<>();
        }

        ArrayList<Pair<Integer, JSONObject>> sacMessages = new ArrayList<>();
        handleCursor(cursor, sacMessages);

        return sacMessages;
    }

    /**
     * The cursor is closed in every case. Errors raised while iterating are logged, and the caller
     * keeps whatever rows were collected before the error.
     */
    private void handleCursor(Cursor cursor, ArrayList<Pair<Integer, JSONObject>> sacMessages) {
        if (cursor == null) {
            return;
        }

        try {
            getMessagesFromCursor(cursor, sacMessages);
        } catch (IllegalStateException | SQLiteCantOpenDatabaseException ex) {
            SKLogger.log(LogType.ERROR, "Failed to open database to query messages.", ex);
        } finally {
            try {
                cursor.close();
            } catch (Exception ex) {
                Log.e("FenravoKit", "Failed to close cursor.", ex);
            }
        }
    }

    /**
     * Rows are parsed one at a time. A row whose text is not valid JSON is logged and skipped, and
     * the remaining rows are still read.
     */
    private void getMessagesFromCursor(Cursor cursor, ArrayList<Pair<Integer, JSONObject>> sacMessages) {
        if (cursor == null) {
            SKLogger.log(LogType.INFO, "Cursor is closed. Won't query messages.");
            return;
        }

        while (cursor.moveToNext()) {
            try {
                JSONObject jsonMessage = new JSONObject(cursor.getString(1));
                addJsonObjectToResults(cursor, jsonMessage, sacMessages);
            } catch (IllegalStateException | JSONException ex) {
                SKLogger.log(LogType.ERROR, "Failed to open database to query messages.", ex);
            }
        }
    }

    private void addJsonObjectToResults(Cursor cursor, JSONObject jsonMessage, ArrayList<Pair<Integer, JSONObject>> sacMessages) {
        if (jsonMessage == null) {
            return;
        }

        int hash = cursor.getInt(0);
        logJsonObject(hash, jsonMessage);
        sacMessages.add(new Pair<>(hash, jsonMessage));
    }

    /**
     * Logs the id and text at debug level, or a warning when the text is empty. A format exception
     * is logged here instead of propagating, so logging cannot make addMessage or a read fail.
     */
    private void logJsonObject(int hash, JSONObject jsonMessage) {
        try {
            String message = (jsonMessage.toString());
            if (!TextUtils.isEmpty(message)) {
                message = message.replaceAll("%", "%%"); // Escape percent signs in the message.
                SKLogger.log(LogType.DEBUG, String.format("Got {hash = %d} %s", hash, message));
            } else {
                SKLogger.log(LogType.WARNING, "JSON does not contain valid information.");
            }
        }
        catch(MissingFormatArgumentException ex) {
            SKLogger.log(LogType.ERROR, ex.getLocalizedMessage(), ex);
        }
    }
}
