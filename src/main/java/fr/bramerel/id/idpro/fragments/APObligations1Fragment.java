/*
 * Runs a 13-page tutorial in a ViewPager. When the activity is created it logs a Firebase
 * SELECT_CONTENT event, then builds one APTutoDetailFragment for each position from 0 to 12. A
 * page-change listener keeps currentPage and the button's label in step. The button either moves
 * forward one page or, on the last page, goes back the same way the back icon does.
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
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.adapters.APTutoAdapter;
import fr.bramerel.id.idpro.utils.APFonts;

import java.util.ArrayList;

public class APObligations1Fragment extends Fragment{

    private APMainActivity activity;
    private ViewPager viewpager;
    /**
     * Index of the page on screen, 0 to 12; onPageSelected updates it and the button reads it.
     */
    private int currentPage;

    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an APMainActivity; any other activity makes this cast throw.
        this.activity = (APMainActivity)activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_obligations1, container, false);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This event is logged on every pass through onActivityCreated, so each time the screen is
        // rebuilt it is logged again.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "id-tutoriel");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ClicTutoriel");
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "clic");
        activity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        initViews();
    }


    public void initViews() {
        // Reset because the pager starts on page 0 each time the views are built.
        currentPage = 0;
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(false);
            }
        });

        TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        viewpager = (ViewPager) getView().findViewById(R.id.viewpager);

        ArrayList<Fragment> array = new ArrayList<>();
        // 13 pages give positions 0 to 12; the 12 in onPageSelected and in the button handler is
        // the last index and must change along with this count.
        for (int i = 0; i < 13; i++) {
            APTutoDetailFragment fragment = new APTutoDetailFragment();
            fragment.position = i;
            array.add(fragment);
        }

        APTutoAdapter tutoAdapter = new APTutoAdapter(getFragmentManager(), array);
        viewpager.setAdapter(tutoAdapter);

        final TextView suivantButtonTextView = (TextView)getView().findViewById(R.id.suivantButtonTextView);
        suivantButtonTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView detail3TextView = (TextView)getView().findViewById(R.id.detail3TextView);
        detail3TextView.setTypeface(APFonts.getLatoRegular(activity));

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                currentPage = position;
                // Only the last page shows J_AI_COMPRIS and every other page shows SUIVANT. The
                // listener is added after the adapter is set, so the label on page 0 comes from
                // the layout.
                if (position == 12) {
                    suivantButtonTextView.setText(getString(R.string.J_AI_COMPRIS));
                } else {
                    suivantButtonTextView.setText(getString(R.string.SUIVANT));
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        suivantButtonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before the last page the button moves one page forward, for example from 11 to
                // 12; on page 12 it leaves the screen just as the back icon does.
                if (currentPage < 12) {
                    viewpager.setCurrentItem(currentPage + 1);
                } else {
                    activity.back(false);
                }
            }
        });
    }
}
