/*
 * Abstract content provider base holding a flag kept separately for each thread.
 */
package cloud.torviria.minchawitahfid;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
