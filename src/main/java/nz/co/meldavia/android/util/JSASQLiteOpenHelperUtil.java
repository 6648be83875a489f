package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSASQLiteOpenHelper;

/**
 * Utility methods and configurations used by JSASQLiteOpenHelper to control
 * how its databases are opened and/or created.
 *
 */
public class JSASQLiteOpenHelperUtil
{
	/**
	 * Copies the database asset of the given config to the database location.
	 * If no single asset file exists, a split asset is looked for instead
	 * (see {@link #copySplitDatabaseAsset}).
	 *
	 * @return the opened database, or null if the asset could not be copied
	 */
	public static SQLiteDatabase copyDatabaseAsset(
			DatabaseContextWrapper wrapper,
			ImportFromAssetsConfigImpl impl,
			String name,
			int version,
			CursorFactory cursorFactory,
			DatabaseErrorHandler handler)
	{
		try
		{
			// Declared outside the inner try so the opened stream is still in scope for the copy
			// once the existence check has passed.
			InputStream file = null;
			try
			{
				// first try for a un-split asset
				String fileName = impl.getAssetFileName() != null ? impl.getAssetFileName() : name;
				// A missing asset surfaces as FileNotFoundException, which is how this method
				// tells "no single file" apart from a real read failure.
				file = impl.getContext().getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
				if(file == null)
					throw new FileNotFoundException();
			}
			catch(FileNotFoundException ex) // try for split assets
			{
				// FileNotFoundException is caught before the outer IOException handler, so a
				// missing single asset falls through to the split lookup instead of being logged
				// as an error.
				return copySplitDatabaseAsset(wrapper, impl, name, version, cursorFactory, handler);
			}

			// ensure an empty file exists at the target location
			// (file location and name determined by SQLiteDatabase class)
			wrapper.openOrCreateDatabaseSuper(name, version, cursorFactory, handler).close();

			// The copy overwrites the empty file just created, so the path must be the one
			// openOrCreateDatabaseSuper used for the same name.
			JSAFileUtil.copyFile(file, impl.getContext().getDatabasePath(name).getPath());

			// re-open the database so it is returned in the state of the copied file
			return wrapper.openOrCreateDatabaseSuper(name, version, cursorFactory, handler);
		}
		catch(IOException ex)
		{
			// Any IOException from opening, copying or reopening ends here, and the caller gets
			// null. The empty or partly copied file is removed, so the caller's open starts afresh.
			JSALogUtil.e("error copying database asset", ex, JSASQLiteOpenHelper.class);
			impl.getContext().deleteDatabase(name);
		}
		// Null tells the caller the copy failed, so it can fall back to a normal open.
		return null;
	}

	/**
	 * Assembles a split asset file at the database location.
	 * All assets in the working directory whose names start with the asset file name
	 * are joined in sorted order. For example, the following two files:
	 * <pre>
	 * android.db00
	 * android.db01
	 * </pre>
	 * are assembled into a single database file when the asset file name is "android.db".
	 *
	 * @return the opened database, or null if no split assets were found or they could not be copied
	 */
	public static SQLiteDatabase copySplitDatabaseAsset(
			DatabaseContextWrapper wrapper,
			ImportFromAssetsConfigImpl impl,
			String name,
			int version,
			CursorFactory cursorFactory,
			DatabaseErrorHandler handler)
	{
		try
		{
			// A null working directory means the name has no folder part, and the asset root "" is
			// listed instead.
			String workingDirectory = JSAFileUtil.resolveWorkingDirectory(name);
			String assetFileName = impl.getAssetFileName() != null ? impl.getAssetFileName() : name; //determine the name of the split assets

			// determine the orderly set of split assets
			AssetManager manager = impl.getContext().getAssets();
			String[] files = manager.list(workingDirectory == null ? "" : workingDirectory);

			List<String> fileArray = JSAArrayUtil.filter(files,
					new JSAArrayUtil.FilterFunction<String>()
					{
						@Override
						public boolean filter(String s)
						{
							// Matches by prefix only, so an unrelated asset such as
							// "android.db.bak" also joins the set for "android.db".
							return s.startsWith(assetFileName);
						}
					});
			// An empty match list gives null rather than an empty database, so the caller falls
			// back to a normal open.
			if(fileArray.size() == 0)
				return null;//no files would be found
			// The pieces are joined in plain string order, so suffixes must sort the same as their
			// sequence; "db00".."db10" works but "db2" would sort after "db10".
			Collections.sort(fileArray);
			files = JSAArrayUtil.toArray(fileArray, String.class);

			// ensure an empty file exists at the target location
			// (file location and name determined by SQLiteDatabase class)
			wrapper.openOrCreateDatabaseSuper(name, version, cursorFactory, handler).close();

			// The pieces are joined into the single database path in the order given by the sorted
			// array.
			JSAFileUtil.copySplitAssetFile(impl.getContext(), files, impl.getContext().getDatabasePath(name).getPath());

			// re-open the database so it is returned in the state of the copied file
			return wrapper.openOrCreateDatabaseSuper(name, version, cursorFactory, handler);
		}
		catch(IOException ex)
		{
			JSALogUtil.e("error copying split database asset", ex, JSASQLiteOpenHelper.class);
			impl.getContext().deleteDatabase(name);
		}
		return null;
	}

	/**
	 * Base implementation of Config which holds the database settings.
	 * 
	 */
	private abstract static class ConfigImpl
		implements Config
	{
		/**
		 * The context used to open or create the database.  Guaranteed to be non-null.
		 */
		private final Context mContext;

		/**
		 * The name under which the database is stored.
		 */
		private final String mName;

		/**
		 * A factory to create cursors for the database, may be null.
		 */
		private final CursorFactory mCursorFactory;

		/**
		 * The version of the database (starting at 1).
		 */
		private final int mVersion;

		public ConfigImpl(Context context, String databaseName, int version)
		{
			this(context, databaseName, (CursorFactory) null, version);
		}

		public ConfigImpl(Context context, String databaseName, CursorFactory cursorFactory, int version)
		{
			// A null context or a version below 1 is rejected here, which backs the field
			// comments' non-null and "starting at 1" rules.
			if(context == null || version < 1)
				throw new IllegalArgumentException();
			mContext = context;
			mName = databaseName;
			mCursorFactory = cursorFactory;
			mVersion = version;
		}

		@Override
		public Context getContext()
		{
			return mContext;
		}

		@Override
		public String getName()
		{
			return mName;
		}

		@Override
		public CursorFactory getCursorFactory()
		{
			return mCursorFactory;
		}

		@Override
		public int getVersion()
		{
			return mVersion;
		}
	}

	/**
	 * Default implementation of config
	 * 
	 */
	public static class DefaultConfigImpl
		extends ConfigImpl
	{
		/**
		 * @param context to use to open or create the database
		 * @param databaseName of the database file
		 * @param version number of the database (starting at 1)
		 */
		protected DefaultConfigImpl(Context context, String databaseName, int version)
		{
			this(context, databaseName, (CursorFactory) null, version);
		}

		/**
		 * @param context to use to open or create the database
		 * @param databaseName of the database file
		 * @param cursorFactory to use for creating cursor objects, or null for the default
		 * @param version number of the database (starting at 1)
		 */
		protected DefaultConfigImpl(Context context, String databaseName, CursorFactory cursorFactory, int version)
		{
			super(context, databaseName, cursorFactory, version);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(
				DatabaseContextWrapper context,
				String name,
				int mode,
				CursorFactory factory,
				DatabaseErrorHandler handler)
		{
			// The wrapper's open is called without a config step, so no asset copy or version
			// setting happens.
			return context.openOrCreateDatabaseSuper(name, mode, factory, handler);
		}
	}

	/**
	 * Implementation of config that initialises a new database by copying a
	 * database file (single or split) from the assets.
	 * 
	 */
	public static class ImportFromAssetsConfigImpl
		extends ConfigImpl
	{
		/**
		 * The path to the asset that needs to be imported as a database file.
		 * Guaranteed to be non-null.
		 */
		protected final String mAssetFileName;

		/**
		 * Determines if this database is intended to be initialised from assets.
		 * The asset is copied only if true.
		 */
		public final boolean mInitialise;

		/**
		 * The database will be initialised from the asset.
		 * 
		 * @param context to use to open or create the database
		 * @param databaseName of the database file
		 * @param version number of the database (starting at 1)
		 * @param assetFileName path and name of the asset file that needs to be imported into the database
		 */
		protected ImportFromAssetsConfigImpl(Context context, String databaseName, int version, String assetFileName)
		{
			this(context, databaseName, (CursorFactory) null, version, true, assetFileName);
		}

		/**
		 * @param context to use to open or create the database
		 * @param databaseName of the database file
		 * @param version number of the database (starting at 1)
		 * @param initialise whether to import data from the asset to initialise the database
		 * @param assetFileName path and name of the asset file that needs to be imported into the database
		 */
		protected ImportFromAssetsConfigImpl(Context context, String databaseName, int version, boolean initialise, String assetFileName)
		{
			this(context, databaseName, (CursorFactory) null, version, initialise, assetFileName);
		}

		/**
		 * @param context to use to open or create the database
		 * @param databaseName of the database file
		 * @param cursorFactory to use for creating cursor objects, or null for the default
		 * @param version number of the database (starting at 1)
		 * @param initialise whether to import data from the asset to initialise the database
		 * @param assetFileName path and name of the asset file that needs to be imported into the database
		 */
		protected ImportFromAssetsConfigImpl(Context context, String databaseName, CursorFactory cursorFactory, int version, boolean initialise, String assetFileName)
		{
			super(context, databaseName, cursorFactory, version);
			// A null asset name is rejected, so getAssetFileName is never null for this class.
			if(assetFileName == null)
				throw new IllegalArgumentException();
			mAssetFileName = assetFileName;
			mInitialise = initialise;
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(
				DatabaseContextWrapper context,
				String name,
				int mode,
				CursorFactory factory,
				DatabaseErrorHandler handler)
		{
			// only copy the asset when the database file does not exist yet
			if(getContext().getDatabasePath(name).exists() == false && mInitialise)
			{
				// database not initialised
				SQLiteDatabase database = copyDatabaseAsset(context, this, name, mode, factory, handler);
				// The version is written straight after the copy so the helper does not treat the
				// copied file as a new database needing onCreate or onUpgrade.
				if(database != null)
					database.setVersion(getVersion());
				if(database != null)
					return database;
			}

			// fallback on default implementation
			return context.openOrCreateDatabaseSuper(name, mode, factory, handler);
		}

		/**
		 * The filename that was set at the construction of this instance.
		 */
		public String getAssetFileName()
		{
			return mAssetFileName;
		}
	}

	/**
	 * Implementation of config which uses a file path, such as one on the
	 * external storage, as the database location.
	 * 
	 */
	public static class ExternalStorageConfigImpl
		extends ConfigImpl
	{
		/**
		 * @param context to use to open or create the database
		 * @param version number of the database (starting at 1)
		 * @param folderName path of the database file
		 */
		protected ExternalStorageConfigImpl(Context context, int version, String folderName)
		{
			this(context, (CursorFactory) null, version, folderName);
		}

		/**
		 * @param context to use to open or create the database
		 * @param version number of the database (starting at 1)
		 * @param folderName path of the database file
		 */
		protected ExternalStorageConfigImpl(Context context, CursorFactory cursorFactory, int version, String folderName)
		{
			this(context, cursorFactory, version, new File(folderName));
		}

		/**
		 * @param context to use to open or create the database
		 * @param version number of the database (starting at 1)
		 * @param file the database file
		 */
		protected ExternalStorageConfigImpl(Context context, int version, File file)
		{
			this(context, (CursorFactory) null, version, file);
		}

		/**
		 * @param context to use to open or create the database
		 * @param version number of the database (starting at 1)
		 * @param file the database file
		 */
		protected ExternalStorageConfigImpl(Context context, CursorFactory cursorFactory, int version, File file)
		{
			// The full file path becomes the database name. The cursorFactory argument is not
			// passed on, so getCursorFactory returns null here.
			super(context, file.toString(), version);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(
				DatabaseContextWrapper context,
				String name,
				int mode,
				CursorFactory factory,
				DatabaseErrorHandler handler)
		{
			SQLiteDatabase database = null;
			// The overload that takes an error handler only exists from Honeycomb on.
			if(JSADeviceUtil.isHoneycomb())
				database = getContext().openOrCreateDatabase(name, mode, factory, handler);
			else
				database = getContext().openOrCreateDatabase(name, mode, factory);

			// The version is set on the database opened through the plain context, which is then
			// closed; the value returned below is a second open made through the wrapper.
			if(database != null)
			{
				database.setVersion(getVersion());
				database.close();
			}

			// fallback on default implementation
			return context.openOrCreateDatabaseSuper(name, mode, factory, handler);
		}
	}

	/**
	 * Context wrapper which hands {@link SQLiteDatabase} creation to a {@link Config}.
	 * 
	 */
	public static class DatabaseContextWrapper
		extends ContextWrapper
	{
		/**
		 * The configuration for this connection, for this wrapper.
		 */
		protected final Config mConfig;

		/**
		 * Associates the wrapper with a single connection.
		 * 
		 * @param config for the single connection to this database
		 */
		public DatabaseContextWrapper(Config config)
		{
			// The wrapper's base context is the config's context, so database paths resolve
			// against that context.
			super(config.getContext());
			mConfig = config;
		}

		/**
		 * Calls the ContextWrapper implementation of openOrCreateDatabase,
		 * passing the error handler only on Honeycomb and later.
		 */
		public SQLiteDatabase openOrCreateDatabaseSuper(String name, int mode, CursorFactory factory, DatabaseErrorHandler handler)
		{
			// Only Honeycomb and later have the ContextWrapper overload that takes a
			// DatabaseErrorHandler; earlier releases drop the handler.
			if(JSADeviceUtil.isHoneycomb())
				return super.openOrCreateDatabase(name, mode, factory, handler);
			return super.openOrCreateDatabase(name, mode, factory);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory)
		{
			// Sends the three-argument form to the four-argument one so both go through the
			// config.
			return openOrCreateDatabase(name, mode, factory, null);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory, DatabaseErrorHandler handler)
		{
			// All database opens through this wrapper go to the config, which decides whether to
			// copy, set the version or open plainly.
			return mConfig.openOrCreateDatabase(this, name, mode, factory, handler);
		}
	}

	/**
	 * Interface used to configure how a database is opened and/or created.
	 * 
	 */
	public interface Config
	{
		/**
		 * Gets the context to use to open/create the database.
		 */
		Context getContext();

		/**
		 * The cursor factory to be used for databases based on this config.
		 */
		CursorFactory getCursorFactory();

		/**
		 * Gets the name of the database file.
		 */
		String getName();

		/**
		 * The version of the database (starting at 1).
		 */
		int getVersion();

		/**
		 * Opens or creates the database.
		 * 
		 * @return the opened {@link SQLiteDatabase}, may be null.
		 */
		public SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper wrapper, String name, int mode, CursorFactory factory, DatabaseErrorHandler handler);
	}
}
