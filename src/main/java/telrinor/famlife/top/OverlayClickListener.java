package telrinor.famlife.top;

import android.content.Intent;
import android.view.View;

/**
 * mode 0 closes the overlay and stops the service; any other mode toggles the lock.
 */
public final class OverlayClickListener
        implements View.OnClickListener {

    public final int mode;
    public final LyricsOverlayService service;

    public OverlayClickListener(LyricsOverlayService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onClick(View view) {
        LyricsOverlayService service = this.service;
        switch (mode) {
            case 0:
                // All lyric state is reset before removing the overlay, so a restart of the
                // service does not show stale text.
                service.overlayActive = false;
                service.lyricText = null;
                service.subLyricText = null;
                service.lyricMeta = null;
                service.lyricsReady = false;
                service.progressOffset = 0.0f;
                service.lineIndex = 0;
                service.lyricsDirty = false;
                service.sourceTag = null;
                service.removeOverlay(true);
                service.stopSelf();
                return;
            default:
                service.locked = !service.locked;
                service.updateLockState();
                View rootView = service.rootView;
                if (rootView != null) {
                    rootView.post(new OverlayRefreshTask(service, 1));
                }
                // Announces lock and passthrough settings to listeners in this package only.
                Intent intent = new Intent("telrinor.famlife.top.LYRICS_SETTINGS_CHANGED");
                intent.putExtra("locked", service.locked);
                intent.putExtra("passthrough", service.passthrough);
                intent.setPackage(service.getPackageName());
                service.sendBroadcast(intent);
        }
    }
}
