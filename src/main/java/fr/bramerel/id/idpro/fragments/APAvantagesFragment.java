/*
 * Displays a static advantages screen whose back arrow shows only when the caller sets isBack; the
 * menu button opens the host's drawer.
 */
package fr.bramerel.id.idpro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.utils.APFonts;

public class APAvantagesFragment extends Fragment {
    private APMainActivity activity;
    /**
     * Public flag the caller sets before pushing the fragment; when left false, the back arrow is
     * hidden.
     */
    public boolean isBack;

    @Override
    public void onAttach(Context _activity) {
        super.onAttach(_activity);
        activity = (APMainActivity) _activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_avantages, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews needs getView(), which is available once onCreateView has returned.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // The arrow is made INVISIBLE rather than GONE, so it keeps its space in the layout; its
        // click listener stays attached but the hidden view cannot be tapped.
        if (!isBack) backImageView.setVisibility(View.INVISIBLE);

        ((TextView) getView().findViewById(R.id.cgvuTextView)).setTypeface(APFonts.getLatoRegular(activity));
    }
}
