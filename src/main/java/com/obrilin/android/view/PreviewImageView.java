/*
 * Scales its drawable through an explicit image matrix so that a page either fills the view's
 * width or fills its height and is centred horizontally. setShowPage chooses between the two from
 * the proportions of the view and the page.
 */
package com.obrilin.android.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that extends it's functionality so it can fill width or height 
 * to display the page 
 */
@SuppressWarnings("deprecation")
public class PreviewImageView extends ImageView {

        public PreviewImageView(Context context)
        {
            super(context);
        }

        public PreviewImageView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }
        
        public PreviewImageView(Context context, AttributeSet attrs, int defStyle){
            super(context, attrs, defStyle);
        }


        public void setFillWidth() {
            setScaleType(ScaleType.MATRIX);
            Matrix m = getImageMatrix();
            
            if(getDrawable() != null) {

                // The drawable's natural width maps onto the measured width, pivoting at the
                // top-left. For example, a 540 px wide page in a 1080 px view gets scale 2.
                // Without a drawable the current matrix is set back unchanged.
                float scale = getMeasuredWidth() / (float)getDrawable().getIntrinsicWidth();  
                m.setScale(scale, scale, 0, 0);
                
            } 

            setImageMatrix(m);

        }

        public void setFillHeight() {
            setScaleType(ScaleType.MATRIX);
            Matrix m = getImageMatrix();
            
            if(getDrawable() != null) {

                float scale = getMeasuredHeight() / (float)getDrawable().getIntrinsicHeight();  
                m.setScale(scale, scale, 0, 0);
                // A page narrower than the view after scaling is centred. A 400x400 page in a
                // 1000x800 view scales by 2 to 800 wide, leaving 200 px, so it shifts 100 px
                // right.
                if(getDrawable().getIntrinsicWidth() * scale < getWidth()) {
                    float translate = (getWidth() - getDrawable().getIntrinsicWidth() * scale)/2f;
                    m.postTranslate(translate, 0);
                } 
                
            }

            setImageMatrix(m);

        }
        
        public void setShowPage() {

            if(getDrawable() != null) {
                float height = getDrawable().getIntrinsicHeight();
                float width  = getDrawable().getIntrinsicWidth();
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                // Only a portrait view with a page wider than it is tall fills the width. Every
                // other case, including square pages and square views, fills the height.
                boolean showPortrait = (viewWidth < viewHeight);
                boolean pageTooWide = (width > height);
                
                if(showPortrait) {
                    if(pageTooWide) {
                        setFillWidth();
                    } else {
                        setFillHeight();
                    }
                } else {
                    if(pageTooWide) {
                        setFillHeight();
                    } else {
                        setFillHeight();
                    }
                }
            }
        }
}
