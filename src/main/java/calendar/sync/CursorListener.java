package calendar.sync;

import android.database.Cursor;

/**
 * Receives data from a Cursor.
 */
public interface CursorListener {

	/**
	 * Store Cursor Data.
	 */
    void onCursorLoaded(Cursor cursor);
    
    /**
     * Called with a cursor whose data has changed. Implementations may ignore it.
     */
    void onCursorChanged(Cursor cursor);
}
