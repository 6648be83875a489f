/*
 * Links an artist id to a genre id and stores each pair as one row of a table keyed on both
 * columns together. The nested ArtistGenreDatabase plugs into JSADbBase with a composite key, and
 * its single-key methods throw IllegalStateException, so only the array-based key methods give a
 * usable key. getUpdateActionTimestamp builds a per-genre action string.
 */
package uk.co.braratra.android.library.eo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class SDIArtistGenre {

	public static final String SDIARTISTGENRE = "sdiartistgenre";
	
	public static final String ARTIST_SDI_ID = SDIARTISTGENRE + "_artist_sdi_id";
	public static final String GENRE_ID = SDIARTISTGENRE + "_genre_id";
	
	private long mArtistSdiId;
	private long mGenreId;
	
	/**
	 * Construct an empty instance
	 */
	public SDIArtistGenre(){}
	
	public SDIArtistGenre(long sdiArtistId, long genreId){
		mArtistSdiId = sdiArtistId;
		mGenreId = genreId;
	}
	
	public long getArtistSdiId() {
		return mArtistSdiId;
	}
	
	public long getGenreId() {
		return mGenreId;
	}
	
	/**
	 * Example: genreId 42 gives "sdi_artist_genre:update:42", one distinct action string per
	 * genre.
	 */
	public static String getUpdateActionTimestamp(long genreId){
		return "sdi_artist_genre:update:" + genreId;
	}

	public static class ArtistGenreDatabase extends JSADbBase<SDIArtistGenre, JSADbBase.QueryParams, JSADbBase.UpdateParams>{
		
		@Override
		protected String getUniqueColumnName() {
			// we use a composite key for the table
			throw new IllegalStateException(SDIARTISTGENRE + " table has no single primary key");
		}

		@Override
		protected String[] getUniqueColumnNames() {
			// Key column order here must match the value order that getUniqueIds returns.
			return new String[]{ARTIST_SDI_ID, GENRE_ID};
		}
		
		@Override
		protected String getUniqueId(SDIArtistGenre item) {
			throw new IllegalStateException(SDIARTISTGENRE + " table has no single primary key");
		}

		@Override
		protected String[] getUniqueIds(SDIArtistGenre item) {
			// Ids are turned into strings in the same order as getUniqueColumnNames: artist id
			// first, then genre id.
			return new String[]{Long.toString(item.mArtistSdiId), Long.toString(item.mGenreId)};
		}
		
		@Override
		protected ContentValues getContentValuesForInsert(SDIArtistGenre item, SQLiteDatabase db, UpdateParams updateParams) {
			return getContentValuesForInsertOrUpdate(item, db, updateParams);
		}

		@Override
		protected ContentValues getContentValuesForUpdate(SDIArtistGenre item, SQLiteDatabase db, UpdateParams updateParams) {
			return getContentValuesForInsertOrUpdate(item, db, updateParams);
		}
		
		private ContentValues getContentValuesForInsertOrUpdate(SDIArtistGenre item, SQLiteDatabase db, UpdateParams updateParams){
			
			ContentValues values = new ContentValues();
			values.put(ARTIST_SDI_ID, item.getArtistSdiId());
			values.put(GENRE_ID, item.getGenreId());
			
			return values;
		}

		@Override
		public SDIArtistGenre loadItemFromCursor(Cursor c, SQLiteDatabase db, boolean close, QueryParams queryParams) {
			// Builds with the empty constructor and sets the fields directly, since neither field
			// has a setter.
			SDIArtistGenre genre = new SDIArtistGenre();
			
			genre.mArtistSdiId = c.getLong(c.getColumnIndex(ARTIST_SDI_ID));
			genre.mGenreId = c.getLong(c.getColumnIndex(GENRE_ID));
			
			return genre;
		}

		@Override
		public void createTable(SQLiteDatabase db) throws Exception {
			
			List<JSATuple> columns = new ArrayList<JSATuple>();
			columns.add(new JSATuple(ARTIST_SDI_ID, "INTEGER NOT NULL"));
			columns.add(new JSATuple(GENRE_ID, "INTEGER NOT NULL"));

			// Both key columns are passed as the composite key, so the same artist and genre pair
			// can occupy only one row.
			db.execSQL(buildCreateTableSQL(columns, JSAArrayUtil.toArrayList(new String[]{ARTIST_SDI_ID, GENRE_ID}), true));
		}

		@Override
		public String getTableName() {
			return SDIARTISTGENRE;
		}

		@Override
		public void upgradeTable(SQLiteDatabase db, int oldVer, int newVer) throws Exception {
		}

	}
	
}
