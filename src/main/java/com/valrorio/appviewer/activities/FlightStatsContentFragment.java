/*
 * Lists the flights of one Flight.Type. newInstance stores the type in the arguments, and
 * onViewCreated attaches a vertical RecyclerView with a FlightsAdapter. onResume sends a
 * FlightStatsRequest, sorts the response by time, and stores it in the flights field that the
 * adapter reads; onPause cancels the request. The list is empty until the first response arrives.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.OpenLinkEvent;
import com.valrorio.appviewer.models.Flight;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.requests.FlightStatsRequest;
import com.valrorio.appviewer.utils.Dates;
import com.valrorio.appviewer.utils.DividerItemDecoration;
import com.valrorio.appviewer.utils.views.RippleView;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FlightStatsContentFragment extends Fragment {

    private static final MeridianLogger LOG = MeridianLogger.forTag("FlightStatsContentFragment");

    /**
     * Public Bundle key holding the Flight.Type, written by newInstance and read in onResume.
     */
    public static final String TYPE = "TYPE";

    FlightStatsRequest request;
    RecyclerView recyclerView;
    List<Flight> flights;
    FlightsAdapter adapter;

    public static FlightStatsContentFragment newInstance(@NonNull Flight.Type flightType) {
        FlightStatsContentFragment pageFragment = new FlightStatsContentFragment();
        Bundle args = pageFragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable(TYPE, flightType);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flightstats_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.ffs_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
        adapter = new FlightsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any request still pending is cancelled before a new one is started, so two responses
        // never race for the list.
        if (request != null) {
            request.cancel();
        }
        // The flight type comes from the arguments, so the fragment has to be created through
        // newInstance.
        request = new FlightStatsRequest.Builder()
                .setFlightType((Flight.Type) getArguments().getSerializable(TYPE))
                .setListener(new MeridianRequest.Listener<List<Flight>>() {
                    @Override
                    public void onResponse(List<Flight> flights) {
                        // The response list is sorted in place by ascending getTime(), earliest
                        // flight first.
                        Collections.sort(flights, new Comparator<Flight>() {
                            @Override
                            public int compare(Flight lhs, Flight rhs) {
                                return lhs.getTime().compareTo(rhs.getTime());
                            }
                        });
                        FlightStatsContentFragment.this.flights = flights;
                        // The whole list is rebound because the field now points to a new list.
                        adapter.notifyDataSetChanged();
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Errors are only logged; the list keeps whatever it showed before.
                        LOG.e("Error retrieving flights %s", Log.getStackTraceString(throwable));
                    }
                })
                .build();
        request.sendRequest();
    }

    @Override
    public void onPause() {
        // The request that onResume started is dropped; the next resume starts a new one.
        super.onPause();
        if (request != null) {
            request.cancel();
        }
    }

    public class FlightsAdapter extends RecyclerView.Adapter<FlightsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_flightstats_item, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each row shows the name, "formatted time - status", and the location in the gate
            // field.
            final Flight flight = flights.get(position);
            holder.name.setText(flight.getName());
            holder.status.setText(Dates.formatDate(flight.getTime())+" - "+flight.getStatus());
            holder.gate.setText(flight.getLocation());
            holder.rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap posts an OpenLinkEvent built with Link.forEvent from the flight's id
                    // and name.
                    OpenLinkEvent.link(Link.forEvent(flight.getId(), flight.getName())).post();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The field is null until the first response, which gives zero rows.
            return flights != null ? flights.size() : 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RippleView rv;
            TextView name;
            TextView status;
            TextView gate;
            /**
             * Each row's views are looked up once, when the row is inflated, and reused on every
             * later bind.
             */
            ViewHolder(View v) {
                super(v);
                rv = (RippleView) v.findViewById(R.id.ffs_item_container);
                name = (TextView) v.findViewById(R.id.ffs_item_title);
                status = (TextView) v.findViewById(R.id.ffs_item_status);
                gate = (TextView) v.findViewById(R.id.ffs_item_gate);
            }
        }
    }
}
