package fr.bramerel.id.idpro.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class APUtils {

	/**
	 * Storage permission. When it is missing it is requested with code 123 and false is returned;
	 * the fragments retry from onRequestPermissionsResult.
	 */
	public static boolean checkPermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
			return false;
		}
		return true;
	}

	/**
	 * Camera permission, requested with code 124 when missing; same contract as checkPermission.
	 */
	public static boolean checkPermissionVideo(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 124);
			return false;
		}
		return true;
	}

	/**
	 * A size in dp converted to pixels for this screen.
	 */
	public static int getValueInDP(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	/**
	 * The string resource of that name, e.g. "error_2" or "tuto_1_1".
	 */
	public static String getStringResourceByName(String name, Context context) {
		int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(resId);
	}

	/**
	 * Whole months from start to end: 2020-01-15 to 2020-07-14 gives 5, to 2020-07-15 gives 6.
	 */
	public static int getMonthsBetween(Date start, Date end) {
		Calendar debut = Calendar.getInstance();
		debut.setTime(start);
		Calendar fin = Calendar.getInstance();
		fin.setTime(end);
		int mois = (fin.get(Calendar.YEAR) - debut.get(Calendar.YEAR)) * 12 + fin.get(Calendar.MONTH) - debut.get(Calendar.MONTH);
		if (fin.get(Calendar.DAY_OF_MONTH) < debut.get(Calendar.DAY_OF_MONTH)) {
			mois--;
		}
		return mois;
	}

	/**
	 * A server date "yyyy-MM-dd HH:mm:ss" shown as "dd/MM/yyyy"; text that does not parse is
	 * returned as is.
	 */
	public static String getDateFormatee(String dateServeur) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateServeur);
			return new SimpleDateFormat("dd/MM/yyyy").format(date);
		} catch (ParseException e) {
			return dateServeur;
		}
	}
}
