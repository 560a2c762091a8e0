/*
 * Applies new lyric text and a subtitle to the overlay service's views, then asks the service to
 * refresh the overlay. Each view is null-checked separately, so a missing karaoke or translation
 * view skips only its own update.
 */
package telrinor.famlife.top;

import android.view.View;
import android.widget.TextView;

public final class LyricsUpdateTask implements Runnable {
    public final String lrc;
    public final boolean reset;
    public final String subtitle;
    public final LyricsOverlayService service;

    public LyricsUpdateTask(LyricsOverlayService service, String lrc, boolean reset, String subtitle) {
        this.service = service;
        this.lrc = lrc;
        this.reset = reset;
        this.subtitle = subtitle;
    }

    @Override
    public final void run() {
        KaraokeTextView karaokeTextView = this.service.karaokeView;
        if (karaokeTextView != null) {
            String text = this.lrc;
            // An empty lrc shows a fixed placeholder text instead of leaving the view blank.
            if (text.length() == 0) {
                text = "暂无歌词";
            }
            karaokeTextView.setText(text);
        }
        // Progress is zeroed only when reset is set, so the karaoke highlight restarts at the
        // beginning of the new text.
        if (this.reset && karaokeTextView != null) {
            karaokeTextView.setProgress(0.0f);
        }
        TextView textView = this.service.translationView;
        if (textView != null) {
            textView.setSelected(true);
            textView.setText(this.subtitle);
            // The subtitle is hidden when empty or when the
            // user has hidden it.
            textView.setVisibility((this.subtitle.length() == 0 || this.service.forceHidden) ? View.GONE : View.VISIBLE);
        }
        // The refresh runs even when both views are null.
        this.service.refreshOverlay();
    }
}
