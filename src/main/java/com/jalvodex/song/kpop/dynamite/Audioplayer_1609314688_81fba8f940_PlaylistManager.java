/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: load, expand and
 * save requests arrive as intents. Each outcome is reported by a local broadcast, and the status
 * name is also written to shared preferences, so other components can poll it through the static
 * getters. A cancel intent is handled in onStartCommand on the main thread, where it flags the
 * running loader or expander while onHandleIntent is still busy. The latest loaded or expanded
 * playlist is kept in a static field that expand and save both read, so a load or
 * setCurrentPlaylist must come first.
 */
package com.jalvodex.song.kpop.dynamite;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609314688_81fba8f940_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. broadcastError and the not-loaded broadcast send its name, so the
	 * specific status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this, and nothing shown resets it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy write its state field
	 * directly from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * accessors below; replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audioplayer_1609314688_81fba8f940_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1609314688_81fba8f940_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is still initializing or loading is marked cancelled, except while the
		// status is SAVING, because savePlaylist reuses the same field for its save.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.state == Playlist.PlaylistLoader.LoaderState.INITIALIZED ||
						loader.state == Playlist.PlaylistLoader.LoaderState.LOADING))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.state == Playlist.PlaylistExpander.ExpanderState.INITIALIZED ||
						expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs before super queues the intent, so it reaches work already running on the
			// worker thread; the cancel intent is still queued and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports the load while it
				// runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day; createLoadIntent passes MAX_AGE_MILLISECS_ANY,
				// which is 0 and turns the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a cancel that arrived mid-load wins over any result
				// and is reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(ACTION_PLAYLIST_LOADED);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						outgoingIntent.putExtra(EXTRA_FILENAME, filename);
						outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outgoingIntent);
					}
					return;
				}
				// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, also
				// when the loader ended FAILED without throwing.
				Intent outgoingIntent = new Intent();
				outgoingIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outgoingIntent.putExtra(EXTRA_STATUS, status.name());
				outgoingIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(outgoingIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands the current playlist rather than one named in the intent, so a load must
				// have succeeded before.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = playlist.id;

				// Each id defaults to 0, which is not a valid resource id, so getStringArray
				// throws Resources.NotFoundException unless all four extras are supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename other than the empty string. A null
				// filename passes this test, but savePlaylist then refuses it and reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is seeded with the current playlist's tracks,
							// descriptions, titles and types; expand then receives the four
							// resource arrays, and build returns the playlist that results.
							expander.tracks = playlist.tracks;
							expander.descriptions = playlist.descriptions;
							expander.titles = playlist.titles;
							expander.trackTypes = playlist.trackTypes;
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expansion, so a cancel that arrived while expand ran is reported
				// instead of any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out and before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(outgoingIntent);
					}
					if (save) {
						// Uses the filename from the expand intent and runs on the same worker
						// thread, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing and the
	 * file is not too old. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set.
	 * On cancel the status stays LOADING, and onHandleIntent replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try
			{
				// Taken before load starts, so the age is measured from the start of the request.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (! loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
					long age = timestamp - loader.timestamp;
					// With maxAgeMillis one day (86,400,000) and a file timestamp two days back,
					// age is 172,800,000 and the playlist is STALE. A negative age, where the
					// stored timestamp is later than now, is also STALE. A maxAgeMillis of 0
					// accepts any age.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast; only a successful save returns early.
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) try
		{
			// Set again here because the expand path calls this method directly, without going
			// through the SAVE action.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			return;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Every status change goes through here, so the in-memory field and the persisted copy
		// stay in step.
		status = newStatus;
		persistStatus(PERSISTENT_STATUS_KEY, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences sharedPreferences = getSharedPreferences("com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)	{
				editor.putString(key, newStatus.name());
				// commit writes before returning, so another component calling getStatus sees the
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads only the persisted value, so it needs no running service; it is UNKNOWN when
		// nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PERSISTENT_STATUS_KEY)) {
			final String statusString = sharedPreferences.getString(PERSISTENT_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Builds a load request for starting this service, with MAX_AGE_MILLISECS_ANY, so the file
		// is accepted however old it is.
		Intent intent = new Intent(Audioplayer_1609314688_81fba8f940_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1609314688_81fba8f940_PlaylistManager.class);
		intent.putExtra(Audioplayer_1609314688_81fba8f940_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1609314688_81fba8f940_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1609314688_81fba8f940_PlaylistManager.MAX_AGE_MILLISECS_ANY);
		return intent;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so callers set the specific error status first; the
		// filename and id are added only when not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static final String EXTRA_FILENAME = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.jalvodex.song.kpop.dynamite.PlaylistManager.extra.STATUS";

	public static final String PERSISTENT_STATUS_KEY = "STATUS";
	/**
	 * 0 turns the age check off, because loadPlaylist compares the age only against a positive
	 * maximum.
	 */
	public static final long MAX_AGE_MILLISECS_ANY = 0;
	public static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * Every ACTION_ constant below starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.";

	public static final String ACTION_LOAD = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.jalvodex.song.kpop.dynamite.Audioplayer_1609314688_81fba8f940.PlaylistManager.broadcast.ERROR";

}
