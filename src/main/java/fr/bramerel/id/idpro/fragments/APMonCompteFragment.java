/*
 * Builds the account screen: it sets fonts, wires the back and menu icons to the host activity,
 * hides the back icon unless isBack is set, and makes the bottom2 text push a new
 * APSeConnecterFragment after setting the activity's typePhoto.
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

public class APMonCompteFragment extends Fragment {
    private APMainActivity activity;
    /**
     * Defaults to false, which hides the back icon; set it to true before the view is built to
     * keep the icon shown.
     */
    public boolean isBack;

    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an APMainActivity; any other activity makes this cast throw.
        this.activity = (APMainActivity)activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mon_compte, container, false);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is non-null inside initViews.
        initViews();
    }

    
    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        if (!this.isBack) {
            backImageView.setVisibility(View.INVISIBLE);
        }

        TextView cgvuTextView = (TextView)getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView bottom2TextView = (TextView)getView().findViewById(R.id.bottom2TextView);
        bottom2TextView.setTypeface(APFonts.getLatoRegular(activity));
        bottom2TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The photo type is set on the activity before the sign-in fragment is pushed, so
                // it is already in place when that fragment is created.
                activity.typePhoto = APMainActivity.kTypePhotoChoix;
                APSeConnecterFragment seConnecterFragment = new APSeConnecterFragment();
                activity.pushFragment(seConnecterFragment, true);
            }
        });
    }
}
