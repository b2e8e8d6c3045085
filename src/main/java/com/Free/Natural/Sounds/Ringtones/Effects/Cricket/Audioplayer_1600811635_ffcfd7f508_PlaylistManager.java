/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each step records a
 * PlaylistStatus twice, in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read progress from any context. Results go out as local
 * broadcasts carrying the filename, the playlist id or a status name, and AudioService is told
 * when a load or an expand succeeds. A cancel intent is caught in onStartCommand, before it is
 * queued, and flags the running job. The static currentPlaylist is what EXPAND and SAVE act on.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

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

public class Audioplayer_1600811635_ffcfd7f508_PlaylistManager extends IntentService
{
	/**
	 * Actions for start intents and for outgoing broadcasts; STATUS is the extra that carries a
	 * PlaylistStatus name in not-loaded and error broadcasts.
	 */
	public static final String LOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.action.LOAD",
		EXPAND = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.action.EXPAND",
		SAVE = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.action.SAVE",
		CANCEL_LOADING_OR_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.action.CANCEL", 
		PLAYLIST_LOADED_EXPANDED_OR_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED_OR_EXPANDED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.broadcast.PLAYLIST_EXPANDED", PLAYLIST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.broadcast.PLAYLIST_SAVED", ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager.broadcast.ERROR", STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra keys; the four resource-id extras must each name a string-array resource, read
	 * only by EXPAND.
	 */
	public static final String FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.FILES_RES_ID",
		TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.FILENAME",
		PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.PLAYLIST_ID",
		SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private preferences file whose "STATUS" key mirrors the status field.
     */
    private static final String PREFS_NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Cricket.Audioplayer_1600811635_ffcfd7f508.PlaylistManager";

	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.FileTask playlistLoader;
	private volatile Playlist.Builder expandLoader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever assigned true, in onStartCommand, and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;

	// Status queries backed by the shared preferences.
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as saving too, since an expand can be followed by a save in the same job.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, since an expand also produces a new playlist.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}



	public static String getPrefix(){
		return PREFS_NAME + ".";
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1600811635_ffcfd7f508_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the age check, so a file of any age is accepted.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audioplayer_1600811635_ffcfd7f508_PlaylistManager()
	{
		super("Audioplayer_1600811635_ffcfd7f508_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, cancelled, failed
	 * or too old. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING; a cancelled or failed
	 * task leaves it at LOADING. Example: max age 86,400,000 ms and a file timestamp 90,000,000 ms
	 * before the start gives an age above the limit, so STALE and null. A timestamp later than the
	 * start gives a negative age, which is also stale unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
		playlistLoader = new Playlist.FileTask();
		if(playlistLoader != null)
		{
			try
			{
				// Sampled before the load, so the age is measured from when loading began.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.FileTask.State.FAILED)
				{
					long playlistAgeMillis = currentTimeMillis - playlistLoader.timestamp;
					if(maxPlaylistAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxPlaylistAgeMillis))
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before the broadcast sent by
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException ex)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				playlist = null;
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * A null playlist or a null or empty filename skips the write; that case, like an IOException,
	 * falls through to ERROR_SAVING and an ERROR broadcast. On success the status is SAVED and a
	 * PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// While the status is SAVING, onDestroy leaves this task alone so the write can
			// finish.
			playlistLoader = new Playlist.FileTask(playlist);
			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);			
					return;
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the broadcasts of this instance; the preference copy feeds the static
		// queries.
		this.status = status;
		saveStatus("STATUS", status);	
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Only a pending or running file task is marked cancelled, and never during a save.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.state == Playlist.FileTask.State.PENDING || playlistLoader.state == Playlist.FileTask.State.RUNNING))
		{
			playlistLoader.state = Playlist.FileTask.State.CANCELLED;
		}

		if(expandLoader != null && (expandLoader.state == Playlist.Builder.State.PENDING || expandLoader.state == Playlist.Builder.State.RUNNING))
		{
			expandLoader.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time, in arrival order, on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra, the limit defaults to a day.
				final long maxPlaylistAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

					// A cancel from the flag, the file task or the builder reports
					// CANCELLED_LOADING through an ERROR broadcast rather than a not-loaded one.
					if(!cancelled && 
						(playlistLoader == null || !playlistLoader.isCancelled()) && 
						(expandLoader == null || !expandLoader.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOADED_EXPANDED_OR_SAVED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can read it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra(FILENAME, filename);
								broadcast.putExtra(PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// The STATUS extra, such as STALE or NOT_FOUND, lets receivers tell
							// why nothing loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_OR_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(STATUS, status.name());
							broadcast.putExtra(FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist current = currentPlaylist;
				if(current != null)
				{
					final String currentId = current.id;

					String filename;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					boolean saveAfterExpanding;
					Resources res;

					// The four arrays are read together and passed in matching order to addTracks.
					final int filesRes = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(FILENAME);
					// Saving needs a non-empty filename; a null filename still counts here, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) : false);

					// A cancel that arrives before building stops the job without touching the
					// builder.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if(current != null && (res = getResources()) != null)
					{
						// The new playlist keeps the current id and name, and settings, options,
						// metadata and extras are carried over from the current playlist.
						expandLoader = new Playlist.Builder(current.id, current.name);
						if(expandLoader != null)
						{
							files = res.getStringArray(filesRes);
							titles = res.getStringArray(titlesRes);
							descriptions = res.getStringArray(descriptionsRes);
							trackTypes = res.getStringArray(trackTypesRes);

							expandLoader.settings = current.settings;
							expandLoader.options = current.options;
							expandLoader.metadata = current.metadata;
							expandLoader.extras = current.extras;
							playlist = expandLoader.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}

					// Checked after build, so a cancel during building wins over any result.
					if(expandLoader != null && expandLoader.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					}
					else
					{
						if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Order is status EXPANDED, then AudioService, then the broadcast,
							// then the optional save, which moves the status on to SAVING and then
							// SAVED or ERROR_SAVING.
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}

							if(saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentId);
						}
					}
				}
				else
				{
					// With no current playlist, there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(SAVE.equals(action))
			{
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
			else if(CANCEL_LOADING_OR_EXPANDING.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * job already running in onHandleIntent. The cancel intent is still passed to super and
	 * queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && 
			CANCEL_LOADING_OR_EXPANDING.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(playlistLoader != null)
			{
				playlistLoader.state = Playlist.FileTask.State.CANCELLED;
			}

			if(expandLoader != null)
			{
				expandLoader.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Status comes from the field; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if(filename != null)
		{
			intent.putExtra(FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Sent only after save returns without an exception.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(FILENAME, filename);

		broadcastManager.sendBroadcast(intent);		
	}
}
