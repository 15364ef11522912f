/*
 * Stand-in for the Meridian SDK's tag stream (tag tracking is a remote service that can't be had):
 * it only records whether updates are wanted, and reports no tags.
 */
package com.valrorio.meridian.tags;

import java.util.List;

public class TagStream {

    public interface Listener {
        void onTagsUpdated(List<TagBeacon> tags);

        void onTagsRemoved(List<TagBeacon> tags);
    }

    private boolean updating;

    public void startUpdatingTags() {
        updating = true;
    }

    public void stopUpdatingTags() {
        updating = false;
    }
}
