package uk.galmevex.c25k;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

/**
 * Loads an album's art from the media store off the main thread; the result is null when the album
 * has none.
 */
public class LoadAlbumArt extends AsyncTask<Void, Void, Bitmap> {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private long albumId;
    private Context context;

    public LoadAlbumArt(long albumId, Context context) {
        this.albumId = albumId;
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try (InputStream in = context.getContentResolver()
                .openInputStream(ContentUris.withAppendedId(ALBUM_ART_URI, albumId))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
