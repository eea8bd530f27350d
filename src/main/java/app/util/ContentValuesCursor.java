/*
 * Turns a list of ContentValues into an in-memory MatrixCursor with one row per list entry, using
 * either the given columns or the keys of the first entry.
 */
package app.util;

import android.content.ContentValues;
import android.database.MatrixCursor;
import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentValuesCursor
{
    private final static String[] idColumns = new String[] { "_id" };

    public static final MatrixCursor toCursor(String[] columns, List<ContentValues> values)
    {
        // A null or empty list yields an empty cursor whose only column is _id.
        if (values == null || values.size() == 0)
        {
            return new MatrixCursor(idColumns);
        }

        if (columns == null)
        {
            // Only the first entry sets the columns: keys found only in later entries are dropped,
            // and column order follows the set's iteration order.
            ContentValues firstValue = values.get(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // api 11 has keySet on ContentValues
                Set<String> keySet = firstValue.keySet();
                columns = keySet.toArray(new String[keySet.size()]);
            }
            else
            {
                // before api 11 there is only valueSet and we have to extract the key from the key-value objects
                Set<Map.Entry<String, Object>> valueSet = firstValue.valueSet();
                columns = new String[valueSet.size()];
                int i = 0;
                for (Map.Entry<String, Object> entry : valueSet)
                {
                    columns[i++] = entry.getKey();
                }
            }
        }

        MatrixCursor result = new MatrixCursor(columns);
        for (ContentValues vals : values)
        {
            MatrixCursor.RowBuilder rowBuilder = result.newRow();
            // A null entry still adds a row with every cell null, and a key an entry lacks gives a
            // null cell.
            if (vals != null)
            {
                for (int i = 0, l = columns.length; i < l; ++i)
                {
                    rowBuilder.add(vals.get(columns[i]));
                }
            }
        }
        return result;
    }
}
