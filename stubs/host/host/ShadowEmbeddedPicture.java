// Stands in for the device's MediaMetadataRetriever picture extraction: getEmbeddedPicture returns
// the picture of the first APIC frame of the source's ID3v2 tag (v2.3 or v2.4), null without one.
package host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public final class ShadowEmbeddedPicture extends ShadowMediaMetadataRetriever {
    /** The whole ID3v2 tag of the source, null when it has none. */
    private byte[] tag;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // The device refuses a path it cannot open, as here.
        try (InputStream in = new FileInputStream(new File(path))) {
            tag = readTag(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open " + path, e);
        }
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            tag = readTag(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot open " + uri, e);
        }
    }

    private static byte[] readTag(InputStream in) throws IOException {
        byte[] header = in.readNBytes(10);
        if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return null;
        }
        int size = syncsafe(header, 6);
        byte[] tag = Arrays.copyOf(header, 10 + size);
        new DataInputStream(in).readFully(tag, 10, size);
        return tag;
    }

    /**
     * Only ID3v2 tags are read here, so other files give null, while the device's
     * MediaMetadataRetriever also returns cover art from other containers such as MP4 and FLAC.
     */
    @Implementation
    protected byte[] getEmbeddedPicture() {
        byte[] t = tag;
        // v2.2 frames have three-letter ids and are not read.
        if (t == null || (t[3] != 3 && t[3] != 4)) {
            return null;
        }
        boolean v4 = t[3] == 4;
        int at = 10;
        // The extended header's size excludes its own four bytes in v2.3 and includes them in v2.4.
        if ((t[5] & 0x40) != 0) {
            at += v4 ? syncsafe(t, 10) : 4 + int32(t, 10);
        }
        // Frames run until the padding, whose first byte is zero.
        while (at + 10 <= t.length && t[at] != 0) {
            String id = new String(t, at, 4, StandardCharsets.ISO_8859_1);
            int size = v4 ? syncsafe(t, at + 4) : int32(t, at + 4);
            int body = at + 10;
            int end = (int) Math.min((long) body + size, t.length);
            if (id.equals("APIC")) {
                return picture(t, body, end);
            }
            at = end;
        }
        return null;
    }

    /** APIC body: encoding, MIME type, picture type, description, then the picture data. */
    private static byte[] picture(byte[] t, int at, int end) {
        int encoding = t[at];
        at = zeroEnd(t, at + 1, end, false) + 1;
        // Encodings 1 and 2 are UTF-16, whose description ends with two zero bytes.
        at = zeroEnd(t, at, end, encoding == 1 || encoding == 2);
        return Arrays.copyOfRange(t, Math.min(at, end), end);
    }

    /** The index after the terminator of the text starting at at. */
    private static int zeroEnd(byte[] t, int at, int end, boolean wide) {
        if (wide) {
            while (at + 1 < end && (t[at] != 0 || t[at + 1] != 0)) {
                at += 2;
            }
            return at + 2;
        }
        while (at < end && t[at] != 0) {
            at++;
        }
        return at + 1;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }
}
