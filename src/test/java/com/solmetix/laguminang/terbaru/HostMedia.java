/*
 * Sets up Robolectric's media shadows the way the app's tests need them. install makes every media
 * player report the given duration, with no error, for any source. It also turns each opened file
 * descriptor into a key made of its linked path and its start offset. asset builds a DataSource
 * from an asset's descriptor, and tag attaches metadata to that source, so install must run before
 * either is used.
 */
package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's media decoders, as a device has them: every source plays for the given time, and an
 * open file is known by its path and offset, so that tags given for an asset are found again.
 */
final class HostMedia {
    private HostMedia() {
    }

    static void install(int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        // The key uses the linked file path rather than the descriptor number, because a new open
        // of the same file gets a new number. The offset tells apart assets that lie in one file
        // at different start positions.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            // Reads the descriptor's private int through reflection and resolves it through the
            // /proc/self/fd link; where /proc is absent, readSymbolicLink throws and the fallback
            // below is used.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (ReflectiveOperationException | IOException e) {
            // Fallback key: the descriptor object's own string, which does not carry the file
            // path.
            return fd.toString();
        }
    }

    static DataSource asset(Context context, String path) throws IOException {
        // try-with-resources closes the asset descriptor once the DataSource has been built from
        // its descriptor, offset and length.
        try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Gives a source its tags: title, artist, album and year. */
    static void tag(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }
}
