/*
 * Keeps a map of audio-source entries in an Android service, exposes it through CacheBinding, and
 * coordinates three helper services: AudioCacheLoader reads a cache file, AudioCacheSaver writes
 * one, and FileDownloader fetches audio. The service starts each helper with startService. Inner
 * receivers registered in onCreate pick up the helpers' result broadcasts, update the map and the
 * shared saving/loading state, and rebroadcast under this service's own action names. Changing
 * cache files is a two-step handshake. switchCache records a pending name and saves the current
 * file first. The saver receiver then loads the pending file whether the save succeeded, was
 * cancelled or failed. onDestroy unregisters the receivers and saves the loaded file one last
 * time.
 */
package com.alvilio.canto.som.de.passaros;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.alvilio.canto.som.de.passaros.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheBinding method forwards to the current map held in cache. Each one checks that map for
 * null first, because onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements CacheBinding {
	
	/* Actions */
	public static final String ACTION_START = "com.alvilio.canto.som.de.passaros.AudioCache.action.START";
	/**
	 * ACTION_START and ACTION_SET_ITEM are accepted by onStartCommand but do nothing there.
	 */
	public static final String ACTION_SAVE_CACHE = "com.alvilio.canto.som.de.passaros.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.alvilio.canto.som.de.passaros.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.alvilio.canto.som.de.passaros.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.alvilio.canto.som.de.passaros.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.alvilio.canto.som.de.passaros.AudioCache.action.DELETE";
	
	/* Extras for input and output */
	public static final String EXTRA_AUDIO_CACHE = "com.alvilio.canto.som.de.passaros.extra.AUDIO_CACHE";
	public static final String EXTRA_FROM_URI = "com.alvilio.canto.som.de.passaros.extra.FROM_URI";
	public static final String EXTRA_FILENAME = "com.alvilio.canto.som.de.passaros.extra.FILENAME";
	public static final String EXTRA_TO_PATH = "com.alvilio.canto.som.de.passaros.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.alvilio.canto.som.de.passaros.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.alvilio.canto.som.de.passaros.extra.AUTOPLAY";
	
	/* Output extras */
	public static final String EXTRA_STATUS = "com.alvilio.canto.som.de.passaros.extra.STATUS";
	/**
	 * Its meaning depends on the broadcast. It holds the source uri in status changes and delete
	 * errors, the message in broadcast_error, and an empty string in broadcastError.
	 */
	public static final String EXTRA_FILE = "com.alvilio.canto.som.de.passaros.extra.FILE";
	
    /* Broadcast messages */
	public static final String BROADCAST_LOADED = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DELETED = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.alvilio.canto.som.de.passaros.AudioCache.broadcast.ERROR";
	
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the cache file whose save is in flight, or an empty string. Saver broadcasts for any
	 * other name are ignored, and a second save request with this same name is skipped.
	 */
	private String savingFileName;  
	/**
	 * Name of the cache file whose load is in flight, or an empty string. It works like
	 * savingFileName, but for AudioCacheLoader.
	 */
	private String loadingFileName;  
	/**
	 * Name of the file the current map came from. An empty string means nothing has been loaded
	 * yet, so switchCache loads directly without saving first.
	 */
	private String loadedFileName = ""; 
	/**
	 * Target of a switch that is waiting for the current file's save to finish. An empty string
	 * means no switch is pending.
	 */
	private String pendingFileName = ""; 
	private StatusListener listener;
	/**
	 * Replaced wholesale by the loader's map on LOADED and set to null in onDestroy. Every
	 * forwarding method reads this field, so they act on whichever map is current.
	 */
	private CacheBinding cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
    /**
     * Each of the three saver outcomes (saved, cancelled, error) clears the save state and then
     * starts any pending switch. A failed save therefore does not block loading the next file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	
		public AudioCacheSaverReceiver() {
			super();
		}
	
		@Override
		public void onReceive(Context context, Intent in) {
	    	String action = in.getAction();
			
	    	if ("com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fn = in.getStringExtra(EXTRA_FILENAME);

                // Only one save is tracked at a time. Suppose a save of a.dat is followed by a
                // save of b.dat before it completes. savingFileName is now b.dat, so the later
                // a.dat result is dropped here.
                if ((fn != null) && (fn.equals(savingFileName))) {
                	Intent out = new Intent();
                	
                	out.setAction(BROADCAST_SAVED);
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra(EXTRA_FILENAME, fn);
                	sendBroadcast(out);
                	saving = false;
                	savingFileName = "";
                	
                	if (pendingFileName != null && pendingFileName.length() > 0) {
            			// A cache switch was waiting for this save to finish
            			loadCache(pendingFileName);
            			pendingFileName = "";
            		}
                }
	    	}
            else if ("com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {            	
            	String fn = in.getStringExtra(EXTRA_FILENAME);
            	
                if ((fn != null) && (fn.equals(savingFileName))) {
                	broadcastCancelled(fn);
                	saving = false;
                	savingFileName = "";

                	if (pendingFileName != null && pendingFileName.length() > 0) {
            			// A cache switch was waiting for this save to finish
            			loadCache(pendingFileName);
            			pendingFileName = "";
            		}
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.ERROR".equals(action)) {      
            	String fn = in.getStringExtra(EXTRA_FILENAME);
            	            	
                if ((fn != null) && (fn.equals(savingFileName))) {
                	broadcastError();
                	saving = false;
                	savingFileName = "";

                	if (pendingFileName != null && pendingFileName.length() > 0) {
            			// A cache switch was waiting for this save to finish
            			loadCache(pendingFileName);
            			pendingFileName = "";
            		}
                }
            }
		}
    }
    
    /**
     * Handles the loader's results. On success the loaded map replaces the current one; on cancel
     * or error the current map and loadedFileName stay as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	
		public AudioCacheLoaderReceiver() {
			super();
		}
	
		@Override
		public void onReceive(Context context, Intent in) {
	    	String action = in.getAction();
			
	    	if ("com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fn = in.getStringExtra(EXTRA_FILENAME);

                if ((fn != null) && (fn.equals(loadingFileName))) {
                	loadedFileName = fn;
                	// From here on, every CacheBinding call and downloader event acts on the
                	// loaded map. The previous map object is no longer referenced by this service.
                	cache = (AudioCacheMap) in.getParcelableExtra(EXTRA_AUDIO_CACHE);
                	
                	if (fn.equals(pendingFileName)) {
                		pendingFileName = "";
                	}
                	// Changing listener
                	cache.setListener(new StatusListener() {                		
                		@Override
                		public final void onStatusChanged(String fromUri, CacheState status) {
                			broadcastStatusChange(fromUri, status);
                			if (listener != null) {
                				listener.onStatusChanged(fromUri, status);
                			}
                		}
                	});
                	
                	Intent out = new Intent();
                	
                	out.setAction(BROADCAST_LOADED);
                    out.addCategory(Intent.CATEGORY_DEFAULT);
                    out.putExtra(EXTRA_FILENAME, fn);
                    sendBroadcast(out);
                    loading = false;
                    loadingFileName = "";
                }
	    	}
            else if ("com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {            	
            	String fn = in.getStringExtra(EXTRA_FILENAME);
            	
                // A cancelled or failed load does not clear pendingFileName, so a switch target
                // stays recorded.
                if ((fn != null) && (fn.equals(loadingFileName))) {
                	broadcastCancelled(fn);
                	loading = false;
                	loadingFileName = "";
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.ERROR".equals(action)) {      
            	String fn = in.getStringExtra(EXTRA_FILENAME);
            	
                if ((fn != null) && (fn.equals(loadingFileName))) {
                	broadcastError();
                	loading = false;
                	loadingFileName = "";
                }
            }
		}
    }
	
    
    /**
     * Translates FileDownloader broadcasts into CacheState changes. Events for uris the current
     * map does not contain are ignored, which covers downloads started before a cache switch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	
		public FileDownloaderReceiver() {
			super();
		}
	
		@Override
		public void onReceive(Context context, Intent in) {
	    	String action = in.getAction();
			
	    	if ("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = in.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                	if (cache.contains(fromUri)) {
	                	String toPath = in.getStringExtra(EXTRA_TO_PATH);
	
	                	cache.setStatus(fromUri, CacheState.DOWNLOADING);
	                	broadcastDownloading(fromUri, toPath);
                	}
                }
	    	}
            // Resposta de DOWNLOADED
            if ("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = in.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                	if (cache.contains(fromUri)) {
	                	String toPath = in.getStringExtra(EXTRA_TO_PATH);
	
	                	// Marking the entry downloaded makes a later download() call skip it,
	                	// unless the call is forced or the stored file has gone missing.
	                	cache.setDownloaded(fromUri, true);
	                	cache.setStatus(fromUri, CacheState.DOWNLOADED);
	                	// The autoplay flag is echoed from the intent that download() built, so
	                	// clients can tell whether playback was requested.
	                	boolean autoPlay = in.getBooleanExtra(EXTRA_AUTOPLAY, false);
	                	broadcastDownloaded(fromUri, toPath, autoPlay);
                	}
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = in.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                	if (cache.contains(fromUri)) {
	                	// A cancelled download only changes the entry's status; no broadcast of
	                	// this service's own is sent.
	                	cache.setStatus(fromUri, CacheState.CANCELLED);
                	}
                }
            }
            else if ("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = in.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                	if (cache.contains(fromUri)) {
	                	cache.setStatus(fromUri, CacheState.ERROR);
	                	String message = in.getStringExtra(EXTRA_ERROR_MESSAGE);
	                	// A non-empty downloader message is sent through broadcast_error;
	                	// otherwise the generic empty-message error is sent.
	                	if (message != null && message.length() > 0) {
	                		broadcast_error(message);
	                	}
	                	else {
	                		broadcastError();
	                	}
                	}
                }
            }
		}
    }

    /**
     * The message travels in EXTRA_FILE. The delete-failure path in deleteCachedFile uses
     * EXTRA_ERROR_MESSAGE for its text, so BROADCAST_ERROR receivers see the text in different
     * extras depending on the sender.
     */
    private void broadcast_error(String s) {
		Intent intent;
		
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, s);
        sendBroadcast(intent);
	}
    
    /**
     * Broadcast that the download of an audio file has started.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast that the audio file was downloaded.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast that the cached audio file was deleted.
     */
    private void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast that an error has occurred.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }
    
    /**
     * Broadcast that the cache status of a source has changed.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }
    
    /**
     * @return The cache item of the specified source.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
    	CacheItem result;
    	
    	if (cache != null) {
    		result = cache.getItem(fromUri);
    	} else {
    		result = CacheItem.empty();
    	}
    	return result;
    }
    
    /**
     * @return The directory where the audio files are cached.
     */
    @Override
    public final String getCacheDirectory() {
    	// With no map, the result is an empty string, not null.
    	String result = "";
    	
    	if (cache != null) {
    		result = cache.getCacheDirectory();
    	}
    	return result;
    }
    
    /**
     * @return True if the specified source is in the cache.
     */
    @Override
    public final boolean contains(String fromUri) {
    	boolean result = false;
    	
    	if (cache != null) {
    		result = cache.contains(fromUri);
    	}
    	return result;
    }
    
    /**
     * @return True if the audio file was previously downloaded.
     */
    @Override
    public final boolean isCached(String fromUri) {
    	boolean result = false;
    	
    	if (cache != null) {
    		result = cache.isCached(fromUri);
    	}
    	return result;
    }
    
    /**
     * @return The audio cache status to the specified source.
     */
    @Override
    public final CacheState getStatus(String fromUri) {
    	// With no map, every source reports CacheState.NONE.
    	CacheState result = CacheState.NONE;
    	
    	if (cache != null) {
    		result = cache.getStatus(fromUri);
    	}
    	return result;
    }
    
    /**
     * @return The file path stored for the specified source, or an empty string without a cache.
     */
    @Override
    public final String getFilePath(String fromUri) {
    	String result = "";
    	
    	if (cache != null) {
    		result = cache.getFilePath(fromUri);
    	}
    	return result;
    }
    
    /**
     * @return The temporary file path to save the downloaded audio from the specified source.
     */	
    @Override
    public final String getTempPath(String fromUri) {
    	String result = "";
    	
    	if (cache != null) {
    		result = cache.getTempPath(fromUri);
    	}
    	return result;
    }
    
    /**
     * @return The final file path to save the downloaded audio from the specified source.
     */	
    @Override
    public final String createFilePath(String fromUri) {
    	String result = "";
    	
    	if (cache != null) {
    		result = cache.createFilePath(fromUri);
    	}
    	return result;
    }
	
	/**
	 * Starts AudioCacheLoader for the given name; the result arrives through
	 * AudioCacheLoaderReceiver. Empty names, a null map and a repeat request for the load already
	 * in flight are ignored. The check is not against loadedFileName, so the file already loaded
	 * can be reloaded. A load with a new name replaces loadingFileName, and the earlier load's
	 * result is then dropped.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
		    if (cache != null) {
		    	if (!filename.equals(loadingFileName)) {
		    		Intent in = new Intent(this, AudioCacheLoader.class);
		    		
		            in.putExtra(EXTRA_FILENAME, filename);
		            loading = true;
		            loadingFileName = filename;
		            
					startService(in);
			    	// Starting the pending file directly also settles the switch, so it is no
			    	// longer pending.
			    	if (filename.equals(pendingFileName)) {
			    		pendingFileName = "";
			    	}
				}
			}
		}
	}
	
    /**
     * Example: with a.dat loaded, switchCache("b.dat") stores b.dat as pending and saves a.dat.
     * The saver's result for a.dat then calls loadCache("b.dat"). If nothing is loaded yet, the
     * new file is loaded at once with no save. Asking for the already-loaded name cancels any
     * pending switch.
     */
    public final void switchCache(String newFilename) {
    	if (newFilename.length() > 0) {
        	if (loadedFileName == null || loadedFileName.length() == 0) {
        		loadCache(newFilename);
        	}
        	else {
        		if (!newFilename.equals(loadedFileName)) {
        			// The new cache is loaded once the current one is saved
        			pendingFileName = newFilename;
        			// If a save of this same name is already in flight, saveCacheFile skips it.
        			// The completion of that earlier save still triggers the pending load.
        			saveCacheFile(loadedFileName);
        		}
        		else {
        			pendingFileName = "";
        		}
        	}
    	}
    }
    
    @Override
    public final void setListener(StatusListener item) {
    	listener = item;
    }
    
    /**
     * Sets the download progress of a audio file from a specified source.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
    	if (cache != null) {
    		cache.setProgress(fromUri, progress);
    	}
    }
    
    /**
     * Sets the download progress and the status of a audio file from a specified source.
     */
    @Override
    public final void setProgressWithStatus(String fromUri, int progress, CacheState status) {
    	if (cache != null) {
    		cache.setProgressWithStatus(fromUri, progress, status);
    	}
    }
    
    /**
     * Sets the audio cache status to the specified source.
     */
    @Override
    public final void setStatus(String fromUri, CacheState status) {
    	if (cache != null) {
    		cache.setStatus(fromUri, status);
    	}
    }
    
    /**
     * Sets the audio cache file path to the specified source.
     */
    @Override
    public final void setFilePath(String fromUri, String filePath) {
    	if (cache != null) {
    		cache.setFilePath(fromUri, filePath);
    	}
    }
    
    /**
     * Sets the audio cache download result to the specified source.
     */
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
    	if (cache != null) {
    		cache.setDownloaded(fromUri, downloaded);
    	}
    }
    
    /**
     * Only entries in DOWNLOADING get a cancel request sent to FileDownloader; QUEUED and every
     * other state are left alone. The downloader receiver's CANCELLED branch then updates the
     * entry's status.
     */
    public final void cancelDownload(String fromUri) {
		if (cache != null) {
	        if (fromUri != null && fromUri.length() > 0) {
	        	CacheState status = cache.getStatus(fromUri);

	    		if (status != CacheState.QUEUED) {
	    			if (status == CacheState.DOWNLOADING) {
						Intent in = new Intent("com.alvilio.canto.som.de.passaros.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		    	        
			            in.putExtra(EXTRA_FROM_URI, fromUri);
		    	        startService(in);
					}
				}
			}
		}
	}
    
    /**
     * Returns true when a download is started or the file is already present. It returns false
     * when there is no map, the uri is empty, or storage is not writable; in those cases the
     * entry's status is not changed.
     */
    public final boolean download(String fromUri, boolean forceDownload, boolean autoPlay) {
		boolean result = false;

		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
		        // A download starts if it is forced, if the entry is not marked cached, or if the
		        // recorded file no longer exists. Example: an entry marked downloaded whose file
		        // was removed outside the app fails the exists() check and is fetched again.
		        if (forceDownload || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists()) {
					if (CachePolicy.isStorageWritable()) {
			            cache.setStatus(fromUri, CacheState.QUEUED);

			            // Creates the cache directory before the downloader writes into it. The
			            // boolean result is ignored, and it is also false when the directory
			            // already exists.
			            new File(cache.getCacheDirectory()).mkdirs();
			            
			        	// A fresh path is stored before the intent is built, because the line that
			        	// sets EXTRA_TO_PATH reads it back from the map.
			        	cache.setFilePath(fromUri, cache.createFilePath(fromUri));

			            Intent out = new Intent(this, FileDownloader.class);
	
			            out.putExtra(EXTRA_FROM_URI, fromUri);
			            out.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
			            // Asks the server for audio. The list below names response types the
			            // downloader is told not to accept.
			            out.putExtra("com.alvilio.canto.som.de.passaros.extra.ACCEPT_HEADER", "audio/*");
			            out.putExtra(EXTRA_AUTOPLAY, autoPlay);
			            out.putExtra("com.alvilio.canto.som.de.passaros.extra.OVERWRITE", false);
			            // Responses with these MIME types are not accepted as audio
			            ArrayList<String> mList = new ArrayList<String>();
			            mList.add("text/html");
		                out.putStringArrayListExtra("com.alvilio.canto.som.de.passaros.extra.UNACCEPTABLE_MIME_TYPES", mList);
			            startService(out);
			            result = true;
			        }
				} else {
		            // The file is already on disk, so the entry becomes READY. Clients get
		            // ALREADY_IN_CACHE with the stored path instead of a download event.
		            cache.setStatus(fromUri, CacheState.READY);

		        	Intent in = new Intent();

		               in.setAction(BROADCAST_ALREADY_IN_CACHE);
		               in.addCategory(Intent.CATEGORY_DEFAULT);
		               in.putExtra(EXTRA_FROM_URI, fromUri);
		               in.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
		               in.putExtra(EXTRA_AUTOPLAY, autoPlay);
		               sendBroadcast(in);
					   result = true;
				}
			}
		}
		return result;
	}
    
    /**
     * Returns true once a cached entry is found on writable storage, before any deletion outcome
     * is known. The real outcome arrives later as BROADCAST_DELETED or BROADCAST_ERROR. If the
     * recorded file is already missing, the entry is reset at once with no broadcast. If the
     * stored path is empty, true is returned and nothing changes.
     */
    public final boolean deleteCachedFile(final String fromUri) {
		boolean result = false;

		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CachePolicy.isStorageWritable()) {
					if (cache.isCached(fromUri)) {
						result = true;
				        final String filePath = cache.getFilePath(fromUri);
						if (filePath != null && filePath.length() > 0) {
					        if (new File(filePath).exists()) {
						    	final String uri = fromUri;
						    	// DeleteFileTask deletes the file at filePath and reports success
						    	// or failure through this callback.
						    	DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() { 
					                
									@Override
					                public final void onComplete(boolean result) {
										if (result) {
											// The entry stays in the map but is marked not
											// downloaded and READY, so a later download() fetches
											// it again.
											cache.setDownloaded(uri, false);
							        		cache.setStatus(uri, CacheState.READY);
											broadcastDeleted(uri, filePath);
										} else {
											Intent in = new Intent();

											in.setAction(AudioCacheService.BROADCAST_ERROR);
											in.addCategory(Intent.CATEGORY_DEFAULT);
											// The message comes from a string resource filled with
											// the path, while EXTRA_FILE carries the source uri.
											in.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_delete_file, filePath));
											in.putExtra(EXTRA_FILE, uri);
											sendBroadcast(in);
					                	} 	
					                }
							        
					            });
					        	task.execute(filePath);
					        } else {
				        		cache.setDownloaded(fromUri, false);
				        		cache.setStatus(fromUri, CacheState.READY);
					        }
				        }
					}
				}
			}
		}
		return result;
	}

    /**
     * Broadcast that saving or loading a cache file was cancelled.
     */
    final void broadcastCancelled(String filePath) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        sendBroadcast(intent);
    }

	@Override
	public IBinder onBind(Intent in) {     
	    // Each bind gets a new ServiceBinder wrapping this service as a CacheBinding.
	    return new ServiceBinder<CacheBinding>(this);
	}

	@Override
	public void onCreate() {
	    // If cache holds the AudioCacheMap.EMPTY instance, it is replaced with a fresh map so that
	    // later setters have a real map to write to.
	    if (cache == null || cache == AudioCacheMap.EMPTY) {
	    	cache = new AudioCacheMap();
	    }
    	// Changing listener
    	cache.setListener(new StatusListener() {                		
    		@Override
    		public final void onStatusChanged(String fromUri, CacheState status) {
    			broadcastStatusChange(fromUri, status);
    			if (listener != null) {
    				listener.onStatusChanged(fromUri, status);
    			}
    		}
    	});
	    // Each receiver is registered once, guarded by its null field. onDestroy unregisters it
	    // and resets the field to null.
	    if (downloaderReceiver == null) {
		
		    IntentFilter downloaderFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.DOWNLOADED");
		    downloaderFilter.addAction("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.DOWNLOADING");
		    downloaderFilter.addAction("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.CANCELLED");
		    downloaderFilter.addAction("com.alvilio.canto.som.de.passaros.FileDownloader.broadcast.ERROR");
		    downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, downloaderFilter);                              
			}
		}
	    if (saverReceiver == null) {
		
		    IntentFilter saverFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.SAVED");
		    saverFilter.addAction("com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.CANCELLED");
		    saverFilter.addAction("com.alvilio.canto.som.de.passaros.AudioCacheSaver.broadcast.ERROR");
		    saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, saverFilter);
				// The save tracking is cleared together with registering the saver receiver, so no
				// stale file name filters out the first results.
				saving = false;
				savingFileName = "";
			}
		} 
	    
	    if (loaderReceiver == null) {
	    	
		    IntentFilter loaderFilter = new IntentFilter("com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.LOADED");
		    loaderFilter.addAction("com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.CANCELLED");
		    loaderFilter.addAction("com.alvilio.canto.som.de.passaros.AudioCacheLoader.broadcast.ERROR");
		    loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy() {
	    // Unregistering comes before the final save. The saver receiver is already gone at that
	    // point, so this instance never handles that save's result and no pending load can start.
	    if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);                    
			downloaderReceiver = null;
		}
	        
	    if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);                    
			saverReceiver = null;
			saving = false;
			// Clearing savingFileName here means the final saveCacheFile below is not skipped,
			// even when a save of the same name was still in flight.
			savingFileName = "";
		}
	    
	    if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);                    
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The map is parceled into the saver's intent while it is still referenced. Only after
		// that is it detached from the listener and released. If nothing was loaded, the empty
		// name makes this a no-op.
		saveCacheFile(loadedFileName);
	    if (cache != null) {
			cache.setListener((StatusListener)null);
	    }
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent arg0) {     
	    return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    final String action = intent.getAction();
	    
		if (action.equals(ACTION_START)) {
		}
		else if (action.equals(ACTION_SAVE_CACHE)) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);

            if ((fn == null) || (fn.length() == 0)) {
            	// A missing or empty name falls back to the default cache file name. The load
            	// branch below does the same.
            	fn = "com.alvilio.canto.som.de.passaros_cache.dat";
            }
			saveCacheFile(fn);
		}            
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fn = intent.getStringExtra(EXTRA_FILENAME);

            if ((fn == null) || (fn.length() == 0)) {
            	fn = "com.alvilio.canto.som.de.passaros_cache.dat";
            }
			loadCache(fn);
		}            
        else if (action.equals(ACTION_SET_ITEM)) {
		}
        else if (action.equals(ACTION_DOWNLOAD)) {
        	// The OVERWRITE extra becomes download()'s forceDownload argument.
        	download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra("com.alvilio.canto.som.de.passaros.extra.OVERWRITE", false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
        else if (action.equals(ACTION_DELETE)) {
        	deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
    
	    // After being killed, the service is not recreated unless new start intents arrive.
	    return Service.START_NOT_STICKY;
	}

	/**
	 * Hands a parcel of the current map to AudioCacheSaver; the outcome returns through
	 * AudioCacheSaverReceiver. A request whose name matches the save already in flight is skipped.
	 */
	private void saveCacheFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null) {
		    	if (!filename.equals(savingFileName)) {
		    		Intent in = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		    		
		            in.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
		            in.putExtra(EXTRA_FILENAME, filename);
		            saving = true;
		            savingFileName = filename;

					startService(in);
		    	}
			}
		}
	}		
}
