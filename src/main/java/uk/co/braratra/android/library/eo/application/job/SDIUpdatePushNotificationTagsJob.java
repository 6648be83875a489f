/*
 * Runs as a background job that makes sure the push model holds a Google Cloud Messaging
 * registration id, registering the device and storing the id when none is saved yet, and reports
 * the outcome as a Result code. The dependency adapter fills the three injected fields before the
 * job runs. Static helpers build notification tag strings. Each tag is a "type" pair plus other
 * key:value pairs, sorted by key and joined with "::". String values are filtered to allowed
 * characters and capped at 25 characters, and the whole tag is capped at 120. When asked, each
 * helper also emits a second copy of the tag with test:true added.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIPushModel;
import uk.co.braratra.android.library.shop.SDIShopHelper;

public class SDIUpdatePushNotificationTagsJob extends JDHDaggerBackgroundJob<SDIUpdatePushNotificationTagsJob.Result> {

/**
 * Immutable holder for one of the ResultCode constants; only this class can create it.
 */
public static final class Result {

	private int mResultCode;

	private Result(
		int resultCode
	) {

		mResultCode = resultCode;

	}

	public int getResultCode() {
		return mResultCode;
	}

}

public static final class ResultCode {

	public static final int SUCCESS = 1;

	public static final int SUCCESS_UNCHANGED = 2;

	public static final int FAILURE_CANNOT_REGISTER_GCM = 3;

	public static final int FAILURE_CANNOT_REGISTER_AZURE = 4;

	public static final int FAILURE_UNKNOWN = 5;

	/**
	 * Treats SUCCESS and SUCCESS_UNCHANGED as success; the two failure codes and any unknown value
	 * give false.
	 */
	public static boolean isSuccess(
		int resultCode
	) {

		switch (resultCode) {

			case SUCCESS:

			case SUCCESS_UNCHANGED:

				return true;

			default:

				return false;

		}

	}

}

private static final String TAG = "push notifications";

@SuppressWarnings("SpellCheckingInspection")
private static final String AZURE_TAG_KEY_TEST = "test";

private static final String AZURE_TAG_KEY_TYPE = "type";

private static final String AZURE_TAG_KEY_SHOP_ID = "shop_id";

private static final String AZURE_TAG_KEY_USER_ID = "user_id";

private static final String AZURE_TAG_KEY_KEY = "key";

private static final String AZURE_TAG_KEY_NAME = "name";

private static final String AZURE_TAG_KEY_ACTIVE = "active";

private static final String AZURE_TAG_VALUE_TYPE_CONSUMER_KEY = "consumer_key";

private static final String AZURE_TAG_VALUE_TYPE_LOGGED_IN_USER = "logged_in_user";

private static final String AZURE_TAG_VALUE_TYPE_BRAND = "brand";

private static final String AZURE_TAG_VALUE_TYPE_ACTIVE = "active";

private static final String AZURE_TAG_VALUE_TYPE_SHOP = "shop";

private static final String AZURE_TAG_VALUE_TYPE_PROMOTION = "promotion";

/**
 * Limit on a finished tag; longer tags are cut, even in the middle of a key or value.
 */
private static final int AZURE_TAG_MAX_TAG_LENGTH = 120;

/**
 * Limit on the kept characters of one string value, counted after invalid characters are dropped.
 */
private static final int AZURE_TAG_MAX_STRING_LENGTH = 25;

/**
 * Matches exactly one allowed character; it is tested against single-character substrings.
 */
private static final Pattern AZURE_TAG_VALID_STRING_CHARACTER_PATTERN = Pattern.compile("[a-zA-Z0-9:_@-]");

/**
 * Set by the inject adapter, which takes each field from its linked binding.
 */
@Inject
SDIApplicationModel mModel;

@Inject
SDIUiApplicationModel mUiModel;

@Inject
SDIApplicationJobLauncher mAppJobLauncher;

public SDIUpdatePushNotificationTagsJob(
	Context context
) {

	super(context);

}

/**
 * Passes both force flags as false, so registration only happens when no id is stored yet.
 */
@Override
public Result execute(
	@Nullable
	Bundle parameters,
	@NonNull
	JSAStoppableProcess stoppable
)
	throws Exception
{

	return execute(getContext(), false, false);

}

/**
 * Fetches the stored registration, registers with the messaging service if needed, and saves the
 * new id in the push model; returns SUCCESS whether or not a registration took place.
 */
private Result execute(
	Context context,
	boolean hasToRegisterWithGoogleCloudMessaging,
	boolean hasToRegisterWithAzure
) {

	if (context == null) throw new IllegalArgumentException("context cannot be null");

	boolean debugging = SDIApplication.isDebuggingLogPushNotifications();

	if (debugging) JSALogUtil.v("updating push notification tags", TAG);

	SDIPushModel pushModel = mUiModel.getPushModel();

	SDIPushModel.PushNotificationRegistration registration = pushModel.getPushNotificationRegistration();

	if (registration == null) throw new IllegalArgumentException("registration cannot be null");

	// Registers when the stored id is null or when the caller forces it.
	if (registration.getGoogleCloudMessagingRegistrationId() == null || hasToRegisterWithGoogleCloudMessaging) {

		String registrationId = null;

		try {

			GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(SDIApplication.getApplication().getApplicationContext());

			// register performs a blocking network call, so it must run off the main thread, as
			// this background job does.
			registrationId = googleCloudMessaging.register("YOUR_GCM_SENDER_ID");

			// A null id is turned into an IOException so that it takes the same failure path as a
			// network error.
			if (registrationId == null) throw new IOException("returned gcm registration id null");

			pushModel.setGoogleCloudMessagingRegistrationId(registrationId);

			if (debugging) JSALogUtil.v("device registered with google cloud messaging", TAG);

		} catch (IOException e) {

			JSALogUtil.e("error registering with gcm", e);

			// Returns early, leaving any id already in the push model unchanged.
			return new Result(ResultCode.FAILURE_CANNOT_REGISTER_GCM);

		}

	}

	return new Result(ResultCode.SUCCESS);

}

/**
 * Collects every tag for this device in a fixed order. Each builder call adds one tag, or two when
 * test tags are requested. The logged-in user tag is left out when no user is known.
 */
private static List<String> getAzureRegistrationTags(
	Context context,
	SDIApplicationModel model,
	SDIUiApplicationModel uiModel,
	SDIApplicationJobLauncher applicationJobLauncher,
	boolean hasToAddTestKeyValuePair
) {

	SDIPreferencesModel preferencesModel = uiModel.getPreferencesModel();

	List<String> tags = new ArrayList<>();

	// logged in user
	tags.addAll(getAzureLoggedInUserTagWithTest(applicationJobLauncher, hasToAddTestKeyValuePair, model.getUserId(-1L)));

	// shop
	tags.addAll(buildAzureTagWithTest(hasToAddTestKeyValuePair, AZURE_TAG_VALUE_TYPE_SHOP, AZURE_TAG_KEY_SHOP_ID, preferencesModel.getShopId()));

	// promotion
	if (preferencesModel.isInterestedInPromotions()) {

		tags.addAll(buildAzureTagWithTest(hasToAddTestKeyValuePair, AZURE_TAG_VALUE_TYPE_PROMOTION));

	}

	// consumer key
	tags.addAll(buildAzureTagWithTest(hasToAddTestKeyValuePair, AZURE_TAG_VALUE_TYPE_CONSUMER_KEY, AZURE_TAG_KEY_KEY, SDIServerJobUtil.getDefaultConsumer().getA()));

	// brand
	tags.addAll(buildAzureTagWithTest(hasToAddTestKeyValuePair, AZURE_TAG_VALUE_TYPE_BRAND, AZURE_TAG_KEY_NAME, context.getString(R.string.app_brand)));

	// active in last 12 months
	Calendar lastApplicationLaunchTimestamp = preferencesModel.getLastApplicationLaunchTimestamp();

	Calendar twelveMonthsAgo = Calendar.getInstance();

	// Goes back twelve calendar months from now; the device counts as active only if its last
	// launch is after that moment.
	twelveMonthsAgo.add(Calendar.MONTH, -12);

	// The boolean is rendered as "true" or "false", so this gives, for example,
	// "active:true::type:active".
	tags.addAll(buildAzureTagWithTest(
		hasToAddTestKeyValuePair,
		AZURE_TAG_VALUE_TYPE_ACTIVE,
		AZURE_TAG_KEY_ACTIVE,
		lastApplicationLaunchTimestamp != null && lastApplicationLaunchTimestamp.after(twelveMonthsAgo)
	));

	return tags;

}

private static List<String> getAzureLoggedInUserTagWithTest(
	SDIApplicationJobLauncher jobLauncher,
	boolean hasToAddTestKeyValuePair,
	long userId
) {

	List<String> tags = new ArrayList<>();

	Map<String, Object> tagKeyValuePairs = getAzureLoggedInUserTagPairs(jobLauncher, userId);

	// A null map means there is no user to tag, so the list comes back empty instead of failing.
	if (tagKeyValuePairs == null) return tags;

	tags.addAll(buildAzureTagWithTest(hasToAddTestKeyValuePair, AZURE_TAG_VALUE_TYPE_LOGGED_IN_USER, tagKeyValuePairs));

	return tags;

}

/**
 * Returns null when nobody is logged in or the user id cannot be found. -1 marks an unknown id,
 * which matches the default passed to getUserId in getAzureRegistrationTags.
 */
private static Map<String, Object> getAzureLoggedInUserTagPairs(
	SDIApplicationJobLauncher applicationJobLauncher,
	long userId
) {

	if (!SDIShopHelper.isUserLoggedIn()) return null;

	if (userId == -1) {

		try {

			SDIUpdateLoggedInUserIdJob.Result result = applicationJobLauncher.updateLoggedInUserId();

			// Any result code other than SUCCESS drops the user tag rather than tagging with a
			// wrong id.
			if (result.getResultCode() != SDIUpdateLoggedInUserIdJob.ResultCode.SUCCESS) {

				return null;

			}

			userId = result.getUserId();

		} catch (Exception e) {

			JSALogUtil.e("error retrieving user id", e);

			return null;

		}

	}

	Map<String, Object> tagKeyValuePairs = new HashMap<>();
	// The id is boxed as a Long, so buildAzureTag appends it with toString and does not filter it.
	tagKeyValuePairs.put(AZURE_TAG_KEY_USER_ID, userId);
	return tagKeyValuePairs;

}

/**
 * Returns one tag, or two when hasToAddTestKeyValuePair is set. The second tag has test:true added
 * to the pairs.
 */
@NonNull
public static List<String> buildAzureTagWithTest(
	boolean hasToAddTestKeyValuePair,
	String typeValue,
	Object... keyValuePairs
) {

	List<String> tags = new ArrayList<>(2);

	tags.add(buildAzureTag(typeValue, keyValuePairs));

	if (!hasToAddTestKeyValuePair) return tags;

	// Appends the test pair to the end of the array; the order does not matter, because
	// buildAzureTag sorts the pairs by key.
	Object[] keyValuePairsWithTest = JSAArrayUtil.concat(keyValuePairs, new Object[] { AZURE_TAG_KEY_TEST, true }, Object.class);

	tags.add(buildAzureTag(typeValue, keyValuePairsWithTest));

	return tags;

}

@NonNull
public static List<String> buildAzureTagWithTest(
	boolean hasToAddTestKeyValuePair,
	String typeValue,
	Map<String, Object> tagKeyValuePairs
) {

	List<String> tags = new ArrayList<>(2);

	tags.add(buildAzureTag(typeValue, tagKeyValuePairs));

	if (!hasToAddTestKeyValuePair) return tags;

	// Copies the map so the caller's map does not gain the test entry.
	Map<String, Object> tagKeyValuePairsWithTest = new HashMap<>(tagKeyValuePairs);

	tagKeyValuePairsWithTest.put(AZURE_TAG_KEY_TEST, true);

	tags.add(buildAzureTag(typeValue, tagKeyValuePairsWithTest));

	return tags;

}

/**
 * Reads the varargs as alternating key and value, for example ("shop_id", 42L). An empty array is
 * allowed and gives a tag with only the type pair.
 */
public static String buildAzureTag(
	String typeValue,
	Object... keyValuePairs
) {

	// A null array or an odd count means some key has no value.
	if (keyValuePairs == null || keyValuePairs.length % 2 != 0) {

		throw new IllegalArgumentException("pairs invalid: " + Arrays.toString(keyValuePairs));

	}

	Map<String, Object> tagKeyValuePairs = new HashMap<>();

	for (int i = 0; i < keyValuePairs.length; i += 2) {

		Object key = keyValuePairs[i];

		// Each key must be a String. If a key repeats, the later value replaces the earlier one.
		if (!(key instanceof String)) {

			throw new IllegalArgumentException("key invalid: " + key);

		}

		Object value = keyValuePairs[i + 1];

		tagKeyValuePairs.put((String) key, value);

	}

	return buildAzureTag(typeValue, tagKeyValuePairs);

}

/**
 * Example: type "shop" with {shop_id=42} sorts to shop_id, type and gives "shop_id:42::type:shop".
 * With test:true added, the result is "shop_id:42::test:true::type:shop".
 */
public static String buildAzureTag(
	String typeValue,
	Map<String, Object> tagKeyValuePairs
) {

	if (typeValue == null) throw new IllegalArgumentException("type cannot be null");

	Map<String, Object> sortedTagKeyValuePairs;

	// sort the pairs by key
	if (tagKeyValuePairs != null) {

		// The TreeMap keeps keys in natural String order, so the same pairs always give the same
		// tag text. A null key would throw here, before the null check in the loop.
		sortedTagKeyValuePairs = new TreeMap<>(tagKeyValuePairs);

	} else {

		sortedTagKeyValuePairs = new TreeMap<>();

	}

	// Written after the copy, so any "type" key the caller passed is replaced by typeValue.
	sortedTagKeyValuePairs.put(AZURE_TAG_KEY_TYPE, typeValue);

	StringBuilder builder = new StringBuilder();

	for (Map.Entry<String, Object> entry : sortedTagKeyValuePairs.entrySet()) {

		String key = entry.getKey();

		Object value = entry.getValue();

		if (key == null) {

			throw new IllegalArgumentException("invalid null key in key/value pair");

		}

		if (key.length() == 0) {

			throw new IllegalArgumentException("invalid empty key in key/value pair");

		}

		if (value == null) {

			throw new IllegalArgumentException("invalid null value in key/value pair");

		}

		// The separator goes only between pairs, never before the first one.
		if (builder.length() != 0) {

			// divide multiple tag key values
			builder.append("::");

		}

		builder.append(key);

		builder.append(":");

		if (value instanceof String) builder.append(formatAzureTagStringValue((String) value)); // strip invalid characters from string values
		else builder.append(value.toString());

	}

	String tag = builder.toString();

	// The cut applies after joining, so keys near the end can be lost from a long tag.
	if (tag.length() > AZURE_TAG_MAX_TAG_LENGTH) tag = tag.substring(0, AZURE_TAG_MAX_TAG_LENGTH);

	return tag;

}

/**
 * Keeps only the characters the pattern allows and stops once 25 have been kept. For example, "My
 * Brand!" becomes "MyBrand".
 */
private static String formatAzureTagStringValue(
	String stringValue
) {

	StringBuilder formattedStringValueBuilder = new StringBuilder();

	// The limit is on the kept output, so invalid characters skipped early do not use up the 25.
	for (int i = 0; i < stringValue.length() && formattedStringValueBuilder.length() < AZURE_TAG_MAX_STRING_LENGTH; i++) {

		String charAt = stringValue.substring(i, i + 1);

		Matcher matcher = AZURE_TAG_VALID_STRING_CHARACTER_PATTERN.matcher(charAt);

		if (!matcher.matches()) continue;

		formattedStringValueBuilder.append(charAt);

	}

	return formattedStringValueBuilder.toString();

}

/**
 * Turns any exception from the job into FAILURE_UNKNOWN, so callers always receive a Result.
 */
@Override
public Result handleException(
	@Nullable
	Bundle parameters,
	@NonNull
	Exception exception,
	@NonNull
	JSAStoppableProcess stoppable
) {

	boolean debugging = SDIApplication.isDebugging();

	// The toast is requested on every exception; only the log line below depends on the debugging
	// flag.
	JSAShowDebugToastRunnable.show(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

	if (debugging) JSALogUtil.e("error in " + getClass().getSimpleName(), exception);

	return new Result(ResultCode.FAILURE_UNKNOWN);

}

}
