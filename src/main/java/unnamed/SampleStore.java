/*
 * Keeps samples in a SQLite queue table keyed uniquely by session and sequence, plus a dropped
 * table of counts per code. Rows are removed by session and sequence. prune() trims the queue to
 * MAX_ROWS by deleting the oldest rows and adds their number to the dropped counts through the
 * same upsert that recordDropped() uses for other codes.
 */
package unnamed;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/** The local queue of samples waiting for upload, and the counts of samples dropped by code. */
public final class SampleStore extends SQLiteOpenHelper {
    /** Rows kept at most; pruning drops the oldest beyond it. */
    public static final long MAX_ROWS = 50_000;
    public final Context context;
    public int insertsSincePrune;
    public long lastPruneAt;

    public SampleStore(Context context) {
        super(context, "samples.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE(session, seq) ensures no two rows share those values, so a sample can be removed
        // by them alone.
        db.execSQL("CREATE TABLE queue(id INTEGER PRIMARY KEY AUTOINCREMENT, session TEXT NOT NULL, seq INTEGER NOT NULL,"
                + " sampled_at INTEGER NOT NULL, payload TEXT NOT NULL, UNIQUE(session, seq))");
        db.execSQL("CREATE TABLE dropped(code TEXT PRIMARY KEY, count INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** Drops the oldest samples over MAX_ROWS, counted as dropped under "queue_full". */
    public synchronized void prune() {
        // With 50,003 rows, over is 3, so the three earliest rows by sampled_at, ties broken by
        // id, are deleted and queue_full grows by 3.
        long over = queueCount() - MAX_ROWS;
        if (over <= 0) return;
        getWritableDatabase().execSQL(
                "DELETE FROM queue WHERE id IN (SELECT id FROM queue ORDER BY sampled_at, id LIMIT ?)", new Object[] {over});
        recordDropped("queue_full", over);
    }

    public long queueCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "queue");
    }

    /** The dropped counts by code. */
    public JSONObject droppedCount() {
        // Try-with-resources closes the cursor. Any failure, including a JSONException from put(),
        // becomes an IllegalStateException.
        try (var cursor = getReadableDatabase().rawQuery("SELECT code, count FROM dropped ORDER BY code", null)) {
            var counts = new JSONObject();
            while (cursor.moveToNext()) counts.put(cursor.getString(0), cursor.getLong(1));
            return counts;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public void remove(String session, long seq) {
        // The sequence is bound as text; SQLite converts it for the comparison by the seq column's
        // integer affinity.
        getWritableDatabase().delete("queue", "session=? AND seq=?", new String[] {session, String.valueOf(seq)});
    }

    public void recordDropped(String code, long count) {
        // Adds count to the code's existing total, or inserts it when the code is new;
        // excluded.count is the count from the insert that conflicted.
        getWritableDatabase().execSQL(
                "INSERT INTO dropped(code, count) VALUES(?, ?) ON CONFLICT(code) DO UPDATE SET count = count + excluded.count",
                new Object[] {code, count});
    }
}
