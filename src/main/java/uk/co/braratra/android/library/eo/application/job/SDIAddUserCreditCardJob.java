/*
 * A background job that adds a credit card through the server and then stores the returned card in
 * the local database. Callers pack the parameters with buildBundle; execute(Bundle, ...) reads
 * them back, collects the OAuth consumer, access token and country code from the model, builds an
 * HttpClient and calls the static execute. The static execute runs SDIAddCreditCardJob. On success
 * it saves the card in one transaction, first clearing the previous default card when the new card
 * is the default. Exceptions go to handleException, which reports FAILURE_UNKNOWN, and the Result
 * type carries the result code and, on success only, the saved card.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.client.HttpClient;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.server.job.SDIAddCreditCardJob;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIAddUserCreditCardJob extends JDHDaggerBackgroundJob<SDIAddUserCreditCardJob.Result> {
	
	@Inject
	SDIApplicationModel mModel;
	
	@Inject
	SDIDbHelper mDbHelper;

	@Inject
	Serializer mSerializer;
	
	private static final String EXTRA_ADD_CREDIT_CARD_PARAMS = "extra_add_credit_card_params";
	
	public SDIAddUserCreditCardJob(@NonNull Context context) {
		super(context);
	}

	@NonNull
	public static Bundle buildBundle(@NonNull SDIAddCreditCardJob.AddCreditCardParams params) {
		Bundle outState = new Bundle();
		outState.putSerializable(EXTRA_ADD_CREDIT_CARD_PARAMS, params);
		return outState;
	}

	@Nullable
	@Override
	public Result execute(@NonNull Bundle bundle, @NonNull JSAStoppableProcess stoppableProcess) throws Exception {
		
		// The key is the one buildBundle writes, so bundles for this job must come from
		// buildBundle.
		SDIAddCreditCardJob.AddCreditCardParams params = (SDIAddCreditCardJob.AddCreditCardParams) bundle.getSerializable(EXTRA_ADD_CREDIT_CARD_PARAMS);

		JSATuple<String, String> consumer = mModel.getOauthConsumer();
		JSATuple<String, String> serverAccessToken = mModel.getServerAccessToken();
		String countryCode = mModel.getPreferencesModel().getCountryCode();

		HttpClient httpClient = SDIServerUtil.getHttpClient();

		return execute(getContext(), mDbHelper, params, httpClient, mSerializer, consumer, serverAccessToken, countryCode);
	}

	/**
	 * Being static, this path takes every dependency as an argument and can run without an
	 * injected job instance.
	 */
	public static Result execute(Context context, SDIDbHelper dbHelper, SDIAddCreditCardJob.AddCreditCardParams params, HttpClient httpClient, Serializer serializer, JSATuple<String, String> consumer, JSATuple<String, String> serverAccessToken, String countryCode) throws Exception {
		
		SDIAddCreditCardJob.Result result = SDIAddCreditCardJob.execute(context, params, httpClient, serializer, consumer, serverAccessToken, countryCode);
		// On server failure the server's result code is passed through with no card, and the
		// database is not touched.
		if (result.isFailure()) {
			return new Result(result.getResultCode());
		}
		
		SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
		SDICreditCard creditCard = result.getCreditCard();
		
		// Clearing the old default and saving the new card share one transaction. If either step
		// throws, endTransaction runs without setTransactionSuccessful, so both are rolled back
		// and the old default stays.
		writableDatabase.beginTransaction();
		try {

			// The existing default is demoted only when the new card is marked default, so that
			// both cards are not flagged at once.
			if (creditCard.isDefault()) {
				SDICreditCard currentDefaultCard = SDICreditCard.getDefaultCard(writableDatabase);
				if (currentDefaultCard != null) {
					currentDefaultCard.setIsDefault(0);
					currentDefaultCard.update(writableDatabase);
				}
			}

			creditCard.save(writableDatabase);

			writableDatabase.setTransactionSuccessful();
			
		} finally {
			writableDatabase.endTransaction();
		}
		
		return new Result(ResultCode.SUCCESS, creditCard);
	}
	
	@Nullable
	@Override
	public Result handleException(@NonNull Bundle bundle, @NonNull Exception exception, @NonNull JSAStoppableProcess stoppableProcess) {

		boolean isDebugging = SDIApplication.isDebugging();

		JSAShowDebugToastRunnable.show(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		
		// log the call stack
		if (isDebugging) {
    		// The full stack trace is logged only in debugging builds.
    		JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
    	}

		// Every exception maps to the same generic failure code, with no card.
		return new Result(ResultCode.FAILURE_UNKNOWN);
	}
	
	/**
	 * Inherits the server job's codes and their static isSuccess and isFailure checks, which
	 * Result uses.
	 */
	public static final class ResultCode extends SDIAddCreditCardJob.ResultCode {
		
	}
	
	public static final class Result {
		
		private final int mResultCode;
		private final SDICreditCard mCreditCard;

		
		/**
		 * Used for failures, so the card is null.
		 */
		private Result(int resultCode) {
			this(resultCode, null);
		}
		
		private Result(int resultCode, SDICreditCard card) {
			mResultCode = resultCode;
			mCreditCard = card;
		}
		
		public int getResultCode() {
			return mResultCode;
		}

		/**
		 * Non-null only for the SUCCESS result that the static execute builds.
		 */
		public SDICreditCard getCreditCard() {
			return mCreditCard;
		}
		
		public boolean isSuccess() {
			return ResultCode.isSuccess(mResultCode);
		}
		
		public boolean isFailure() {
			return ResultCode.isFailure(mResultCode);
		}
	}
}
