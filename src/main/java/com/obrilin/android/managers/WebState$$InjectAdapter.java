/*
 * Dagger binding that supplies WebState as a singleton. It builds it with the no-argument
 * constructor, so the web view starts out null.
 */
package com.obrilin.android.managers;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebState$$InjectAdapter extends Binding<WebState> implements Provider<WebState> {
  public WebState$$InjectAdapter() {
    super("com.obrilin.android.managers.WebState", "members/com.obrilin.android.managers.WebState", true, WebState.class);
  }

  @Override public WebState get() {
    WebState result = new WebState();
    return result;
  }
}
