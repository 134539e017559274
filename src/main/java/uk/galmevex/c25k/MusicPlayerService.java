/*
 * Plays audio files from the device's shared music library for a client that binds to it in the
 * same process. When the service is created it reads every song row from MediaStore into
 * songsList. playSong then plays an entry by index, reusing a single MediaPlayer. Track completion
 * and the forward and rewind skips all move the shared current index, following the isRepeat and
 * isShuffle flags, and then call playSong again. A registered IMusicPlayerCallback is told when a
 * new song starts and when playback stops after the end of the list.
 */
package uk.galmevex.c25k;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicPlayerService extends Service implements OnCompletionListener {
    
    /**
     * Static, so other code can check whether an instance exists without binding. It is true from
     * onCreate until onDestroy.
     */
    public static boolean isServiceRunning = false;
    public static final String TAG = MusicPlayerService.class.getName();
    private MediaPlayer musicPlayer = null;
    private ArrayList<Song> songsList = new ArrayList<Song>();
    private ArrayList<Playlist> playlists = new ArrayList<Playlist>();
    /**
     * Index into songsList used by the skip and completion methods. It starts at -1, so with
     * shuffle off a first playerForward moves it to 0 and plays the first song.
     */
    private int current = -1;
    /**
     * Single listener, set by the bound client. Every notification is skipped while it is null.
     */
    private IMusicPlayerCallback callback;
    private boolean isRepeat = false;
    private boolean isShuffle = false;
    
    private MyBinder myBinder = new MyBinder();
    /**
     * Local binder: a client casts the IBinder returned by onBind and calls getService to reach
     * this instance directly, with no IPC.
     */
    public class MyBinder extends Binder {
        MusicPlayerService getService() {
            
            return MusicPlayerService.this;
        }
    }
    
    public interface IMusicPlayerCallback {
        
        public void onSongChanged(Uri uri, String artist, String trackName, int current_song);
        
        public void onStopPlaying();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        isServiceRunning = true;
        // The library is scanned once, at creation. Songs added later appear only after the
        // service is created again.
        loadMusic();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        isServiceRunning = false;
        if (musicPlayer != null) {
            musicPlayer.release();
        }
        super.onDestroy();
    }
    
    private void loadMusic() {
        ContentResolver musicResolver = getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns all columns, so the needed column indexes are looked up by
        // name below.
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);
        
        // A null cursor and an empty cursor both show the toast and leave songsList empty. Any
        // later playSong call then takes the stop branch, because 0 < 0 is false.
        if (musicCursor == null) {
            Toast.makeText(this, "No music found on your device.", Toast.LENGTH_SHORT).show();
        } else if (!musicCursor.moveToFirst()) {
            Toast.makeText(this, "No music found on your device.", Toast.LENGTH_SHORT).show();
        } else {
            int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID);
            int artistColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            // Song.albumid holds the album's id, under which LoadAlbumArt finds the art.
            int albumColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID);
            
            // A do-while, because moveToFirst has already placed the cursor on the first row.
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String artist = musicCursor.getString(artistColumn);
                long albumId = musicCursor.getLong(albumColumn);
                songsList.add(new Song(thisId, thisTitle, artist, albumId));
            } while (musicCursor.moveToNext());
            Log.d(TAG, "Found songs = " + songsList.size());
        }
        // The cursor is closed on both the empty path and the filled path.
        if (musicCursor != null) {
            musicCursor.close();
        }
    }
    
    public void playSong(int position) {
        Log.i("TAG", "playSong : ...");
        // Only the upper bound is checked here. A position at or past the end means the list is
        // used up, and playback stops.
        if (position < songsList.size()) {
            
            try {
                
                Uri trackUri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                          songsList.get(position).id);
                
                // The player is built lazily once and then reused. Its completion listener sends
                // each end of track into onCompletion. The partial wake lock keeps the CPU running
                // during playback with the screen off.
                if (musicPlayer == null) {
                    musicPlayer = new MediaPlayer();
                    musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    musicPlayer.setOnCompletionListener(this);
                    musicPlayer.setVolume(1, 1);
                    musicPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                }
                
                // reset puts the player back in the idle state, which setDataSource requires once
                // a track has been loaded. prepare is synchronous, so the calling thread waits
                // until the track is ready.
                musicPlayer.reset();
                musicPlayer.setDataSource(getApplicationContext(), trackUri);
                musicPlayer.prepare();
                musicPlayer.start();
                
                if (callback != null)
                    callback.onSongChanged(trackUri, songsList.get(position).artist, songsList.get(position).title,
                                           current);
                
            } catch (IOException e) {
                Log.d(TAG, "Exception while playing!");
                e.printStackTrace();
                
                // When a track fails to load, current goes back to 0 and no callback fires, so the
                // next forward skip tries index 1.
                current = 0;
            } catch (Exception e) {
                e.printStackTrace();
                current = 0;
            }
        } else {
            // Stopping happens only if a player exists. Setting it to null makes the next playSong
            // build a fresh one.
            if (musicPlayer != null) {
                current = 0;
                musicPlayer.release();
                musicPlayer = null;
                if (callback != null) callback.onStopPlaying();
            }
        }
    }
    
    public MediaPlayer getMusicPlayer() {
        return musicPlayer;
    }
    
    public IMusicPlayerCallback getCallback() {
        return callback;
    }
    
    public void setCallback(IMusicPlayerCallback callback) {
        this.callback = callback;
    }
    
    public ArrayList<Song> getSongsList() {
        return songsList;
    }
    
    public class Song {
        
        public long id;
        public String title;
        public String artist;
        
        public long albumid;
        
        public Song(long id, String title, String artist, long albumId) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.albumid = albumId;
        }
    }
    
    public class Playlist {
        
        public long id;
        public String title;
        
        public Playlist(long id, String title) {
            this.id = id;
            this.title = title;
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat takes priority over shuffle. For example, with three songs and neither mode set,
        // finishing index 2 calls playSong(3). That call stops playback and sets current to 0.
        if(isRepeat) {
            playSong(current);
        } else if(isShuffle) {
            randomizeCurrent();
            playSong(current);
        } else {
            playSong(++current);
        }
    }
    
    public void playerForward() {
        if(isShuffle) {
            randomizeCurrent();
        } else
            current++;
        playSong(current);
    }
    
    /**
     * Works like playerForward, but outside shuffle mode it steps one song back.
     */
    public void playerRewind() {
        if(isShuffle) {
            randomizeCurrent();
        } else
            current--;
        playSong(current);
    }
    
    /**
     * Any index from 0 to size-1 can be drawn, including the song that just played.
     */
    public void randomizeCurrent() {
        Random rand = new Random();
        current = rand.nextInt(songsList.size());
    }
    
    public boolean isRepeat() {
        return isRepeat;
    }
    
    public void setRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;
    }
    
    public boolean isShuffle() {
        return isShuffle;
    }
    
    public void setShuffle(boolean isShuffle) {
        this.isShuffle = isShuffle;
    }
    
    public int getCurrent() {
        return current;
    }
    
    public void setCurrent(int current) {
        this.current = current;
    }
}
