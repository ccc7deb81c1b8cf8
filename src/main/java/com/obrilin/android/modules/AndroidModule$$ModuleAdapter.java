/*
 * Registers the bindings of AndroidModule with a Dagger 1 object graph. The constructor gives
 * Dagger the members-injection entry points, the included DaggerModule and the module flags.
 * getBindings then adds one ProvidesBinding for each provider method, each under a string key made
 * of an optional qualifier, a slash and the type name. Each binding keeps the module instance it
 * was built with, and its get() calls the matching method on that instance, so every value comes
 * from one AndroidModule and its application. newModule() is not overridden, so the AndroidModule
 * object has to be passed to the graph rather than created by Dagger.
 */
package com.obrilin.android.modules;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import com.obrilin.android.VAApplication;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link AndroidModule}.
 */
public final class AndroidModule$$ModuleAdapter extends ModuleAdapter<AndroidModule> {
  private static final String[] INJECTS = { "members/com.obrilin.android.activities.WebAuthenticatorActivity", "members/com.obrilin.android.fragments.BookmarksFragment", "members/com.obrilin.android.fragments.DeleteManualDialogFragment", "members/com.obrilin.android.events.SearchEvent", "members/com.obrilin.android.adapters.SearchSpinnerAdapter", "members/com.obrilin.android.fragments.TocFragment", "members/com.obrilin.android.db.TocDataSource", "members/com.obrilin.android.VAApplication", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  /**
   * Including DaggerModule adds its Bus binding to any graph built from this module; Dagger
   * creates that module through DaggerModule's own newModule(), so it need not be passed
   * separately.
   */
  private static final Class<?>[] INCLUDES = { DaggerModule.class, };

  public AndroidModule$$ModuleAdapter() {
    // complete=true means every dependency of the listed classes must resolve within this module
    // and its includes; library=true tells Dagger not to report bindings that nothing injects.
    super(AndroidModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup map, AndroidModule module) {
    // A key must match the injection point exactly: a plain Context request does not reach this
    // binding, only one qualified with @ForApplication, whose annotation text forms the part
    // before the slash.
    map.contributeProvidesBinding("@com.obrilin.android.modules.ForApplication()/android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.obrilin.android.VAApplication", new ProvideApplcationProvidesAdapter(module));
    // The unqualified preferences and editor keys map to the pref_default file, while the @Named
    // keys below map to pref_update_status, so the two files never collide.
    map.contributeProvidesBinding("android.content.SharedPreferences", new ProvideDefaultSharedPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.SharedPreferences$Editor", new ProvideDefaultPreferencesEditorProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=status)/android.content.SharedPreferences", new ProvideStatusSharedPreferencesProvidesAdapter(module));
    map.contributeProvidesBinding("@javax.inject.Named(value=statusEdit)/android.content.SharedPreferences$Editor", new ProvideStatusSharedPreferencesEditorProvidesAdapter(module));
    // Nested types appear under their binary name with a dollar sign, as Dagger writes keys for
    // them.
    map.contributeProvidesBinding("android.support.v4.app.NotificationCompat$Builder", new GetNotificationBuilderProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.NotificationManager", new GetNotificationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new GetConnectivityManagerProvidesAdapter(module));
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class GetConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final AndroidModule module;

    public GetConnectivityManagerProvidesAdapter(AndroidModule module) {
      // The second argument is the singleton flag; false matches a method without @Singleton, so
      // each injection calls getConnectivityManager again.
      super("android.net.ConnectivityManager", false, "com.obrilin.android.modules.AndroidModule", "getConnectivityManager");
      this.module = module;
      // Repeats the module's library flag on each binding, so an unused binding is not reported.
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      // Holds no cached value itself; the result comes from the module instance captured at
      // construction.
      return module.getConnectivityManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class GetNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager> implements Provider<NotificationManager> {
    private final AndroidModule module;

    public GetNotificationManagerProvidesAdapter(AndroidModule module) {
      super("android.app.NotificationManager", false, "com.obrilin.android.modules.AndroidModule", "getNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public NotificationManager get() {
      return module.getNotificationManager();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class GetNotificationBuilderProvidesAdapter extends ProvidesBinding<NotificationCompat.Builder> implements Provider<NotificationCompat.Builder> {
    private final AndroidModule module;

    public GetNotificationBuilderProvidesAdapter(AndroidModule module) {
      // Not a singleton, so every injection builds a new builder whose text reflects the download
      // counts at that moment; for example, started 5 and completed 2 gives quantity 3, with
      // format arguments 3, 3 and 5 for the plural string.
      super("android.support.v4.app.NotificationCompat$Builder", false, "com.obrilin.android.modules.AndroidModule", "getNotificationBuilder");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public NotificationCompat.Builder get() {
      return module.getNotificationBuilder();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideStatusSharedPreferencesEditorProvidesAdapter extends ProvidesBinding<SharedPreferences.Editor> implements Provider<SharedPreferences.Editor> {
    private final AndroidModule module;

    public ProvideStatusSharedPreferencesEditorProvidesAdapter(AndroidModule module) {
      // singleton=true, so Dagger keeps the first Editor returned and gives that same object to
      // every @Named("statusEdit") injection; edits made by one holder are pending for all of them
      // until committed or applied.
      super("@javax.inject.Named(value=statusEdit)/android.content.SharedPreferences$Editor", true, "com.obrilin.android.modules.AndroidModule", "provideStatusSharedPreferencesEditor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public SharedPreferences.Editor get() {
      return module.provideStatusSharedPreferencesEditor();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideStatusSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
    private final AndroidModule module;

    public ProvideStatusSharedPreferencesProvidesAdapter(AndroidModule module) {
      // Cached after the first call; the @Named("status") key keeps it separate from the
      // unqualified SharedPreferences binding.
      super("@javax.inject.Named(value=status)/android.content.SharedPreferences", true, "com.obrilin.android.modules.AndroidModule", "provideStatusSharedPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public SharedPreferences get() {
      return module.provideStatusSharedPreferences();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideDefaultPreferencesEditorProvidesAdapter extends ProvidesBinding<SharedPreferences.Editor> implements Provider<SharedPreferences.Editor> {
    private final AndroidModule module;

    public ProvideDefaultPreferencesEditorProvidesAdapter(AndroidModule module) {
      // The same caching applies as for the status editor: one Editor on pref_default shared by
      // every injection of the unqualified Editor key.
      super("android.content.SharedPreferences$Editor", true, "com.obrilin.android.modules.AndroidModule", "provideDefaultPreferencesEditor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public SharedPreferences.Editor get() {
      return module.provideDefaultPreferencesEditor();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideDefaultSharedPreferencesProvidesAdapter extends ProvidesBinding<SharedPreferences> implements Provider<SharedPreferences> {
    private final AndroidModule module;

    public ProvideDefaultSharedPreferencesProvidesAdapter(AndroidModule module) {
      super("android.content.SharedPreferences", true, "com.obrilin.android.modules.AndroidModule", "provideDefaultSharedPreferences");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public SharedPreferences get() {
      return module.provideDefaultSharedPreferences();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideApplcationProvidesAdapter extends ProvidesBinding<VAApplication> implements Provider<VAApplication> {
    private final AndroidModule module;

    public ProvideApplcationProvidesAdapter(AndroidModule module) {
      // This binding and the @ForApplication Context binding return the same application object;
      // they differ only in key and declared type.
      super("com.obrilin.android.VAApplication", true, "com.obrilin.android.modules.AndroidModule", "provideApplcation");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public VAApplication get() {
      return module.provideApplcation();
    }
  }

  /**
   * A {@code @Provides} method's binding.
   */
  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final AndroidModule module;

    public ProvideApplicationContextProvidesAdapter(AndroidModule module) {
      super("@com.obrilin.android.modules.ForApplication()/android.content.Context", true, "com.obrilin.android.modules.AndroidModule", "provideApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideApplicationContext();
    }
  }
}
