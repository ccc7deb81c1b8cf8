package com.obrilin.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.obrilin.docunet.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a custom view which can be used to create a group of buttons where
 * every button up to the selected one is toggled.
 */
public class ToggleView extends LinearLayout {
    private static final String TAG = "ToggleView";
    /**
     * The constructor context is used later to inflate buttons and read resources.
     */
    Context context;
    List<ToggleButton> buttonList;
    OnValueChangedListener listener;
    int checkedButtonIndex;

    public ToggleView (Context context) {

        super(context);
        this.context = context;
    }

    public ToggleView (Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
    }

    public ToggleView (Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
    }


    /**
     * Listener to be called when one of the button instances is selected
     * @param listener
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }


    /**
     * Sets the elements of the view with an array resource
     * @param arrayResource
     */
    public void setElements(int arrayResource) {
        String[] arr = context.getResources().getStringArray(arrayResource);
        setElements(arr);
    }


    /**
     * Sets the elements of the view with an array of char sequences
     * @param text
     */
    public void setElements(CharSequence[] text) {

        // With no entries the existing buttons stay. buttonList may still be null, so later
        // selection calls would throw.
        if(text == null || text.length == 0) {
            Log.w(TAG, "View requires at least one entry");
        } else {

            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setGravity(Gravity.CENTER_VERTICAL);

            LayoutInflater inflater = LayoutInflater.from(context);
            // With attachToRoot true, inflate returns this view itself. removeAllViews therefore
            // clears all children, including buttons from an earlier call.
            LinearLayout baseLayout = (LinearLayout) inflater.inflate(R.layout.toggle_view, this, true);

            baseLayout.removeAllViews();
            buttonList = new ArrayList<ToggleButton>();

            for (int i=0 ; i<text.length ; i++) {
                
                ToggleButton b = (ToggleButton) inflater.inflate(R.layout.toggle_button_centre, baseLayout, false);

                // The first button gets the left background and the last the right one. A single
                // entry only gets the left one.
                if(i == 0) {
                    b.setBackgroundResource(R.drawable.toggle_left_bg);
                } else if(i == text.length -1) {
                    b.setBackgroundResource(R.drawable.toggle_right_bg);
                } else {
                    b.setBackgroundResource(R.drawable.toggle_centre_bg);
                }
                
                // Copied into a final local so each click handler keeps its own index.
                final int position = i;
                b.setText(text[i]);
                b.setTextOn(text[i]);
                b.setTextOff(text[i]);
                b.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {

                        setSelectedPosition(position);
                    }
                });

                baseLayout.addView(b);
                buttonList.add(b);
            }
        } 
    }
    
    /**
     * Sets the selected position of the view if available, otherwise the nearest lower available position
     * @param position
     */
    public void attemptToSetSelectedPosition(int position) {
        
        // Only the first three positions are checked. Anything above 2 falls back like 2, which
        // needs at least three buttons or get() throws.
        switch(position) {
            case 0:
                setSelectedPosition(0);
                break;
            case 1:
                if(isPositionEnabled(1)) {
                    setSelectedPosition(1);
                } else {
                    setSelectedPosition(0);
                }
                break;
            case 2:
                if(isPositionEnabled(2)) {
                    setSelectedPosition(2);
                } else if(isPositionEnabled(1)) {
                    setSelectedPosition(1);
                } else {
                    setSelectedPosition(0);
                }
                break;
            default:
                if(isPositionEnabled(2)) {
                    setSelectedPosition(2);
                } else if(isPositionEnabled(1)) {
                    setSelectedPosition(1);
                } else {
                    setSelectedPosition(0);
                }
                break;
        }
    }


    /**
     * Sets the selected position of the view
     * @param position
     */
    public void setSelectedPosition(int position) {
        
        // Every button at or below position is checked. For example, position 1 of 3 gives
        // checked, checked, unchecked. A negative position checks none.
        checkedButtonIndex = position;
        for(int i=0 ; i<buttonList.size() ; i++) {
            ToggleButton b = buttonList.get(i);
            b.setChecked((i<=position));
        }
        // Called on every selection, including clicks, so a listener must be set before any button
        // is used.
        listener.onValueChanged(position);
    }


    /**
     * Gets the currently selected position of the view
     * @return position index
     */
    public int getSelectedPosition() {
        return checkedButtonIndex;
    }


    public void setPositionEnabled(int position, boolean enabled) {

        // Throws if position is outside the current buttons or setElements has not run.
        ToggleButton b = buttonList.get(position);
        b.setEnabled(enabled);

    }


    public boolean isPositionEnabled(int position) {

        ToggleButton b = buttonList.get(position);
        return b.isEnabled();
    }


    /**
     * Listener for the view to notify classes that value has changed
     */
    public interface OnValueChangedListener {
        void onValueChanged(int position);
    }
}
