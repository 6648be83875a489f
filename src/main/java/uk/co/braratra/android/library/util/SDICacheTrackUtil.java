/*
 * Finds cached tracks that could be upgraded to a higher-quality download by building one raw SQL
 * query over the cache-track table. The download job supplies the low-quality and high-quality
 * format id lists. These become bound parameters and are joined with the optional limit into a
 * parameter array, whose order must follow the placeholders in the SQL. The table helper from the
 * application's database helper turns the resulting rows into cache-track entities.
 */
package uk.co.braratra.android.library.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;

public abstract class SDICacheTrackUtil {

	private static final String COMPLETE_HIGH_QUALITY_DOWNLOAD_CACHE_TRACK 	= "completehighqualitydownloadcachetrack";
	private static final String PRIMARY_CACHE_TRACK 						= "primarycachetrack";

	public static final List<SDIDbeCacheTrack> getUpgradeCandidates(int pLimit, SQLiteDatabase pDatabase) {

		// -1 means no limit; any other non-negative value becomes a LIMIT parameter, so 0 returns
		// no rows.
		if(pLimit < -1) throw new IllegalArgumentException();
		if(pDatabase == null) 						throw new IllegalArgumentException();


		final StringBuilder lSqlBuilder = new StringBuilder();

		/* START LOAD FORMAT DATA */

		SDIFormat[] 	lLowQualityFormats 					= SDIDownloadTrackJob.getLowQualityFileFormats(pDatabase);
		// One placeholder per low-quality format, bound later by lLowQualityFormatIds, so the two
		// must have the same length; for example, two formats give two placeholders and two ids.
		String 			lLowQualityFormatPlaceholders 		= JSAStringUtil.repeat("?", ", ", lLowQualityFormats.length);
		ArrayList<String> lLowQualityFormatIds 				= JSAArrayUtil.map(lLowQualityFormats, new JSAArrayUtil.MapFunction<SDIFormat, String>() {
			@Override
			public String map(SDIFormat i) {
				return String.valueOf(i.getDbId());
			}
		});

		SDIFormat[] 	lHighQualityFormats 				= SDIDownloadTrackJob.getHighQualityFileFormats(pDatabase);
		String 			lHighQualityFormatPlaceholders 		= JSAStringUtil.repeat("?", ", ", lHighQualityFormats.length);
		ArrayList<String> lHighQualityFormatIds 			= JSAArrayUtil.map(lHighQualityFormats, new JSAArrayUtil.MapFunction<SDIFormat, String>() {
			@Override
			public String map(SDIFormat i) {
				return String.valueOf(i.getDbId());
			}
		});

		/* END LOAD FORMAT DATA */


		lSqlBuilder.append("SELECT ");
		// Each column gets its bare name as an alias, so cursor column names match the table's own
		// names whatever the table alias.
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_id AS sdicachetrack_id, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_external_id AS sdicachetrack_external_id, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_format_id AS sdicachetrack_format_id, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_track_source AS sdicachetrack_track_source, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_cache_state AS sdicachetrack_cache_state, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_content_length_bytes AS sdicachetrack_content_length_bytes, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_local_filename AS sdicachetrack_local_filename, ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_last_access_timestamp AS sdicachetrack_last_access_timestamp");

		lSqlBuilder.append(" FROM sdicachetrack AS ").append(PRIMARY_CACHE_TRACK);


		/* WHERE */

		lSqlBuilder.append(" WHERE ");

		lSqlBuilder.append("( ");
		// Track source values are inlined as quoted enum text, not bound, so they add nothing to
		// lParams.
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_track_source = '").append(SDIDbeCacheTrack.TrackSource.STREAM.toString()).append("' OR ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_track_source = '").append(SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString()).append("'").append(" AND ");
		lSqlBuilder.append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_format_id IN ( ").append(lLowQualityFormatPlaceholders).append(") ");
		lSqlBuilder.append(") ");

		lSqlBuilder.append("AND ");

		/* Check download track queue and verify this track isn't currently downloading. */
		lSqlBuilder.append("( ");
		lSqlBuilder.append("SELECT COUNT(*) FROM sdidownloadtrack ");
		lSqlBuilder.append("WHERE ");
		// This is a correlated subquery: a track counts as downloading when any sdidownloadtrack
		// row has its external id as trackid.
		lSqlBuilder.append("sdidownloadtrack.trackid = ").append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_external_id ");
		lSqlBuilder.append(") = 0 ");

		lSqlBuilder.append("AND ");

		/* Check if there is an existing high quality download of this track. */
		lSqlBuilder.append("( ");
		lSqlBuilder.append("SELECT COUNT(*) FROM sdicachetrack AS ").append(COMPLETE_HIGH_QUALITY_DOWNLOAD_CACHE_TRACK).append(" ");
		lSqlBuilder.append("WHERE ");
		// A second alias of the same table lets this subquery compare other cache rows with the
		// outer row.
		lSqlBuilder.append(COMPLETE_HIGH_QUALITY_DOWNLOAD_CACHE_TRACK).append(".sdicachetrack_external_id = ").append(PRIMARY_CACHE_TRACK).append(".sdicachetrack_external_id ");
		lSqlBuilder.append("AND ");
		lSqlBuilder.append(COMPLETE_HIGH_QUALITY_DOWNLOAD_CACHE_TRACK).append(".sdicachetrack_track_source = '").append(SDIDbeCacheTrack.TrackSource.DOWNLOAD.toString()).append("' ");
		lSqlBuilder.append("AND ");
		lSqlBuilder.append(COMPLETE_HIGH_QUALITY_DOWNLOAD_CACHE_TRACK).append(".sdicachetrack_cache_state = '").append(SDIDbeCacheTrack.CacheState.COMPLETE.toString()).append("' ");
		lSqlBuilder.append("AND ");
		lSqlBuilder.append(COMPLETE_HIGH_QUALITY_DOWNLOAD_CACHE_TRACK).append(".sdicachetrack_format_id IN ").append("( ").append(lHighQualityFormatPlaceholders).append(") ");
		lSqlBuilder.append(") = 0 ");

		/* LIMIT */

		if(pLimit != -1) {
			// The limit placeholder comes last in the SQL, matching its position at the end of
			// lParams.
			lSqlBuilder.append("LIMIT " + "?;");
		}

		List<String> lParams = new ArrayList<String>();
		// Order here mirrors placeholder order in the SQL: low-quality ids, then high-quality ids,
		// then the limit. For example, low formats 3 and 4, high format 7 and limit 5 give ["3",
		// "4", "7", "5"].
		lParams.addAll(lLowQualityFormatIds);
		lParams.addAll(lHighQualityFormatIds);

		if(pLimit != -1) {
			lParams.add(String.valueOf(pLimit));
		}

		/* EXECUTE QUERY! */

		JSATypedDbBase<SDIDbeCacheTrack> lCacheTrackTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);

		Cursor lCursor = pDatabase.rawQuery(lSqlBuilder.toString(), JSAArrayUtil.toArray(lParams, String.class));
		ArrayList<SDIDbeCacheTrack> lResult = new ArrayList<SDIDbeCacheTrack>();
		try {
			// If loading fails with IncompatibleClassChangeError, the error is logged to
			// Crashlytics and an empty list is returned instead of throwing.
			List<SDIDbeCacheTrack> lTrackEoList = lCacheTrackTable.loadItemsFromCursor(lCursor, pDatabase, true, true);

			lResult.addAll(lTrackEoList);
		}
		catch(IncompatibleClassChangeError ex) {
			Crashlytics.logException(ex);
		}

		return lResult;
	}

}
