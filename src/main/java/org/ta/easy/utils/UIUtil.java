/*
 * Static helpers for input checks, formatting durations and times given in seconds, grey-tinted
 * HTML labels, intent resolution and a circular reveal for dialog windows. One instance-based pair
 * attaches a global layout listener that moves a watermark view above a container's measured
 * height. The listener is kept in mLayoutListener so removeViewTreeObserver can detach the same
 * one addViewTreeObserver attached.
 */
package org.ta.easy.utils;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.ta.easy.R;

public class UIUtil {

	/**
	 * Index positions into the array that parsingTime returns.
	 */
	private class TIME {
		static final int HOUR = 0;
		static final int MINUTES = 1;
		static final int SECONDS = 2;
	}

	// Regex for a valid email address
	private static final String EMAIL_REGEX = "^[A-Za-z0-9._%'-]+@[A-Za-z0-9.-]+\\.[a-zA-Z]{2,4}$";

	// Regex for a valid social security number
	private static final String SSN_REGEX = "^(?!000)([0-6]\\d{2}|7([0-6]\\d|7[012]))([ -]?)(?!00)\\d\\d\\3(?!0000)\\d{4}$";

	// Regex for a valid URL
	private static final String URL_REGEX = "^(ht|f)tp(s?)\\:\\/\\/[0-9a-zA-Z]"
			+ "([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&;%\\$#_]*)?$";

	// Regex for a valid Credit Card number
	private static final String CREDITCARD_REGEX = "^(\\d{4}[- ]?){3}\\d{4}$";

	// Regex for a valid IP address
	private static final String IPADDRESS_REGEX = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}"
			+ "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

	// Regex for identifying potentially dangerous characters, such as might be used in an XSS attack.
	private static final String SAFESTRING_REGEX = "^[.\\p{Alnum}\\p{Space}]{0,1024}$";

	// Pattern used to validate URL
	private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);

	// Listener registered by addViewTreeObserver, kept so it can be removed again
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

	/**
	 * Uses the class's own URL regex, and a null or empty string gives false. A String argument
	 * selects this overload over the CharSequence one.
	 */
	public static boolean isValidURL(String url) {
		return !TextUtils.isEmpty(url) && URL_PATTERN.matcher(url).matches();
	}

    /**
     * Uses Android's Patterns.WEB_URL, which can accept inputs the custom regex rejects.
     */
    public static boolean isValidURL(CharSequence url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

	public static boolean isValidEmail(CharSequence email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Splits seconds into total hours, minutes within the hour and seconds within the minute. For
	 * example, 3725 becomes {1, 2, 5}, and hours don't wrap at 24, so 90000 becomes {25, 0, 0}.
	 */
	private static long[] parsingTime(long second) {
		second *= 1000;

		long hour = TimeUnit.MILLISECONDS.toHours(second);
		long minute = TimeUnit.MILLISECONDS.toMinutes(second)%TimeUnit.HOURS.toMinutes(1);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(second)%TimeUnit.MINUTES.toSeconds(1);

		return new long[] {hour, minute, seconds};
	}

	/**
	 * Takes epoch seconds, shifts them by the default zone's offset at that instant and formats
	 * the result as UTC, which prints local wall-clock time. With a +2 h offset, the output reads
	 * two hours after the UTC time.
	 */
	public static String getFormattedTimeZoneDate(long second) {
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance(tz, Locale.getDefault());
		cal.setTimeInMillis(second*1000);
		cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
		// The offset is added above, so the format must not add it again.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(cal.getTime());
	}

	/**
	 * Only hours and minutes reach the format, so it must take two long arguments. For example,
	 * "%02d:%02d" with 3725 gives "01:02", and the seconds are dropped.
	 */
	public static String getFormattedTime(String format, long second) {
		long[] hms = parsingTime(second);
		return String.format(Locale.getDefault(), format, hms[TIME.HOUR], hms[TIME.MINUTES]);
	}

	/**
	 * Masking removes the alpha byte, so a colour of 0xFF9E9E9E becomes "#9e9e9e". The distance
	 * uses %2$s and prints through String conversion, so 2.5 appears as "2.5", followed by the
	 * unit in grey.
	 */
	public static Spanned getFormattedDistanceMeasureHTML(Context context, double distance, String measure) {
		@ColorInt int grey = context.getResources().getColor(R.color.greyLight);
		String cl = "#" + Integer.toHexString(grey&0x00FFFFFF);
		return fromHtml(String.format(Locale.getDefault(),"%2$s<font color=%1$s>%3$s</font>", cl, distance, measure));
	}

	/**
	 * Shows the two largest units: hours and minutes from one hour up, minutes and seconds from
	 * one minute up, and otherwise seconds alone. For example, 3725 shows 1 and 2 with hour and
	 * minute labels, 125 shows 2 and 5, and 45 shows only 45 seconds.
	 */
	public static Spanned getFormattedTimeHTML(Context context, long second) {
		long[] hms = parsingTime(second);

		@ColorInt int grey = context.getResources().getColor(R.color.greyLight);
		String cl = "#" + Integer.toHexString(grey&0x00FFFFFF);

		String hours = context.getString(R.string.hour);
		String minutes = context.getString(R.string.minutes);
		String seconds = context.getString(R.string.seconds);

		if (hms[TIME.HOUR] > 0) {
			return fromHtml(String.format(Locale.getDefault(),"%2$d<font color=%1$s>%3$s</font></b>%4$d<font color=%1$s>%5$s</font>",
					cl, hms[TIME.HOUR], hours, hms[TIME.MINUTES], minutes));
		}
		else if (hms[TIME.MINUTES] > 0) {
			return fromHtml(String.format(Locale.getDefault(),"%2$d<font color=%1$s>%3$s</font></b>%4$d<font color=%1$s>%5$s</font>",
					cl, hms[TIME.MINUTES], minutes, hms[TIME.SECONDS], seconds));
		}
		return fromHtml(String.format(Locale.getDefault(),"%2$d<font color=%1$s>%3$s</font>",
				cl, hms[TIME.SECONDS], seconds));
	}

	/**
	 * From N onward the one-argument form is deprecated, and legacy mode keeps the same parsing
	 * behaviour.
	 */
	public static Spanned fromHtml(String text) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		else
			return Html.fromHtml(text);
	}

	/**
	 * True when at least one activity matches the intent with default-category matching.
	 * isAvailable does the same check.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		final PackageManager mgr = context.getPackageManager();
		List<ResolveInfo> list =
				mgr.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Runs only from Lollipop on with a non-null window. The reveal centres horizontally on the
	 * view and starts 56 pixels below its bottom, using the view's position within its parent.
	 * When anim is true the circle grows from radius 60 to the decor view's diagonal; when false
	 * it shrinks back to 60.
	 */
	public static void revealAnimDialog(View view, Window window, boolean anim) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
			final View dialog = window.getDecorView();
			int radius = (int) Math.hypot(dialog.getWidth(), dialog.getHeight());
			int x = (int) (view.getX() + view.getWidth() / 2);
			int y = (int) view.getY() + view.getHeight() + 56;

			Animator animator;
			if (anim)
				animator = ViewAnimationUtils.createCircularReveal(dialog, x, y, 60, radius);
			else
				animator = ViewAnimationUtils.createCircularReveal(dialog, x, y, radius, 60);

			animator.setDuration(500);
			animator.start();
		}
	}

	/**
	 * Sets the bottom margin of the view tagged "GoogleWatermark" to the container's height, and a
	 * zero height leaves it unchanged. The cast requires the watermark's layout params to be
	 * RelativeLayout.LayoutParams.
	 */
	private void setNextGoogleWatermarkPosition(Activity activity, int adsMeasuredHeight) {
		if (adsMeasuredHeight > 0) {
			// reset position for watermark
			LinearLayout watermarkContainer = activity.findViewById(R.id.mapcontainergoogle);
			if (watermarkContainer != null) {
				View waterMark = watermarkContainer.findViewWithTag("GoogleWatermark");
				if (waterMark != null) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) waterMark.getLayoutParams();
					layoutParams.bottomMargin = adsMeasuredHeight;
					waterMark.setLayoutParams(layoutParams);
				}
			}
		}
	}

	/**
	 * The container's measured height is read again on every global layout pass, so the margin
	 * follows size changes.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener getContainerViewTreeObserver(final Activity activity, final View container) {
		return new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int adsMeasuredHeight = container.getMeasuredHeight();
				setNextGoogleWatermarkPosition(activity, adsMeasuredHeight);
			}
		};
	}

	/**
	 * Only the most recently added listener is kept, so it is the only one removeViewTreeObserver
	 * can detach.
	 */
	public void addViewTreeObserver(Activity activity, View container) {
		if (container != null) {
			mLayoutListener = getContainerViewTreeObserver(activity, container);
			container.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
		}
	}

	@SuppressLint("ObsoleteSdkInt")
	public void removeViewTreeObserver(Activity activity, View container) {
		if (container != null && mLayoutListener != null) {
			// Before Jelly Bean, only the deprecated removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				container.getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
			} else
				container.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
			// Clearing the field makes a second removal call do nothing.
			mLayoutListener = null;
		}
	}

	public static boolean isAvailable(Context context, Intent intent) {
		final PackageManager mgr = context.getPackageManager();
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
}
