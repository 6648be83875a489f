/*
 * Submits a form row made of device and app details followed by caller-supplied values. runJob
 * hands straight to submitWithRowValues, which reads form_values from the bundle and builds the
 * row. The row starts with the package name, the version name, a device description and, only when
 * READ_PHONE_STATE is granted, the device id. The row is stored as row_values in the same bundle
 * before the superclass submits it.
 */
package nz.co.meldavia.android.deprecated;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.job.JSASubmitGoogleFormJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

/**
 * a job to submit data to Google Forms, prefixing the given form values with package, version and device details
 */
@Deprecated
public abstract class JSACustomSubmitGoogleFormJob extends JSASubmitGoogleFormJob
{

	@Override
	public Object runJob(Context context, Bundle data, Handler statusReporter) throws Exception
	{
		return submitWithRowValues(context, data, statusReporter);
	}

	@Override
	public Result submitWithRowValues(Context context, Bundle bundle, Handler statusReporter) throws Exception
	{

		// A bundle without form_values fails with IllegalArgumentException before any row is
		// built.
		String[] formValues = (String[]) bundle.getSerializable("form_values");
		if (formValues == null)
			throw new IllegalArgumentException();

		List<String> rowValues = new ArrayList<String>();
		rowValues.add(context.getPackageName());
		String versionName = "unknown";
		try
		{
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// keep "unknown" as the version name
		}
		rowValues.add(versionName);
		rowValues.add(getDeviceDescription());

		// The device id is added only when the permission is granted, so the caller's values start
		// at index 3 without it and at index 4 with it.
		boolean imeiAllowed = PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
		if (imeiAllowed)
			rowValues.add(JSADeviceUtil.getDeviceId(context));

		rowValues.addAll(JSAArrayUtil.asList(formValues));

		bundle.putSerializable("row_values", JSAArrayUtil.toArray(rowValues, String.class));

		// The same bundle, now carrying row_values, is passed on to the superclass implementation.
		return super.submitWithRowValues(context, bundle, statusReporter);

	}

	/**
	 * manufacturer, brand, model, product and SDK level, separated by "|"
	 */
	private static String getDeviceDescription()
	{
		return android.os.Build.MANUFACTURER + "|" + android.os.Build.BRAND + "|" + android.os.Build.MODEL + "|" + android.os.Build.PRODUCT + "|" + android.os.Build.VERSION.SDK_INT;
	}

}
