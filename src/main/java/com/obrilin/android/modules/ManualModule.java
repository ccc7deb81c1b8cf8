/*
 * Declares, with no provider methods, ten classes that a graph holding this module may inject,
 * leaving every dependency to other modules.
 */
package com.obrilin.android.modules;

import com.obrilin.android.activities.DocunetViewerActivity;
import com.obrilin.android.activities.ManualActivity;
import com.obrilin.android.fragments.ContentTypesFragment;
import com.obrilin.android.fragments.ManualFilterDialogFragment;
import com.obrilin.android.fragments.ManualsListFragment;
import com.obrilin.android.fragments.ThumbnailsFragment;
import com.obrilin.android.fragments.ToolbarFragment;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.utils.ActionHandlerUtils;
import com.obrilin.android.view.ObservableWebView;

import dagger.Module;

/**
 * complete=false stops Dagger from requiring this module alone to satisfy those classes'
 * dependencies; ManualsListFragment and ToolbarFragment also appear in DaggerModule's list, which
 * Dagger allows.
 */
@Module(
        complete = false,
        injects = {
                ActionHandlerUtils.class,
                ContentTypesFragment.class,
                DocunetJSInterface.class,
                DocunetViewerActivity.class,
                ManualActivity.class,
                ManualFilterDialogFragment.class,
                ManualsListFragment.class,
                ObservableWebView.class,
                ThumbnailsFragment.class,
                ToolbarFragment.class
        }
)
public class ManualModule {

}
