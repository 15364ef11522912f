/*
 * Lists every location that the startup search stored in MeridianApplication and opens the one the
 * user taps. The adapter reads that shared list directly, both for the row count and for each row,
 * so it shows whatever startup put there and nothing here refreshes it. A tap posts an
 * OpenLocationEvent for that app, carrying along the link this screen was started with, if any.
 * Being offline when the screen starts posts a restart event instead.
 */
package com.valrorio.appviewer.activities;

import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.OpenLocationEvent;
import com.valrorio.appviewer.events.RestartAppEvent;
import com.valrorio.appviewer.utils.WhitelabelUtils;
import com.valrorio.appviewer.utils.glide.CropCircleTransformation;
import com.valrorio.appviewer.utils.views.Dialogs;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.bumptech.glide.Glide;

public class StartupShowLocationsActivity extends BaseActivity {
    LocationsAdapter adapter;
    RecyclerView locationsList;
    ImageView sslLogoImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_show_locations);
        sslLogoImageView = (ImageView) findViewById(R.id.ssl_logo);

        if (MeridianApplication.getAppType() == MeridianApplication.AppType.MULTIPLE_LOCATION) {
            // The organization logo is looked up by resource name at run time; 0 means no drawable
            // of that name exists, so the layout's own image stays.
            int resId = getResources().getIdentifier("organization", "drawable", getPackageName());
            if (resId != 0) {
                sslLogoImageView.setImageDrawable(getResources().getDrawable(resId));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        locationsList = (RecyclerView) findViewById(R.id.ssl_list);
        // setHasFixedSize only promises that item changes do not resize the list view itself.
        locationsList.setHasFixedSize(true);
        locationsList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LocationsAdapter();
        locationsList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked each time the screen starts, so coming back to it while offline also triggers a
        // restart.
        if (!WhitelabelUtils.isConnected(this)) {
            RestartAppEvent.restart().post();
        }
    }

    @Override
    protected void onResume() {
        MeridianAnalytics.screen("organization");
        super.onResume();
    }

    /**
     * Has no list of its own: each position indexes straight into
     * MeridianApplication.getAllLocations(), so that list must not shrink while rows are shown.
     */
    public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            RippleView rv;
            ImageView image;
            TextView name;

            ViewHolder(View v) {
                super(v);
                rv = (RippleView) v;
                image = (ImageView) v.findViewById(R.id.ssl_location_icon);
                name = (TextView) v.findViewById(R.id.ssl_location_name);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.activity_startup_show_locations_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The icon background is mutated before coloring, so giving this row its app's primary
            // color does not recolor other rows that share the same drawable.
            final App app = MeridianApplication.getAllLocations().get(position);

            ((GradientDrawable) holder.image.getBackground().mutate()).setColor(app.getAppTheme().getPrimaryColor());
            // Loading through the application context ties the request to the app rather than this
            // activity; the logo is cropped to a circle and fitted in the image.
            Glide.with(holder.image.getContext().getApplicationContext())
                    .load(app.getAppTheme().getLogoUrl())
                    .bitmapTransform(new CropCircleTransformation(Glide.get(holder.image.getContext()).getBitmapPool()))
                    .fitCenter()
                    .into(holder.image);

            holder.name.setText(app.getAppInfo().getName());

            holder.rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is shown before the event is posted and does not depend on the
                    // outcome; the timer below closes it.
                    final ProgressDialog loadingDialog = Dialogs.loadingDialog(StartupShowLocationsActivity.this, getString(R.string.loading_location));
                    loadingDialog.show();

                    // The original link is forwarded only when the launching intent has data;
                    // otherwise the event carries just the app id.
                    if (StartupShowLocationsActivity.this.getIntent() != null && StartupShowLocationsActivity.this.getIntent().getData() != null) {
                        OpenLocationEvent.forAppId(app.getAppInfo().getAppId()).openPage(StartupShowLocationsActivity.this.getIntent().getData()).post();
                    } else {
                        OpenLocationEvent.forAppId(app.getAppInfo().getAppId()).post();
                    }
                    // Dismiss the loading dialog after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    }, 1000);
                }
            });
        }

        @Override
        public int getItemCount() {
            return MeridianApplication.getAllLocations().size();
        }
    }
}
