package com.miritix.kennyg;

/**
 * Forwards stream metadata for the captured item to the activity.
 */
final class Audio547088$16 implements com.miritix.kennyg.StreamMetadataTask.ResultListener {
    final com.miritix.kennyg.Audio547088 this$0;
    final com.miritix.kennyg.AudioItem val$item;

    Audio547088$16(com.miritix.kennyg.Audio547088 audio547088, com.miritix.kennyg.AudioItem audioitem) {
        super();
        this$0 = audio547088;
        val$item = audioitem;
    }

    @Override
    public final void onResult(com.miritix.kennyg.ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the text as lastBadHtml; any other code is ignored.
        switch (i) {
            case -3:
            case -1: {
                this$0.lastBadHtml = s;
                break;
            }
        }
    }
}
