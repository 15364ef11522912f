/*
 * Stand-in for the Meridian SDK's tag stream (tag tracking is a remote service that can't be had):
 * while updating, it asks the content server for the tags on its map every few seconds and reports
 * them on the main thread, and the tags that were there before and are gone.
 */
package com.valrorio.meridian.tags;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.ContentRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TagStream {

    public interface Listener {
        void onTagsUpdated(List<TagBeacon> tags);

        void onTagsRemoved(List<TagBeacon> tags);
    }

    private static final long INTERVAL_MS = 5000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final EditorKey mapKey;
    private final Listener listener;
    private List<TagBeacon> tags = new ArrayList<>();
    private boolean updating;
    private MeridianRequest pending;

    private TagStream(Builder builder) {
        mapKey = builder.mapKey;
        listener = builder.listener;
    }

    public void startUpdatingTags() {
        if (!updating) {
            updating = true;
            update.run();
        }
    }

    public void stopUpdatingTags() {
        updating = false;
        MAIN.removeCallbacks(update);
        if (pending != null) {
            pending.cancel();
        }
    }

    /** GET apps/{appId}/tags?map={mapId}, then again after the interval. */
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            String path = "apps/" + Uri.encode(mapKey.getParent().getId()) + "/tags?map=" + Uri.encode(mapKey.getId());
            pending = new ContentRequest<List<TagBeacon>>(path, new MeridianRequest.Listener<List<TagBeacon>>() {
                @Override
                public void onResponse(List<TagBeacon> found) {
                    List<TagBeacon> gone = new ArrayList<>(tags);
                    gone.removeAll(found);
                    tags = found;
                    if (!gone.isEmpty()) {
                        listener.onTagsRemoved(gone);
                    }
                    listener.onTagsUpdated(found);
                    MAIN.postDelayed(update, INTERVAL_MS);
                }
            }, new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable error) {
                    MAIN.postDelayed(update, INTERVAL_MS);
                }
            }) {
                @Override
                protected Object parseResponse(JSONObject response) {
                    JSONArray results = response.optJSONArray("results");
                    List<TagBeacon> found = new ArrayList<>();
                    for (int i = 0; results != null && i < results.length(); i++) {
                        TagBeacon tag = TagBeacon.fromJSON(results.optJSONObject(i).toString());
                        if (tag != null) {
                            found.add(tag);
                        }
                    }
                    return found;
                }
            };
            pending.sendRequest();
        }
    };

    public static class Builder {
        private EditorKey mapKey;
        private Listener listener;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TagStream build() {
            return new TagStream(this);
        }
    }
}
