/*
 * Abstract ContentProvider base that keeps one transaction flag per thread, unset until that
 * thread writes it.
 */
package quavonix.anime.radio.ws;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    /* In-transaction flag per thread */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
