/*
 * A checkbox preference whose title can wrap over several lines; the constructors pass their
 * arguments straight to CheckBoxPreference, and only binding adds behaviour.
 */
package com.jalvodex.song.kpop.dynamite;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The standard binding runs first, so the wrap setting applied after it is not undone.
		super.onBindViewHolder(holder);
		// allow the title to wrap over several lines
		TextView title = (TextView) holder.findViewById(android.R.id.title);
		// findViewById returns null when the layout has no view with this id; in that case the
		// title is left unchanged.
		if (title != null)
		{
			title.setSingleLine(false);
		}
	}
}
