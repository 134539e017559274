/*
 * Tests music playback from Home and from the workout screen's music panel. Before each test a
 * content provider serves two songs as the media store, and album art is registered for the first
 * song's album. Robolectric's media player is told how long each source plays, and the music
 * service is rebuilt so it starts with those songs available. The main test follows one session:
 * Home starts and binds the service, the workout panel shows the current song, voice cues pause or
 * lower the music, and the buttons step between tracks. The second test covers opening a music
 * player app, including when none is installed.
 */
package uk.galmevex.c25k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

public class MusicTest extends AppTest {

    /** The device's media store, holding the songs a test registers. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Stays null until registerSongs sets it. Every query gets this same cursor back, whatever
         * its URI, projection or selection.
         */
        Cursor songs;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The query arguments are ignored, so any lookup in the media authority sees the same
            // two rows.
            return songs;
        }

        @Override
        public String getType(Uri uri) {
            // Insert, delete, update and getType do nothing and report no result, so the provider
            // can only answer queries.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The host's part: two songs in the device's media store, art for the first one's album. */
    @Before
    public void registerSongs() {
        // artist_id is given as a plain string because it is not a MediaStore.Audio.Media constant
        // used here.
        MatrixCursor songs = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, "artist_id" });
        // Song 11 is on album 7, the only album given art below. Song 12 is on album 8, which has
        // none.
        songs.addRow(new Object[] { 11, "First Song", "First Artist", 7, 3 });
        songs.addRow(new Object[] { 12, "Second Song", "Second Artist", 8, 4 });
        // setupContentProvider creates the provider, registers it under the media authority and
        // returns the instance, so its cursor field can be set directly.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).songs = songs;

        // A small solid bitmap is enough for the workout's image view to end up holding a
        // BitmapDrawable.
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Only the album-art URI ending in 7 gets a stream, so only the first song can show art.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), 7),
                new ByteArrayInputStream(png.toByteArray()));
        final DataSource song = DataSource.toDataSource(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 11).toString());
        final DataSource otherSong = DataSource.toDataSource(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 12).toString());
        // Robolectric's media player needs a MediaInfo for each data source it plays. Both songs
        // last 3,600,000 ms (one hour), so they outlast the test. Any other source, such as a cue
        // sound, lasts 500 ms. The second argument, 0, is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(song) || source.equals(otherSong) ? 3600000 : 500, 0));
        // JUnit runs AppTest's @Before first, so a service already exists; this call destroys it
        // and binds a new one now that the media store has songs.
        runMusicService();
    }

    @Test
    public void homeStartsTheMusicAndTheWorkoutPanelControlsIt() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.music).performClick();
        // Starting and binding the service happen through the looper, so the test waits until
        // Home's static service holds a player.
        waitFor(() -> HomeActivity.service != null && HomeActivity.service.getMusicPlayer() != null);
        assertEquals(MusicPlayerService.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertTrue(HomeActivity.service.getMusicPlayer().isPlaying());

        final WorkoutActivity workout = WorkoutActivityTest.startDay(home, 0);
        assertEquals(View.VISIBLE, workout.findViewById(R.id.music_layout).getVisibility());
        assertEquals("First Song", text(workout, R.id.song));
        assertEquals("First Artist", text(workout, R.id.author));
        // The art is loaded after the song text is shown, so the test waits for the bitmap instead
        // of asserting at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) workout.findViewById(R.id.imageView1)).getDrawable() instanceof BitmapDrawable;
            }
        });

        WorkoutActivityTest.tick(2); // the intro cue paused the music
        assertFalse(musicService.getMusicPlayer().isPlaying());
        // Pressing play_pause while paused resumes the player and swaps the button to the pause
        // image.
        workout.findViewById(R.id.play_pause).performClick();
        assertTrue(musicService.getMusicPlayer().isPlaying());
        assertEquals(R.drawable.btn_pause,
                shadowOf(workout.findViewById(R.id.play_pause).getBackground()).getCreatedFromResId());

        WorkoutActivityTest.runUntil(workout, "05:01"); // a cue lowers the music while it plays
        // While the cue plays, the left volume is 0.1; one tick later it is back to 1.
        assertEquals(0.1f, shadowOf(musicService.getMusicPlayer()).getLeftVolume(), 0.001f);
        WorkoutActivityTest.tick(1);
        assertEquals(1f, shadowOf(musicService.getMusicPlayer()).getLeftVolume(), 0.001f);
        workout.findViewById(R.id.rewind_workout).performClick(); // the run cue again, music paused for it
        assertFalse(musicService.getMusicPlayer().isPlaying());
        WorkoutActivityTest.tick(2);
        assertTrue(musicService.getMusicPlayer().isPlaying());

        // Forward shows song 12, and rewind from there returns to song 11, so rewind steps back
        // one track.
        workout.findViewById(R.id.forward).performClick();
        assertEquals("Second Song", text(workout, R.id.song));
        assertEquals("Second Artist", text(workout, R.id.author));
        workout.findViewById(R.id.rewind).performClick();
        assertEquals("First Song", text(workout, R.id.song));

        // The same button pressed while playing pauses the player and puts back the play image.
        workout.findViewById(R.id.play_pause).performClick();
        assertFalse(musicService.getMusicPlayer().isPlaying());
        assertEquals(R.drawable.btn_play,
                shadowOf(workout.findViewById(R.id.play_pause).getBackground()).getCreatedFromResId());

        workout.findViewById(R.id.IbMusicPlayerClose).performClick();
        assertEquals(View.GONE, workout.findViewById(R.id.music_layout).getVisibility());
    }

    @Test
    public void theMusicButtonsOpenTheMusicPlayerAppOrSaySoWhenThereIsNone() throws Exception {
        WorkoutActivity workout = WorkoutActivityTest.startDay(home(), 0);
        workout.findViewById(R.id.music).performClick();
        Intent started = shadowOf(workout).getNextStartedActivity();
        assertEquals("android.intent.action.MUSIC_PLAYER", started.getAction());

        // From here, startActivity throws when no activity can handle the intent. Before this line
        // the music button's intent was simply recorded; now the music_player button is expected
        // to show the toast instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        workout.findViewById(R.id.music_player).performClick();
        assertEquals("Please install a Music Player app in order to use this feature.", ShadowToast.getTextOfLatestToast());
        assertNotNull(workout);
    }
}
