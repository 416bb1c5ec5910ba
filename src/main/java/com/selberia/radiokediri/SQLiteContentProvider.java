/*
 * Abstract ContentProvider base keeping one per-thread transaction flag.
 */
package com.selberia.radiokediri;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
