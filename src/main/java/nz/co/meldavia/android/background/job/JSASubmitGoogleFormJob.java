/*
 * Posts rows of strings as URL-encoded form fields to the spreadsheets form-response URL, as a
 * background job. perform hands the extras to submitForm, which validates "form_key" plus either
 * one row ("row_values") or many ("rows"). One row goes through submitRow; many rows run
 * concurrently through submitAllRows, capped by "max_thread_count". Each run yields a Result with
 * an overall flag and, for many rows, one flag per row. Errors that reach handleError become a
 * plain failed Result.
 */
package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Job which handles form submission into Google Docs from an android application.
 *
 */
public class JSASubmitGoogleFormJob extends JSABackgroundJob.SimpleBackgroundJob {
	
	/**
	 * Outcome of a submission: success is the overall flag, and values, when present, holds one
	 * flag per submitted row.
	 */
	public static class Result {
		private final boolean success;
		private final boolean[] values;

		public Result(boolean success) {
			this(success, null);
		}

		public Result(boolean success, boolean[] values) {
			this.success = success;
			this.values = values;
		}
		
		/**
		 * Adds 100 for success to the row-flag count: success with three row flags gives 103, and
		 * a failure without flags gives 0.
		 */
		@Override
		public int hashCode() {
			int hash;
			
			if (success)
				hash = 100;
			else
				hash = 0;
			
			if (values != null)
				hash += values.length;
			
			return hash;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Result) {
				Result result = (Result) o;
				return result.success == success 
						&& JSAObjectUtil.areEqual(result.values, values);
			} else
				return false;
		}
		
		@Override
		public String toString() {
			return success + " " + Arrays.toString (values);
		}
	}
	
	@Override
	public Object perform(Context context, Bundle extras,
			Handler handler) throws Exception {
		return submitForm(context, extras, handler);
	}
	
	@Override
	public Object handleError(Context context, Bundle extras,
			Exception exception, Handler handler) {
		return onFailure(context, extras, exception, handler);
	}
	
	/**
	 * Method called when a job fails to submit a row (if multiple job is used such as with {@link #submitAllRows}).
	 * Logs the error by default
	 */
	protected void onRowError (String formKey, String[] row, Exception e) {
		JSALogUtil.logError("error submitting google form", e);
	}
	
	/**
	 * Rejects a missing form key, the absence of both row sources, or an empty one. When both
	 * "rows" and "row_values" are set, "rows" wins. A missing "max_thread_count" reads as 0.
	 */
	public Result submitForm (Context context, Bundle extras, Handler handler) throws Exception {
		String formKey = extras.getString("form_key");
		String[] rowValues = (String[]) extras.getSerializable("row_values");
		@SuppressWarnings("unchecked")
		List<String[]> rows = (List<String[]>) extras.getSerializable("rows");
		int maxThreadCount = extras.getInt("max_thread_count");
		
		if (formKey == null) {
			throw new IllegalArgumentException ();
		} else if (rowValues == null && rows == null) {
			throw new IllegalArgumentException ();
		} else if (rowValues != null && rowValues.length == 0) {
			throw new IllegalArgumentException ();
		} else if (rows != null && rows.size () == 0) {
			throw new IllegalArgumentException ();
		}
		
		if (rows != null) {
			return submitAllRows (formKey, rows, maxThreadCount);
		} else {
			//just do this row
			return submitRow (formKey, rowValues);
		}
	}
	
	/**
	 * Each row's exception is caught, passed to onRowError and counted as false, so one bad row
	 * doesn't stop the others.
	 */
	private Result submitAllRows (final String formKey, List<String[]> rows, int maxThreadCount) {
		//submit all tasks using multi-threading
		List<Boolean> multiResults = JSAThreadUtil.mapConcurrently(rows, new JSAArrayUtil.MapFunction<String[], Boolean>() {
			@Override
			public Boolean map(String[] object) {
				try {
					return submitRow (formKey, object).success;
				} catch (Exception e) {
					onRowError(formKey, object, e);
					return false;
				}
			}
		}, maxThreadCount, JSASubmitGoogleFormJob.class.getSimpleName());
		
		// Overall success requires no false flag: results true, false, true give index 1, so
		// overall is false with row flags {true, false, true}.
		boolean overallSuccess = multiResults.indexOf(false) == -1;
		
		boolean[] rowResults = JSAArrayUtil.toBooleanArray(multiResults);
		
		return new Result (overallSuccess, rowResults);
	}
	
	/**
	 * Exceptions from building or sending the request propagate; in submitAllRows they become a
	 * false row flag.
	 */
	private Result submitRow (String formKey, String[] rowValues) throws ClientProtocolException, IOException {
		ArrayList<BasicNameValuePair> formData = 
				JSAArrayUtil.mapIndexed(rowValues, new JSAArrayUtil.MapIndexedFunction<String, BasicNameValuePair>() {
					
					@Override
					public BasicNameValuePair map(String object,
							int index) {
						// Field names follow the value's position: row {"a", "b"} posts
						// entry.0.single=a and entry.1.single=b.
						return new BasicNameValuePair(String.format ("entry.%d.single", index), object);
					}
				});
		
		// The default createHttpClient builds a new client for every row; subclasses can override
		// it.
		HttpClient client = createHttpClient ();
		
		HttpPost post = new HttpPost(String.format(
				"https://spreadsheets.google.com/spreadsheet/formResponse?hl=en_US&formkey=%s",
				formKey));
		
		//use the form data we made
		post.setEntity(new UrlEncodedFormEntity(formData));
		
		// An error status (4xx or 5xx) from the server counts as failure.
		HttpResponse response = client.execute(post);
		
		// Any status below 400 counts as success, including a redirect such as 302.
		return new Result(response.getStatusLine().getStatusCode() < 400);
	}
	
	/**
	 * Whatever error reached handleError, the result is a plain failure with no per-row flags.
	 */
	public Result onFailure (Context context, Bundle extras,
			Exception exception, Handler handler) {
		return new Result (false);
	}
	
	protected HttpClient createHttpClient () {
		return new DefaultHttpClient();
	}
}
