/*
 * Lets the user pick a zoom level on a SeekBar in a preference dialog and shows it as the bar's
 * progress plus 50 percent. The working value lives in the progress field and is updated as the
 * bar moves. The positive button commits it to Config and the shared preferences, and any other
 * button reloads the stored level and resets the bar and label.
 */
package com.obrilin.android.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrilin.android.resources.Config;
import com.obrilin.docunet.R;

/**
 * Dialog preferences that enables the selection of a zoom level via a
 * slider.
 */
public class ZoomDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private static final String androidns="http://schemas.android.com/apk/res/android";

    private SeekBar zoomLevel;
    private TextView zoomLevelText;
    private Context context;

    private int progress;
    private int max;
    
    public ZoomDialogPreference(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.context = context;

        // The upper bound comes from the android:max XML attribute, default 250, which with the 50
        // offset caps the display at 300%.
        max = attrs.getAttributeIntValue(androidns, "max", 250);
        progress = Config.getInstance().getZoomLevel();
    }
    

    @Override
    protected View onCreateDialogView() {

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_zoom_control, null);

        zoomLevel = (SeekBar)view.findViewById(R.id.zoom_level);
        zoomLevel.setProgress(progress);
        zoomLevel.setMax(max);
        
        zoomLevel.setOnSeekBarChangeListener(this);

        zoomLevelText = (TextView) view.findViewById(R.id.zoom_level_text);
        // read the actual value to ensure consistency
        zoomLevelText.setText(Config.getInstance().getZoomLevelString());

        return view;
    }
    

    @Override
    public void onClick(DialogInterface dialog, int which) {

        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {

            // Commit the selected zoom preference to both the Shared Preference and display
            Config.getInstance().setZoomLevel(progress, context);

            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            // The stored string is read back from Config after saving, so the preference holds
            // Config's formatted text. commit writes synchronously.
            editor.putString(context.getString(R.string.prefs_key_zoom), Config.getInstance().getZoomLevelString());
            editor.commit();

        } else {

            // The user has hit cancel, so make sure nothing gets changed.

            progress = Config.getInstance().getZoomLevel();

            // Max is set before progress so the restored value is not clamped against a smaller
            // earlier max.
            zoomLevel.setMax(max);
            zoomLevel.setProgress(progress);

            zoomLevelText.setText(((progress + 50) + "%"));
        }
    }


    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);
        
        zoomLevel.setMax(max);
        zoomLevel.setProgress(progress);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The bar is read instead of the parameter. That parameter shadows the field, which is why
        // the field is set through the qualified this. For example, progress 0 shows 50%.
        zoomLevelText.setText( ((seekBar.getProgress() + 50) + "%") );
        ZoomDialogPreference.this.progress = seekBar.getProgress();
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }



}
