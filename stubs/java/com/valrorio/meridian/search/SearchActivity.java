/*
 * Stand-in for the Meridian SDK's placemark search screen (the SDK itself can't be had): a plain
 * list of the app's placemarks from the content server, less the excluded ones. A tap finishes
 * with RESULT_OK, the caller's extras and the picked placemark; back finishes with RESULT_CANCELED.
 */
package com.valrorio.meridian.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.ContentRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity {

    private static final String APP_KEY = "meridian.search.AppKey";
    private static final String EXCLUSIONS = "meridian.search.Exclusions";
    private static final String RESULT = "meridian.search.Result";

    private final List<Placemark> placemarks = new ArrayList<>();
    private MeridianRequest request;

    public static Intent createIntent(Context context, EditorKey appKey, ArrayList<EditorKey> exclusions) {
        return new Intent(context, SearchActivity.class)
                .putExtra(APP_KEY, appKey)
                .putExtra(EXCLUSIONS, exclusions);
    }

    public static SearchResult getSearchResult(Intent data) {
        return (SearchResult) data.getSerializableExtra(RESULT);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent().putExtras(getIntent());
                result.putExtra(RESULT, new SearchResult(placemarks.get(position)));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        EditorKey appKey = (EditorKey) getIntent().getSerializableExtra(APP_KEY);
        final List<EditorKey> exclusions = (List<EditorKey>) getIntent().getSerializableExtra(EXCLUSIONS);
        request = ContentRequest.placemarks(appKey.getId(), null, null, new MeridianRequest.Listener<List<Placemark>>() {
            @Override
            public void onResponse(List<Placemark> response) {
                for (Placemark placemark : response) {
                    if (exclusions == null || !exclusions.contains(placemark.getKey())) {
                        placemarks.add(placemark);
                        adapter.add(placemark.getName());
                    }
                }
            }
        }, new MeridianRequest.ErrorListener() {
            @Override
            public void onError(Throwable error) {
                Toast.makeText(SearchActivity.this, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
        request.sendRequest();
    }

    @Override
    protected void onDestroy() {
        request.cancel();
        super.onDestroy();
    }
}
