/*
 * Shows one tag beacon as a header image, icon, divider and title, sliding them down into place
 * the first time the fragment loads. The beacon travels as JSON in the fragment arguments:
 * newInstance writes it, and onStart reads it back and calls updateView. The image comes from the
 * beacon's URL when that URL is valid. Otherwise it comes from the current app's featured image,
 * with a tint layer and an asset icon in the theme colors.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.R;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.utils.Validator;
import com.valrorio.appviewer.utils.views.IconView;
import com.valrorio.appviewer.utils.views.ViewUtils;
import com.valrorio.meridian.tags.TagBeacon;
import com.bumptech.glide.Glide;

public class TagFragment extends BaseMainActivityFragment {
    /**
     * Argument key holding the beacon JSON; newInstance and onStart must use the same key.
     */
    private static final String TAG_KEY = "TAG";
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();

    RelativeLayout imageViewContainer;
    ImageView imageView;
    View imageViewTintLayer;
    IconView assetIcon;
    TextView assetTitle;
    View lineSeparator;

    private TagBeacon tagBeacon;

    @Override
    protected ChangeToolbarEvent getToolbarStyle() {
        return ChangeToolbarEvent.forStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    /**
     * Storing the beacon as a string in the arguments bundle lets it come back when the system
     * recreates the fragment.
     */
    public static TagFragment newInstance(@NonNull TagBeacon assetBeacon) {
        TagFragment tagFragment = new TagFragment();

        // A freshly constructed fragment has no arguments, so a new bundle is created here.
        Bundle bundle = tagFragment.getArguments();

        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString(TAG_KEY, assetBeacon.toJSON());
        tagFragment.setArguments(bundle);

        return tagFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_asset, container, false);

        imageViewContainer = (RelativeLayout) view.findViewById(R.id.fass_image_container);
        imageView = (ImageView) view.findViewById(R.id.fass_image);
        imageViewTintLayer = view.findViewById(R.id.fass_image_tint_layer);

        assetIcon = (IconView) view.findViewById(R.id.fass_icon);
        assetIcon.setStrokeColor(getResources().getColor(R.color.white));
        lineSeparator = view.findViewById(R.id.fass_divider);
        assetTitle = (TextView) view.findViewById(R.id.fass_name);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Parsed again on every start, so tagBeacon is rebuilt from the arguments each time; while
        // it is null, updateView leaves the views untouched.
        tagBeacon = TagBeacon.fromJSON(getArguments().getString(TAG_KEY));
        updateView();
    }

    private void prepareViewsForAnimation() {
        // Only the first load moves the views up by the image height, so animateViews can slide
        // them back; on later starts they stay at 0 and nothing moves. The height is read now, so
        // before layout it is 0 and the views do not shift.
        if (firstTimeLoadingFragment) {
            imageView.setTranslationY(-imageView.getHeight());
            imageViewTintLayer.setTranslationY(-imageView.getHeight());
            assetIcon.setTranslationY(-imageView.getHeight());
            lineSeparator.setTranslationY(-imageView.getHeight());
        }
    }

    /**
     * All four views reach translation 0 over 400 ms on a decelerating curve, and the divider
     * starts 100 ms after the others so it trails them: the image ends at 500 ms and the divider
     * at 600 ms.
     */
    private void animateViews() {
        imageView.setVisibility(View.VISIBLE);
        assetIcon.setVisibility(View.VISIBLE);
        lineSeparator.setVisibility(View.VISIBLE);

        imageView.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        imageViewTintLayer.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        assetIcon.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(100)
                .setInterpolator(INTERPOLATOR);

        lineSeparator.animate()
                .translationY(0)
                .setDuration(400)
                .setStartDelay(200)
                .setInterpolator(INTERPOLATOR);

    }

    private void updateView() {
        if (tagBeacon != null) {
            prepareViewsForAnimation();
            setTitle(tagBeacon.getTitle());

            // With a valid beacon image the tint layer is hidden and the icon gets no text;
            // otherwise the featured image is shown under a tint in the theme's secondary color.
            if (Validator.isURLValid(tagBeacon.getImageURL())) {
                if (getContext() != null) {
                    Glide.with(getContext().getApplicationContext())
                            .load(tagBeacon.getImageURL())
                            .centerCrop()
                            .into(imageView);
                }
                imageViewTintLayer.setVisibility(View.GONE);

            } else {
                if (getContext() != null) {
                    Glide.with(getContext().getApplicationContext())
                            .load(MeridianApplication.getCurrentApp().getAppFeatured().getImageUrl())
                            .centerCrop()
                            .into(imageView);
                }

                // A string id of 0 or less means there is no label for the asset type, and the
                // icon keeps its current text.
                int stringId = Facility.Type.ASSET.getStringId(getActivity());

                if (stringId > 0) {
                    assetIcon.setText(getString(stringId));
                }

                imageViewTintLayer.setBackgroundColor(MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColor());
            }

            // The divider color and the title are set in both image branches.
            ViewUtils.tintBackground(lineSeparator, MeridianApplication.getCurrentApp().getAppTheme().getPrimaryColor());
            assetTitle.setText(tagBeacon.getTitle());

            animateViews();
            // Cleared after the first full update, so later starts skip the slide-in setup.
            firstTimeLoadingFragment = false;
        }
    }
}
