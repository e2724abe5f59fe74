/*
 * Abstract content provider base holding a per-thread Boolean, unset until assigned.
 */
package com.mivorio.dev603083.app689680;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
