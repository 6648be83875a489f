/*
 * Wraps queries and updates on the local library database in RxJava observables. Each public
 * method builds its work inside Observable.create, so nothing runs until a subscription, the work
 * repeats on every subscribe, and it runs on whatever thread the subscriber uses. The constructor
 * fills five injected collaborators, and SDIDbHelper supplies the readable or writable SQLite
 * database for every query. Read methods walk cursors into one list of formats or play queue
 * items, emit it and complete. The playlist write methods chain updates with && so the first
 * failed step stops the rest and raises a database exception. Most methods check isUnsubscribed
 * before emitting.
 */
package uk.co.braratra.android.library.datahub;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.jallavia.android.observable.JRXJobObservable;

import rx.Observable;
import rx.Subscriber;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.job.SDIDeleteTracksJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIYourMusicModel;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistCursor;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.auto.SDIVoiceSearchState;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIDatabaseHub {

	////////////////////////////////////////////////////////////
	// Inner Classes
	////////////////////////////////////////////////////////////
	
	public static class PlaylistDatabaseException extends Exception {
		private static final long serialVersionUID = 158006428798711522L;
	}
	
	/**
	 * Sent by renamePlaylist when a playlist with the requested name already exists; nothing is
	 * written in that case.
	 */
	public static class PlaylistExistsWithNameException extends Exception {
		private static final long serialVersionUID = -6419350237203995431L;
	}
	
	////////////////////////////////////////////////////////////	
	// Instance Variables - Injectables
	////////////////////////////////////////////////////////////

	@Inject
	SDIDbHelper mDbHelper;
	@Inject
	SDINetworkHub mNetworkHub;
	@Inject
	SDIApplicationModel mModel;
	@Inject
	SDIImageLoader mImageLoader;
	@Inject
	RequestQueue mRequestQueue;

	////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////
	
	public SDIDatabaseHub(Context context) {
		// Fills the @Inject fields, which must happen before any method here touches the database
		// helper, model, network hub, image loader or request queue.
		JDHInjectUtil.inject(context, this);
	}
	
	
	////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////

	public Observable<List<SDIFormat>> getTrackFormatsForTracks(final List<SDITrack.TaggedTrack> tracks) {
		// Looks up formats one track id at a time and merges them. List.contains compares with
		// equals, so a format shared by several tracks appears once, in first-seen order: tracks
		// A{MP3, FLAC} and B{FLAC, WAV} give [MP3, FLAC, WAV]. An empty track list emits an empty
		// list.
		return Observable.create(new Observable.OnSubscribe<List<SDIFormat>>() {
			@Override public void call(Subscriber<? super List<SDIFormat>> observer) {
				// prepare result
				List<SDIFormat> distinctFormats = new ArrayList<SDIFormat>();
				
				// do it
				for(SDITrack.TaggedTrack oTaggedTrack: tracks) {
					List<SDIFormat> trackFormats = SDITrackFormat.getFormatsForTrackId(mDbHelper.getReadableDatabase(), oTaggedTrack.get_id());
					for(SDIFormat oTrackFormat : trackFormats) {					
						if (distinctFormats.contains(oTrackFormat) == false) {
							distinctFormats.add(oTrackFormat);
						}
					}									
				}				
				
				// success
				observer.onNext(distinctFormats);
				observer.onCompleted();
			}
		});
	}

	public Observable<List<SDIPlayableDataPlaylistTrack>> getPlaylistTracks(final Long playlistId, final SDIPreferencesModel preferencesModel, final SDIYourMusicModel yourMusicModel) {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableDataPlaylistTrack>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableDataPlaylistTrack>> observer) {
				// read all tracks
				final List<SDIPlayableDataPlaylistTrack> oTracks = new ArrayList<SDIPlayableDataPlaylistTrack>();
				// The cursor is filtered by the show-local-music preference and the on-device-only
				// flag, and each row is turned into a playable playlist track in cursor order.
				final SDIDataPlaylistTrackCursor oReleaseCursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(SDIApplication.getApplication().getApplicationContext(), mDbHelper.getReadableDatabase(), playlistId, preferencesModel.getShowLocalMusic(), yourMusicModel.isShowOnDeviceOnly());
				try {				
					oReleaseCursor.moveToFirst();				
					while(oReleaseCursor.isAfterLast() == false) {
						oTracks.add(oReleaseCursor.getPlayablePlaylistTrack());
						oReleaseCursor.moveToNext();
					}								
				} finally {
					oReleaseCursor.close();
				}
				
				// success
				if( (observer.isUnsubscribed()) == true ) {
					return;
				}
				observer.onNext(oTracks);
				observer.onCompleted();
			}
		});				
	}
	
	public Observable<SDIPlaylist> renamePlaylist(final Long playlistId, final String newName) {
		return Observable.create(new Observable.OnSubscribe<SDIPlaylist>() {
			@Override public void call(Subscriber<? super SDIPlaylist> observer) {
				// check exists with name
				if(SDIPlaylist.getPlaylistForName(newName) != null) {
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					observer.onError(new PlaylistExistsWithNameException());
					return;
				}
				
				// Because of &&, the last-modified timestamp is written only when the rename
				// succeeded. Either step returning false leads to PlaylistDatabaseException.
				boolean bSuccess = SDIPlaylist.updatePlaylistName(mDbHelper.getWritableDatabase(), playlistId, newName)
						   && SDIPlaylist.updateLastModifiedTimestamp(mDbHelper.getWritableDatabase(), playlistId, Calendar.getInstance());
				
				// check successful			
				if( (observer.isUnsubscribed()) == true ) {
					return;
				}
				if(bSuccess == false) {			
					observer.onError(new PlaylistDatabaseException());
					return;
				}
				
				// fetch updated
				SDIPlaylist result = SDIPlaylist.getPlaylistForName(newName);
				if( (observer.isUnsubscribed()) == true ) {
					return;
				}
				observer.onNext(result);
				observer.onCompleted();
			}
		});
	}
	
	public Observable<SDIPlaylist> removePlaylistTrack(final Long playlistId, final Long playlistTrackId) {
		return Observable.create(new Observable.OnSubscribe<SDIPlaylist>() {
			@Override public void call(Subscriber<? super SDIPlaylist> observer) {
				// remove playlist track
				boolean bSuccess = SDIPlaylistTrack.deletePlaylistTrack(mDbHelper.getWritableDatabase(), playlistTrackId)
						   && SDIPlaylist.updateLastModifiedTimestamp(mDbHelper.getWritableDatabase(), playlistId, Calendar.getInstance())
						   && SDIPlaylist.updateTrackCount(mDbHelper.getWritableDatabase(), playlistId);

				// check successful			
				if( (observer.isUnsubscribed()) == true ) {
					return;
				}
				if(bSuccess == false) {			
					observer.onError(new PlaylistDatabaseException());
					return;
				}
				
				// fetch updated
				SDIPlaylist result = SDIPlaylist.getPlaylistForId(playlistId);
				if( (observer.isUnsubscribed()) == true ) {
					return;
				}
				observer.onNext(result);
				observer.onCompleted();
			}
		});
		
	}
	
	public Observable<Boolean> isTrackFormatFlacOnly(final long trackId) {
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override public void call(Subscriber<? super Boolean> observer) {
				// Unlike the list readers above, any exception thrown by the query is caught and
				// forwarded to onError, but only while the subscriber is still subscribed.
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// ask
					boolean result = SDITrackFormat.isFormatFlacOnlyForTrackId(mDbHelper.getReadableDatabase(), trackId);
					
					// success	
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(result);
					}
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			} 
		});
	}

	public Observable<List<SDIPlaylist>> getPlaylists() {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlaylist>>() {
			@Override public void call(Subscriber<? super List<SDIPlaylist>> observer) {
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// ask
					ArrayList<SDIPlaylist> result = SDIPlaylist.getAllCurrentUndeletedUserPlaylists(mDbHelper.getReadableDatabase());
									
					// success
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(result);
					}
					
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			} 
		}); 
	}

	public Observable<List<SDIPlayableItem>> getRecentlyDownloadedTracks() {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableItem>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableItem>> observer) {
				// The maximum number of recently downloaded tracks to fetch
				int MAX_DOWNLOADED_TRACKS = 50;
				
				// get all recently downloaded tracks
				List<SDIPlayableItem> result = new ArrayList<SDIPlayableItem>();
				Cursor oCursor = SDITrack.getRecentlyDownloadedTracksCursor(mDbHelper.getReadableDatabase(), MAX_DOWNLOADED_TRACKS);
				try {
					oCursor.moveToFirst();
					while(oCursor.isAfterLast() == false) {
						// real or fallback shareUrl
						String shareable = TextUtils.isEmpty(oCursor.getString(13)) == false? oCursor.getString(13): null;
						if(TextUtils.isEmpty(shareable) == true) {
							shareable = SDITrack.getTrackShareUrlFromRelease(oCursor.getString(10), Integer.toString(oCursor.getInt(14)));
						}
						
						// skip not cached server tracks
						SDITrack.CacheState cacheState = SDITrack.CacheState.parse(oCursor.getString(15), SDITrack.CacheState.NO_TRACK_CACHED);
						if(cacheState.isStreamTrackCachedOrHigher() == false) {   
							oCursor.moveToNext();
							continue;
						}
						
						// tagged track release date
						Date date = new Date(0);						
						
						// is streamable
						boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(oCursor.getInt(20));						
						
						// add to result list					
						result.add(new SDIServerPlayQueueItem(oCursor.getLong(0), oCursor.getLong(1), oCursor.getString(2), oCursor.getString(11), oCursor.getString(12), cacheState, oCursor.getLong(3), oCursor.getLong(4), oCursor.getString(16), oCursor.getLong(17), oCursor.getLong(9), oCursor.getString(6), oCursor.getString(8), shareable, date, oCursor.getInt(oCursor.getColumnIndex("sdirelease_available")) != 0, isStreamable));
						oCursor.moveToNext();
					}
				} finally {
					oCursor.close();
				}
				
				// success
				if( (observer.isUnsubscribed()) == true ) {
					return;
				}
				observer.onNext(result);
				observer.onCompleted();
			}
		});						
	}
	
	public Observable<Boolean> deleteTracks(final long[] trackIds) {
		// The deletion runs in SDIDeleteTracksJob, with the track ids packed into its bundle. The
		// Boolean comes from the job observable.
		return JRXJobObservable.create(new SDIDeleteTracksJob(SDIApplication.getApplication().getApplicationContext()), SDIDeleteTracksJob.buildTrackBundle(trackIds));
	}
	
    public Observable<SDIVoiceSearchState> getVoiceSearchState() {
        return Observable.create(new Observable.OnSubscribe<SDIVoiceSearchState>() {
            @Override public final void call(Subscriber<? super SDIVoiceSearchState> observer) {
                // validate
                if( (observer.isUnsubscribed()) == true ) {
                    return;
                }
                
                // check for user logged in
                if(SDIShopHelper.isUserLoggedIn(mModel) == false) {
                	if(observer.isUnsubscribed() == false) {
                		observer.onNext(SDIVoiceSearchState.USER_NOT_LOGGED_IN);
                	}
                	if(observer.isUnsubscribed() == false) {
                		observer.onCompleted();
                	}
                	return;
                }
                
                // check for some local Locker content
                Cursor oTrackCursor = SDITrack.getAllTracksCursor(mDbHelper.getReadableDatabase(), 20, mModel.getPreferencesModel().getShowLocalMusic(), true);
                boolean hasLockerContent = oTrackCursor != null && oTrackCursor.getCount() != 0;
                if(oTrackCursor != null) {
                	oTrackCursor.close();
                }
                if(hasLockerContent == false) {
                	if(observer.isUnsubscribed() == false) {
                		observer.onNext(SDIVoiceSearchState.NO_LOCAL_CONTENT_AVAILABLE);
                	}
                	if(observer.isUnsubscribed() == false) {
                		observer.onCompleted();
                	}
                	return;
                }
                
                // ready for search
                if(observer.isUnsubscribed() == false) {
                	observer.onNext(SDIVoiceSearchState.SEARCHABLE);
                }
                if(observer.isUnsubscribed() == false) {
                	observer.onCompleted();
                }
                return;
            }
        });
    }
	
	public Observable<List<SDIPlayableItem>> getLockerTracksForQuery(final String query) {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableItem>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableItem>> observer) {
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// prepare result
					SQLiteDatabase db = mDbHelper.getReadableDatabase();
					List<SDIPlayableItem> results = new ArrayList<SDIPlayableItem>();
					
					// query for tracks						
					final JSATuple<String, String[]> oQuery = SDITrack.getSearchAllTracksQueryString(query, mModel.getPreferencesModel().getShowLocalMusic(), mModel.getYourMusicModel().isShowOnDeviceOnly());
					// A null query tuple means no query is run, and an empty cursor is treated the
					// same way. Both cases fall through to emitting an empty list.
					Cursor oCursor = oQuery != null? db.rawQuery(oQuery.getA(), oQuery.getB()): null;				
					if(oCursor != null && oCursor.getCount() <= 0) {
						oCursor = null;
					}
					
					// check safe 
					if(oCursor != null) {			
						try {
							// enumerate
							oCursor.moveToFirst();
							while(oCursor.isAfterLast() == false) {
								// skip video tracks
								if(SDITrackUtil.isAudioTrack(oCursor.getString(oCursor.getColumnIndex("track_media_type")))) {
									// extract
									int trackType = oCursor.getInt(5);
									final SDITrack.CacheState cacheState = SDITrack.CacheState.parse(oCursor.getString(oCursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);
									// Track type 0 marks a server track, which carries cache
									// state, release date, share URL, availability and
									// streamability. Any other type becomes a local item with
									// fewer fields.
									boolean isServerTrack = trackType == 0;
									Date date = SDIRelease.getReleaseDate(oCursor.getString(12));
									boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(oCursor.getInt(21));						
									
									// append
									SDIPlayQueueItem result;
									if(isServerTrack == true) {
										result = new SDIServerPlayQueueItem(oCursor.getLong(0), oCursor.getLong(1), oCursor.getString(2), oCursor.getString(16), oCursor.getString(17), cacheState, oCursor.getLong(3), oCursor.getLong(4), oCursor.getString(6), oCursor.getLong(10), oCursor.getLong(14), oCursor.getString(9), oCursor.getString(8), oCursor.getString(18), date, oCursor.getInt(oCursor.getColumnIndex("sdirelease_available")) != 0, isStreamable);
									} else {
										result = new SDILocalPlayQueueItem(oCursor.getLong(0), oCursor.getLong(1), oCursor.getString(2), oCursor.getString(17), oCursor.getLong(3), oCursor.getLong(4), oCursor.getString(6), oCursor.getLong(10), oCursor.getString(9));
									}
									results.add(result);
									
									// defense
									if( (observer.isUnsubscribed()) == true ) {
										return;
									}
								}
								oCursor.moveToNext();
							}
						} finally {
							oCursor.close();
						}
					}	
					
					
					// success
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(results);
					}
					
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			}

		});	 
	}
	
	public Observable<List<SDIPlayableItem>> getLockerTracksForArtistQuery(final String query) {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableItem>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableItem>> observer) {
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// prepare result
					SQLiteDatabase db = mDbHelper.getReadableDatabase();
					List<SDIPlayableItem> results = new ArrayList<SDIPlayableItem>();
					
					// query for tracks						
					Cursor oCursor = SDIArtist.getSearchDisplayableArtistsCursor(db, query, mModel.getPreferencesModel().getShowLocalMusic(), mModel.getYourMusicModel().isShowOnDeviceOnly());
					try {
						// When there are no matching artists, this method completes without any
						// onNext, unlike the other search methods, which emit an empty list.
						if(oCursor == null || oCursor.moveToFirst() == false) {
							if( (observer.isUnsubscribed()) == false ) {
								observer.onCompleted();
							}
							return;
						}
						
						// enumerate
						long[] ids = new long[oCursor.getCount()];
						String[] names = new String[oCursor.getCount()];
						oCursor.moveToFirst();
						while(oCursor.isAfterLast() == false) {	
							// copy
							ids[oCursor.getPosition()] = oCursor.getLong(oCursor.getColumnIndex("_id"));
							names[oCursor.getPosition()] = oCursor.getString(oCursor.getColumnIndex("name"));
							
							// move next
							oCursor.moveToNext();
						}
						
						// enumerate
						for(int i=0; i<ids.length; ++i) {
							Cursor oTracks = SDITrack.getTracksForArtistCursor(db, ids[i]);
							try {
								// An artist with no tracks is skipped. continue still runs the
								// finally block, so that artist's track cursor is closed.
								if(oTracks == null || oTracks.moveToFirst() == false || oTracks.getCount() == 0) {
									// An artist with no tracks is skipped.
									continue;
								}
								
								oTracks.moveToFirst();
								while(oTracks.isAfterLast() == false) {							
									// extract
									int trackType = oTracks.getInt(5);
									final SDITrack.CacheState cacheState = SDITrack.CacheState.parse(oTracks.getString(oTracks.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);
									boolean isServerTrack = trackType == 0;
									boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(oTracks.getInt(14));		
									
									// append
									SDIPlayQueueItem result;
									if(isServerTrack == true) {
										// Server items here take the artist id and name from the
										// artist row. They carry -1L in place of a cursor id, no
										// share URL and no date, and are always marked available.
										result = new SDIServerPlayQueueItem(oTracks.getLong(0), oTracks.getLong(1), oTracks.getString(2), oTracks.getString(9), oTracks.getString(13), cacheState, oTracks.getLong(3), oTracks.getLong(4), oTracks.getString(6), ids[i], -1L, names[i], oTracks.getString(8), null, null, true, isStreamable);
									} else {
										result = new SDILocalPlayQueueItem(oTracks.getLong(0), oTracks.getLong(1), oTracks.getString(2), oTracks.getString(13), oTracks.getLong(3), oTracks.getLong(4), oTracks.getString(6), ids[i], names[i]);
									}
									results.add(result);
									
									// defense
									if( (observer.isUnsubscribed()) == true ) {
										return;
									}
									
									oTracks.moveToNext();								
								}
							} finally {
								if(oTracks != null) {
									oTracks.close();
								}
							}
						}
					} finally {
						if(oCursor != null) {
							oCursor.close();
						}
					}
					
					// success
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(results);
					}
					
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			}
		});	 
	}
	
	public Observable<List<SDIPlayableItem>> getLockerTracksForAlbumQuery(final String query) {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableItem>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableItem>> observer) {
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// prepare result
					SQLiteDatabase db = mDbHelper.getReadableDatabase();
					List<SDIPlayableItem> results = new ArrayList<SDIPlayableItem>();
					
					// query for tracks						
					Cursor oCursor = null;
					// When no query string is built, the cursor stays null and an empty list is
					// emitted.
					JSATuple<String, String[]> oQuery = SDIRelease.getSearchAllReleasesQueryString(query, mModel.getPreferencesModel().getShowLocalMusic(), mModel.getYourMusicModel().isShowOnDeviceOnly());
					if(oQuery != null) {
						oCursor = db.rawQuery(oQuery.getA(), oQuery.getB());
					}
					if(oCursor != null && oCursor.getCount() <= 0) {
						oCursor = null;
					}
					
					// check safe
					if(oCursor != null) {
						try {
							// enumerate
							oCursor.moveToFirst();
							while(oCursor.isAfterLast() == false) {							
								// get tracks for release							
								List<SDITrack.TaggedTrack> tracks = SDITrack.getDirectTracksForRelease(db, oCursor.getLong(3));							
								Date date = SDIRelease.getReleaseDate(oCursor.getString(11));
								for(SDITrack.TaggedTrack t: tracks) {
									boolean isServerTrack = t.getTrackType() == 0;
									SDITrack.CacheState cacheState = t.getCacheState();
									// As in the other searches, track type 0 picks a server item
									// and any other value picks a local one. Both take column 0 of
									// the release row, and server items also take column 12.
									SDIPlayQueueItem item = isServerTrack? new SDIServerPlayQueueItem(t.get_id(), t.getTrackSdiId(), t.getTitle(), t.getVersion(), t.getTrackMediaType(), cacheState, t.getReleaseId(), t.getReleaseSdiId(), oCursor.getString(0), -1L, -1L, t.getArtistName(), oCursor.getString(12), t.getDisplayShareUrl(), date, true, t.isStreamable()): new SDILocalPlayQueueItem(t.get_id(), t.getSdiId(), t.getTitle(), t.getTrackMediaType(), t.getReleaseId(), t.getReleaseSdiId(), oCursor.getString(0), oCursor.getLong(2), t.getArtistName());
									results.add(item);
								}							
								
								// defense
								if( (observer.isUnsubscribed()) == true ) {
									return;
								}
								
								oCursor.moveToNext();
							}
						} finally {
							oCursor.close();
						}
					}
					
					// success
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(results);
					}
					
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			}			
		});					 				
	}
	
	public Observable<List<SDIPlayableItem>> getLockerTracksForPlaylistQuery(final String query) {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableItem>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableItem>> observer) {
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// prepare result
					SQLiteDatabase db = mDbHelper.getReadableDatabase();
					List<SDIPlayableItem> results = new ArrayList<SDIPlayableItem>();
					
					// query for tracks						
					SDIDataPlaylistCursor oCursor = SDIPlaylist.getPlaylistsForSearch(db, query);				
					// A null cursor emits an empty list and completes.
					if(oCursor == null) {
						// success							
						if( (observer.isUnsubscribed()) == false ) {					
							observer.onNext(results);						
						}
						if( (observer.isUnsubscribed()) == false ) {
							observer.onCompleted();
						}
						return;
					}
					
					// safe check
					try {
						// enumerate
						oCursor.moveToFirst();
						while(oCursor.isAfterLast() == false) {
							// get tracks for playlist
							SDIPlaylist playlist = new SDIDataPlaylist(oCursor).toDatabasePlaylist();
							SDIDataPlaylistTrackCursor trackCursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(SDIApplication.getApplication().getApplicationContext(), mDbHelper.getReadableDatabase(), playlist.getId(), mModel.getPreferencesModel().getShowLocalMusic(), mModel.getYourMusicModel().isShowOnDeviceOnly());
							try {
								trackCursor.moveToFirst();
								while(trackCursor.isAfterLast() == false) {
									results.add(trackCursor.getPlayablePlaylistTrack());
									trackCursor.moveToNext();
								}
							} finally {
								trackCursor.close();
							}
							
							// move to next
							oCursor.moveToNext();	
						}
					} finally {
						oCursor.close();
					}
					
					// success
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(results);
					}
					
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			}
		});	 	
	}
	
	public Observable<List<SDIPlayableItem>> getLockerTracksForRandomPlaylistQuery() {
		return Observable.create(new Observable.OnSubscribe<List<SDIPlayableItem>>() {
			@Override public void call(Subscriber<? super List<SDIPlayableItem>> observer) {
				// The maximum number of tracks to return for the shuffle playlist
				final int MAX_TRACKS = 50;
				
				try {
					// defense					
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// prepare result
					SQLiteDatabase db = mDbHelper.getReadableDatabase();
					List<SDIPlayableItem> results = new ArrayList<SDIPlayableItem>();
					
					// query for tracks						
					Cursor oCursor = SDITrack.getAllAudioTracksCursor(db, mModel.getPreferencesModel().getShowLocalMusic(), true);				
					// An empty cursor is treated like a null one, so an empty list is emitted.
					if(oCursor != null && oCursor.getCount() <= 0) {
						oCursor = null;
					}
					
					// safe check
					if(oCursor != null) {
						// enumerate
						List<Integer> indices = getRandomPlaylistIndices(oCursor.getCount() <= MAX_TRACKS? oCursor.getCount(): MAX_TRACKS, oCursor.getCount());
						try {											
							for(int i=0; i<indices.size(); ++i) {
								// The indices are distinct, so no row is visited twice. Picked
								// rows that are not audio are dropped, which can leave fewer than
								// the sample size.
								oCursor.moveToPosition(indices.get(i));
								if(SDITrackUtil.isAudioTrack(oCursor.getString(oCursor.getColumnIndex("track_media_type")))) {
									// extract
									int trackType = oCursor.getInt(5);
									final SDITrack.CacheState cacheState = SDITrack.CacheState.parse(oCursor.getString(oCursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);
									boolean isServerTrack = trackType == 0;
									Date date = SDIRelease.getReleaseDate(oCursor.getString(12));
									boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(oCursor.getInt(21));						
									
									// append
									SDIPlayQueueItem result;
									if(isServerTrack == true) {
										result = new SDIServerPlayQueueItem(oCursor.getLong(0), oCursor.getLong(1), oCursor.getString(2), oCursor.getString(16), oCursor.getString(17), cacheState, oCursor.getLong(3), oCursor.getLong(4), oCursor.getString(6), oCursor.getLong(10), oCursor.getLong(14), oCursor.getString(9), oCursor.getString(8), oCursor.getString(18), date, oCursor.getInt(oCursor.getColumnIndex("sdirelease_available")) != 0, isStreamable);
									} else {
										result = new SDILocalPlayQueueItem(oCursor.getLong(0), oCursor.getLong(1), oCursor.getString(2), oCursor.getString(17), oCursor.getLong(3), oCursor.getLong(4), oCursor.getString(6), oCursor.getLong(10), oCursor.getString(9));
									}
									results.add(result);
									
									// defense
									if( (observer.isUnsubscribed()) == true ) {
										return;
									}
								}
							}							
						} finally {
							oCursor.close();
						}
					}
					
					// success
					if( (observer.isUnsubscribed()) == false ) {
						observer.onNext(results);
					}					
					if( (observer.isUnsubscribed()) == false ) {
						observer.onCompleted();	
					}				
				} catch(Exception ex) {
					if( (observer.isUnsubscribed()) == false ) {
						observer.onError(ex);	
					}
				}
			}	
			
			/**
			 * Returns a list of indices of length 'size' that provide distinct values between 0 and 'range'.
			 */
			private List<Integer> getRandomPlaylistIndices(final int size, final int range) {
				// Indices are drawn one at a time, each avoiding those already chosen. size must
				// not exceed range, or nextInt would get a bound of zero or less and throw; the
				// caller's min keeps to this.
				List<Integer> nums = new ArrayList<Integer>(size);

				for (int i = 0; i < size; i++) {
					nums.add(getNextRandomIndex(nums, range));
				}

				return nums;
			}

			/**
			 * Returns a random index below 'range' that is not already in 'previous'.
			 */
			private int getNextRandomIndex(List<Integer> previous, final int range) {
				int num;
				List<Integer> prev = new ArrayList<Integer>(previous);

				// Subtract previous from range so we don't get repeated numbers.
				int newrange = range - prev.size();
				final Random generator = new Random();
				num = generator.nextInt(newrange);

				// Step past indices that are already taken
				Collections.sort(prev);
				for (int i = 0; i < prev.size(); i++) {
					// Walking the taken indices in ascending order shifts num past each one at or
					// below it. With range 5 and taken [1, 3], the draw is 0..2: 0 stays 0, 1
					// becomes 2, and 2 becomes 3 and then 4, giving only the free slots 0, 2 and
					// 4.
					if (prev.get(i) <= num) {
						num += 1;
					}
				}
				return num;
			}
		});	 	
	}
	
	public Observable<Void> clearShopCache() {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override public void call(Subscriber<? super Void> observer) {
				try {
					// The image, Volley and database caches are cleared first, then the shop
					// model's flags and sections and the network hub's merchandising sink are
					// reset.
					Context context = SDIApplication.getApplication().getApplicationContext();
					
					// clear the image loader cache
					mImageLoader.clearCache(context);
			    	 
					// clear the volley cache			
					Cache volleyCache = mRequestQueue.getCache();
					volleyCache.clear();
					
					// wipe the shop cache database table
					SQLiteDatabase database = mDbHelper.getWritableDatabase();
					mDbHelper.wipeShopCacheDatabaseTables(database, false);
					
					// reset model values
					mModel.getShopHomeModel().clearHasRequestedSectionReleases();
					mModel.getShopHomeModel().clearIsRequestingSectionReleases();
					mModel.getShopHomeModel().clearSectionReleases();
					
					// clear network hub merchandising sink
					mNetworkHub.clearMerchandisingSink();
					
					// notify
					mModel.getShopHomeModel().dispatchShopCacheCleared();
					
					// success
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					
					// Only completion is emitted, because the stream type is Void and carries no
					// value.
					observer.onCompleted();
				} catch(Exception ex) {
					// A failure at any step stops the remaining steps, leaving earlier caches
					// cleared and later ones untouched, and is reported through onError.
					if( (observer.isUnsubscribed()) == true ) {
						return;
					}
					observer.onError(ex);
				}				
			}			
		});
	}
}
