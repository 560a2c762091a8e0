// Registers the device's media parts that Robolectric lacks: the WAV decoder, the media database
// over a folder, and each WAV of that folder as an extractor track under its path, as the device's
// MediaExtractor.setDataSource(String) takes a path and no content uri.
// The cover shadow is listed apart, in @Config(shadows = ShadowEmbeddedPicture.class).
package host;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.shadows.ShadowContentResolver;

public final class MediaStandIns {
    private MediaStandIns() {
    }

    /** Robolectric resets shadows between tests, so this runs once per test or start. */
    public static void install(Context context, File folder) {
        WavDecoder.registerDecoder();
        MediaFolderProvider provider = new MediaFolderProvider(folder);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        for (File file : provider.songs()) {
            try {
                WavDecoder wav = WavDecoder.read(file);
                if (wav != null) {
                    wav.addTrack(file.getPath());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
