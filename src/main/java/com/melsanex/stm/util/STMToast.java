package com.melsanex.stm.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanex.stm.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * STMToast provides Toast alerts with pre-specified styles. 
 * @see Toast
 */
public class STMToast {

	/**
	 * Type is kept only in source, so it marks int parameters for lint checks; any int still
	 * compiles.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {
		public static final int SUCCESS = 1;
		public static final int ERROR = 2;
		public static final int INFO = 3;
		public static final int WARN = 4;
	}

	/**
	 * Creates a stylized Toast object. Use the show() method on this object to display it.
	 * @param context The current context.
	 * @param msg The string resource id of the text to set on the Toast.
	 * @param type The type of the Toast alert, as defined in Type.
	 * @param duration The display duration, as defined in Toast - either LENGTH_SHORT, or LENGTH_LONG
	 * @return The stylized Toast object.
	 */
	public static Toast makeText(Context context, int msg, @Type int type, int duration) {
		return makeText(context, context.getResources().getString(msg), type, duration);
	}

	/**
	 * Creates a stylized Toast object. Use the show() method on this object to display it.
	 * @param context The current context.
	 * @param msg The text to set on the Toast.
	 * @param type The type of the Toast alert, as defined in Type.
	 * @param duration The display duration, as defined in Toast - either LENGTH_SHORT, or LENGTH_LONG
	 * @return The stylized Toast object.
	 */
	public static Toast makeText(Context context, String msg, @Type int type, int duration) {
		return decorateToast(context, msg, type, duration);
	}

	private static Toast decorateToast(final Context context, final String text, @Type int type, int duration) {
		final Toast toast = new Toast(context);
		// FILL_HORIZONTAL stretches the toast across the screen width; both offsets are zero.
		toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(duration);
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the toast view is attached only once setView is called
		// below.
		final View v = inflater.inflate(R.layout.stm_toast, null);
		final TextView tv = v.findViewById(R.id.text);
		tv.setText(text);
		final LinearLayout l = v.findViewById(R.id.visible_toast_layout);
		final Resources resources = context.getResources();
		// A type outside Type matches no case and leaves color 0, which as ARGB is fully
		// transparent.
		int color = 0;
		switch(type) {
			case Type.SUCCESS:
				color = resources.getColor(R.color.toast_success);
				break;
			case Type.ERROR:
				color = resources.getColor(R.color.toast_error);
				break;
			case Type.INFO:
				color = resources.getColor(R.color.toast_info);
				break;
			case Type.WARN:
				color = resources.getColor(R.color.toast_warn);
				break;
		}
		l.setBackgroundColor(color);
		// setView replaces the default toast view; showing the toast is left to the caller.
		toast.setView(v);

		return toast;
	}
}
