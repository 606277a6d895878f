/*
 * Checkbox preference whose title may wrap over several lines; each constructor only passes its
 * arguments to CheckBoxPreference.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
                                    final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs,
                                    final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // Looks up the title by the platform id after the base class has bound the view; the null
        // check skips layouts that have no such view.
        TextView tv=(TextView)holder.findViewById(android.R.id.title);
        if(tv!=null) {
            // Turning off single-line mode lets a long title wrap instead of being cut to one
            // line.
            tv.setSingleLine(false);
        }
    }

}
