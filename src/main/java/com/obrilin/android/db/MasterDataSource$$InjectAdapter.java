/*
 * Dagger binding that hands out MasterDataSource instances built with the no-argument constructor,
 * so each has no helper and open leaves its database null.
 */
package com.obrilin.android.db;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MasterDataSource$$InjectAdapter extends Binding<MasterDataSource> implements Provider<MasterDataSource> {
  public MasterDataSource$$InjectAdapter() {
    super("com.obrilin.android.db.MasterDataSource", "members/com.obrilin.android.db.MasterDataSource", false, MasterDataSource.class);
  }

  @Override public MasterDataSource get() {
    MasterDataSource result = new MasterDataSource();
    return result;
  }
}
