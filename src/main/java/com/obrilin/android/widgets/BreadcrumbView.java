/*
 * Shows a horizontally scrolling row of buttons, one per TocSection, and reports the section
 * behind a clicked button. Every constructor calls init, which builds the inner horizontal
 * LinearLayout that holds the buttons. addBreadcrumb inserts a button and its section at the same
 * index, resets widths and overlapping margins, then scrolls to the right end. clear empties the
 * buttons and sections together.
 */
package com.obrilin.android.widgets;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.obrilin.android.domain.TocSection;
import com.obrilin.docunet.R;

import java.util.ArrayList;

public class BreadcrumbView extends HorizontalScrollView
{

	/**
	 * Kept parallel to the layout's children: entry i is the section of button i, because both are
	 * inserted at the same index and cleared together.
	 */
	private ArrayList<TocSection>		crumbs;

	private LinearLayout				layout;

	/**
	 * Optional; while it is null, clicks do nothing.
	 */
	private OnBreadcrumbSelectedListener	onBreadcrumbSelectedListener;

	public void init()
	{
		layout = new LinearLayout(getContext());

		layout.setOrientation(LinearLayout.HORIZONTAL);

		crumbs = new ArrayList<TocSection>();

		addView(layout);

		setHorizontalScrollBarEnabled(false);

		// Fade the edges where breadcrumbs are scrolled out of view
		setHorizontalFadingEdgeEnabled(true);
		setFadingEdgeLength(30);
	}

	public BreadcrumbView(Context context)
	{
		super(context);
		init();
	}

	public BreadcrumbView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public BreadcrumbView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public int getSize()
	{
		return crumbs.size();
	}

	public void addBreadcrumb(TocSection section)
	{
		// Appends, since crumbs.size() equals the button count.
		addBreadcrumb(section, crumbs.size());
	}

	/**
	 * index should lie in 0..getSize() so the button and the section land at the same position; a
	 * null section adds nothing.
	 */
	public void addBreadcrumb(final TocSection section, int index)
	{
		if (section != null)
		{
			final Button breadcrumb = createButtonFromString(section.getTitle());
			breadcrumb.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (onBreadcrumbSelectedListener != null)
					{
						onBreadcrumbSelectedListener.onBreadcrumbSelected(section);
					}
				}
			});
			layout.addView(breadcrumb, index);
			crumbs.add(index, section);

			// Runs after the insertion so margins follow the new first and last positions.
			setButtonMargins();

			// Scroll to the end of the breadcrumbs
			post(new Runnable()
			{
				public void run()
				{
					// Posted so the scroll runs later on the UI thread, after the new button has
					// been laid out.
					fullScroll(View.FOCUS_RIGHT);

				}
			});
		}
	}

	/**
	 * The listener is kept.
	 */
	public void clear()
	{
		crumbs.clear();
		layout.removeAllViews();
	}

	private Button createButtonFromString(String content)
	{
		Button button = new Button(getContext());
		// setBackground exists only from API 16 (JELLY_BEAN); older versions need
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.breadcrumb_background));
		}
		else
		{
			button.setBackground(getResources().getDrawable(R.drawable.breadcrumb_background));
		}
		button.setEllipsize(TextUtils.TruncateAt.END);
		// 140dp converted to pixels for the screen density, e.g. 280px at density 2.0; with one
		// line and END ellipsizing, longer titles are cut with an ellipsis.
		button.setMaxWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics()));
		button.setMaxLines(1);
		button.setSingleLine(true);
		button.setText(content);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		return button;
	}

	private void setButtonMargins()
	{
		// With two or more crumbs, each gets a -5dp margin on every side facing a neighbour so the
		// buttons overlap: with three, the first gets right, the middle both, the last left.
		if (layout.getChildCount() > 1)
		{
			for (int i = 0; i < layout.getChildCount(); i++)
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getChildAt(i).getLayoutParams();
				// A crumb that was alone had its cap lifted; with others it is capped at 140dp again.
				((Button) layout.getChildAt(i)).setMaxWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics()));
				if (i == 0)
				{
					params.setMargins(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, getResources().getDisplayMetrics()), 0);
				}
				else if (i == layout.getChildCount() - 1)
				{
					params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, getResources().getDisplayMetrics()), 0, 0, 0);
				}
				else
				{
					params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, getResources().getDisplayMetrics()), 0, (int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -5, getResources().getDisplayMetrics()), 0);
				}
				layout.getChildAt(i).setLayoutParams(params);
			}
		}
		else if (layout.getChildCount() == 1)
		{
			((Button) layout.getChildAt(0)).setMaxWidth(99999);
		}
	}

	public void setOnBreadcrumbSelectedListener(OnBreadcrumbSelectedListener onBreadcrumbSelectedListener)
	{
		this.onBreadcrumbSelectedListener = onBreadcrumbSelectedListener;
	}

	public interface OnBreadcrumbSelectedListener
	{
		void onBreadcrumbSelected(TocSection tocSection);
	}
}
