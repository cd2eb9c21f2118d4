/*
 * Formats a string resource only when the arguments match its placeholders; otherwise it logs an
 * error and returns the raw text.
 */
package com.torlatra.weather3d.utils;

import android.content.Context;

import com.torlatra.weather3d.Kernel;

public class StringFormatUtils
{
	public static CharSequence getString(Context context, int ridFormat, Object... args)
	{
		String srcFormat = context.getString(ridFormat);
		// One argument needs "%1$s", two need both "%1$s" and "%2$s"; any other count always falls
		// through to the raw text.
		if (args.length == 1)
		{
			if (srcFormat.contains("%1$s"))
			{
				return context.getString(ridFormat, args);
			}
		}
		else
		if (args.length == 2)
		{
			if (srcFormat.contains("%1$s") && srcFormat.contains("%2$s"))
			{
				return context.getString(ridFormat, args);
			}
		}
		Kernel.logError(28);

		return context.getString(ridFormat);
	}
}
