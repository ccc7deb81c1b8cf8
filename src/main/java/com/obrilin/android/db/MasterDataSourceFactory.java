/*
 * Builds a MasterDataSource through its Context constructor, so open can work.
 */
package com.obrilin.android.db;

import android.content.Context;

public class MasterDataSourceFactory {
    public static MasterDataSource masterDataSource(Context context) {
        return new MasterDataSource(context);
    }
}
