package com.obrilin.android.modules;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;

import com.obrilin.android.VAApplication;
import com.obrilin.android.activities.WebAuthenticatorActivity;
import com.obrilin.android.adapters.SearchSpinnerAdapter;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.events.SearchEvent;
import com.obrilin.android.fragments.BookmarksFragment;
import com.obrilin.android.fragments.DeleteManualDialogFragment;
import com.obrilin.android.fragments.TocFragment;
import com.obrilin.docunet.R;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

/**
 * library = true stops Dagger from reporting bindings here that no listed class uses. Including
 * DaggerModule puts its Bus binding in the same graph, so classes listed here can inject Bus too.
 */
@Module(
        library = true,
        includes = {DaggerModule.class},
        injects = {
                WebAuthenticatorActivity.class,
                BookmarksFragment.class,
                DeleteManualDialogFragment.class,
                SearchEvent.class,
                SearchSpinnerAdapter.class,
                TocFragment.class,
                TocDataSource.class,
                VAApplication.class
        }
)
public class AndroidModule
{
    private final VAApplication application;

    // Every Context and VAApplication binding returns this one instance. The module has no no-arg
    // constructor, so whoever builds the graph must pass it in.
    public AndroidModule(VAApplication application){
        this.application = application;
    }

    /**
     * Allow the application context to be injected but require that it be annotated with
     * {@link com.obrilin.android.modules.ForApplication}.
     */
    @Provides
    @Singleton
    @ForApplication Context provideApplicationContext(){
        return application;
    }

    /**
     * Allow the Application to be injected in the places where Application is needed
     * @return the {@link VAApplication} singleton
     */
    @Provides
    @Singleton
    VAApplication provideApplcation(){
        return application;
    }

    /**
     * Allow the default {@link android.content.SharedPreferences} to be injected
     * @return the default {@link android.content.SharedPreferences} for the application
     */
    @Provides
    @Singleton
    SharedPreferences provideDefaultSharedPreferences(){
        // The file name must match the one in provideDefaultPreferencesEditor, or the editor would
        // write to a different file than this binding reads.
        return application.getSharedPreferences("pref_default", Context.MODE_PRIVATE);
    }

    /**
     * Allow a {@link android.content.SharedPreferences.Editor} for the default {@link android.content.SharedPreferences} to be injected
     * @return the {@link android.content.SharedPreferences.Editor} for the {@link android.content.SharedPreferences}
     */
    @Provides
    @Singleton
    SharedPreferences.Editor provideDefaultPreferencesEditor(){
        // The binding is @Singleton, so every injection site shares this one editor. A commit from
        // any of them also writes edits left pending by the others.
        return application.getSharedPreferences("pref_default", Context.MODE_PRIVATE).edit();
    }

    /**
     * Allow the status {@link android.content.SharedPreferences} to be injected
     * @return the status {@link android.content.SharedPreferences} for the application
     */
    @Provides
    @Named("status")
    @Singleton
    SharedPreferences provideStatusSharedPreferences(){
        // The file name must match the one in provideStatusSharedPreferencesEditor.
        return application.getSharedPreferences("pref_update_status", Context.MODE_PRIVATE);
    }

    /**
     * Allow a {@link android.content.SharedPreferences.Editor} for the status {@link android.content.SharedPreferences} to be injected
     * @return the {@link android.content.SharedPreferences.Editor} for the {@link android.content.SharedPreferences}
     */
    @Provides
    @Named("statusEdit")
    @Singleton
    SharedPreferences.Editor provideStatusSharedPreferencesEditor(){
        return application.getSharedPreferences("pref_update_status", Context.MODE_PRIVATE).edit();
    }

    // This binding is not @Singleton, so each injection gets a new builder whose text reflects the
    // counts at that moment. For example, with getStartedCount 5 and getCompCount 2, the plural
    // quantity and first format argument are 3 and the second argument is 5.
    @Provides
    public NotificationCompat.Builder getNotificationBuilder(){
        NotificationCompat.Builder mNotificationBuilder =
                new NotificationCompat.Builder(application);
        mNotificationBuilder.setContentTitle(application.getString(R.string.download_notification_title))
                .setContentText(application.getResources().getQuantityString(R.plurals.download_notification_text,
                        application.getStartedCount() - application.getCompCount(), application.getStartedCount() - application.getCompCount(), application.getStartedCount()))
                .setSmallIcon(R.drawable.ic_white_icon);
        return mNotificationBuilder;
    }

    // This binding is not a singleton, so the system service is looked up again on each injection.
    @Provides
    NotificationManager getNotificationManager(){
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Provides
    ConnectivityManager getConnectivityManager(){
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
