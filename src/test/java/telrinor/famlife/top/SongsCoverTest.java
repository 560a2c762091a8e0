/*
 * Tests the song-list, cover-art and tag-header calls over the native channel against a folder
 * that MediaStandIns.install sets up as the media store. The folder holds one MP3-like file with
 * an ID3v2.3 tag that carries a title and a picture, and one short WAV. A song's path is passed to
 * loudness analysis, and the cover and header replies are compared byte for byte with what was
 * written.
 */
package telrinor.famlife.top;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.DartSide;
import host.MediaStandIns;
import host.ShadowEmbeddedPicture;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEmbeddedPicture.class)
public final class SongsCoverTest {
    /**
     * The picture bytes that the APIC frame carries and that readCover must give back.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private File mp3;
    private MainActivity activity;
    private DartSide dart;

    /** An MP3-like file: an ID3v2.3 tag with a TIT2 and an APIC frame, padding, then audio bytes. */
    private static byte[] id3() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", new byte[]{0, 'A'});
        ByteArrayOutputStream apic = new ByteArrayOutputStream();
        // The APIC body is a text-encoding byte, the MIME type ended by a zero byte, a
        // picture-type byte, a UTF-16 description with byte-order mark ended by two zero bytes,
        // then the picture.
        apic.write(1);
        apic.write("image/png\0".getBytes());
        apic.write(3);
        apic.write(new byte[]{(byte) 0xff, (byte) 0xfe, 'c', 0, 0, 0});
        apic.write(PICTURE);
        frame(frames, "APIC", apic.toByteArray());
        // Twenty zero bytes of padding after the frames, counted in the tag size.
        frames.write(new byte[20]);
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The tag size is written 7 bits per byte but only in the last two bytes, so it can hold
        // up to 16383; here it is 67 (12 for TIT2, 35 for APIC, 20 for padding), giving bytes 0
        // and 67.
        file.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)});
        frames.writeTo(file);
        // Four bytes after the tag begin the audio; readMetadataHeader must leave them out.
        file.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
        return file.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
        out.write(id.getBytes());
        // Frame header: the four-character id, the body size as a plain big-endian int, then two
        // zero flag bytes.
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(new byte[2]);
        out.write(body);
    }

    @Before
    public void start() throws IOException {
        folder = tmp.newFolder("music");
        mp3 = new File(folder, "a tune.mp3");
        Files.write(mp3.toPath(), id3());
        // A 1.5 s WAV at half peak, made by LoudnessTest's helper, is the second song.
        LoudnessTest.wav(new File(folder, "b song.wav"), 48000, 1500, 0.5);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaStandIns.install(activity, folder);
        dart = new DartSide(activity);
    }

    private DartSide.Reply call(String method, Object source) {
        // Calls with no arguments when source is null, and otherwise with a one-entry map under
        // "source".
        return dart.call("telrinor_music/native", method, source == null ? null : Collections.singletonMap("source", source));
    }

    @Test
    public void songsComeFromTheMediaDatabase() {
        List<?> songs = (List<?>) call("querySongs", null).value;
        // Both files are listed; the WAV comes second, at media id 2.
        assertEquals(2, songs.size());
        Map<?, ?> song = (Map<?, ?>) songs.get(1);
        assertEquals("b song", song.get("title"));
        // The duration comes back as a Long.
        assertEquals(1500L, song.get("durationMs"));
        assertEquals("content://media/external/audio/media/2", song.get("uri"));
        // Loudness is read from the song's path; MediaExtractor takes no content uri.
        Map<String, Object> args = new HashMap<>();
        args.put("source", song.get("path"));
        args.put("limitMs", 10000);
        assertEquals(48000, ((Map<?, ?>) dart.call("telrinor_music/native", "analyzeLoudness", args).value).get("sampleRate"));
        args.put("source", song.get("uri"));
        assertEquals("loudness_failed", dart.call("telrinor_music/native", "analyzeLoudness", args).errorCode);
        // Titles follow the file names without extension, not the TIT2 text "A".
        assertEquals("a tune", ((Map<?, ?>) songs.get(0)).get("title"));
        // A media database that cannot be read answers an error.
        assertTrue(folder.renameTo(new File(tmp.getRoot(), "moved")));
        assertEquals("query_failed", call("querySongs", null).errorCode);
    }

    @Test
    public void coverIsTheEmbeddedPicture() {
        // The MP3 at media id 1 gives back exactly the APIC picture bytes.
        assertArrayEquals(PICTURE, (byte[]) call("readCover", "content://media/external/audio/media/1").value);
        DartSide.Reply none = call("readCover", new File(folder, "b song.wav").getPath());
        // A file without a picture is not an error: the reply is null with no error code.
        assertNull(none.errorCode);
        assertNull(none.value);
        // A missing file fails with cover_failed.
        assertEquals("cover_failed", call("readCover", new File(folder, "gone.mp3").getPath()).errorCode);
    }

    @Test
    public void headerIsTheTag() throws IOException {
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // The reply is the whole file except its last four audio bytes: 10 header bytes plus 67
        // tag bytes, 77 in all.
        assertArrayEquals(Arrays.copyOf(bytes, bytes.length - 4), (byte[]) call("readMetadataHeader", mp3.getPath()).value);
        // A missing file fails with read_failed.
        assertEquals("read_failed", call("readMetadataHeader", new File(folder, "gone.mp3").getPath()).errorCode);
        // A file shorter than a header answers the bytes it has.
        File stub = new File(folder, "stub.mp3");
        Files.write(stub.toPath(), new byte[]{'I', 'D', '3'});
        assertArrayEquals(new byte[]{'I', 'D', '3'}, (byte[]) call("readMetadataHeader", stub.getPath()).value);
    }
}
