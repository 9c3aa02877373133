/*
 * Base activity that keeps its own fragment back stack in historyFragments instead of the
 * FragmentManager back stack, with every fragment added to R.id.frame_container. The push methods
 * hide the top fragment and add the new one. The replace variants add the new fragment, then
 * remove older entries after a delay. back shows the previous entry and removes the top one, and
 * finishes the activity when one entry or none is left. After back navigation, backNavbar calls
 * onResume on the new top fragment by hand. The list must hold at least one fragment before
 * pushFragment or pushModalFragment runs; setFragment is the method here that seeds it.
 */
package fr.bramerel.id.idpro.activities;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fr.bramerel.id.idpro.R;

import java.util.ArrayList;

public class APSuperMainActivity extends FragmentActivity {

    /**
     * Index 0 is the root and the last element is the visible fragment. The list is public and can
     * be swapped through setHistoryFragments.
     */
    public ArrayList<Fragment> historyFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide).showImageOnFail(R.drawable.vide).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this.getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);

        historyFragments = new ArrayList<>();
    }

    public void removeFragment(final Fragment fragment, boolean delay) {
        if (delay) {
            // new Handler() binds to the looper of the calling thread, normally the UI thread, so
            // the removal runs there 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    removeFragment(fragment);

                }
            }, 1000);
        } else {
            removeFragment(fragment);
        }
    }

    public void removeFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(fragment);
        // The list changes at once, but the FragmentManager applies the removal asynchronously
        // after commit.
        historyFragments.remove(fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        this.back(false);
    }

    public void pushFragment(Fragment fragment, boolean anim) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (anim) {
            ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }

        // This throws if historyFragments is empty.
        Fragment currentFragment = historyFragments.get(historyFragments.size() - 1);
        ft.hide(currentFragment);

        ft.add(R.id.frame_container, fragment);

        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the change may be
        // lost if state is restored. pushModalFragment uses a plain commit.
        ft.commitAllowingStateLoss();
        historyFragments.add(fragment);
    }

    public void pushModalFragment(Fragment fragment, boolean anim) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (anim) {
            // Modal screens slide in vertically, while normal pushes slide in horizontally.
            ft.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
        }

        Fragment currentFragment = historyFragments.get(historyFragments.size() - 1);
        ft.hide(currentFragment);

        ft.add(R.id.frame_container, fragment);

        ft.commit();
        historyFragments.add(fragment);
    }

    public void replaceFragment(Fragment fragment, boolean anim) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (anim) {
            ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // The previous fragment is not hidden here. It stays under the new one until the delayed
        // removal.
        ft.add(R.id.frame_container, fragment);

        ft.commit();
        historyFragments.add(fragment);
        if (historyFragments != null && historyFragments.size() > 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The index is read when the runnable runs. For [A] plus B, this gives [A, B],
                    // and 700 ms later A is removed, leaving [B]; if the list changed in the
                    // meantime, a different entry is removed.
                    Fragment toRemoveFragment =
                            historyFragments.get(historyFragments.size() - 2);
                    removeFragment(toRemoveFragment);
                }
            }, 700);
        }
    }

    public void backToFirst(boolean anim) {

        // Only an APMainActivity collapses its stack. Any other subclass just refreshes the
        // current fragment.
        if (this instanceof APMainActivity && historyFragments.size() > 1) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (anim) {
                ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            // Removes from the top down to index 1, in one transaction, so the root stays and is
            // shown again.
            for (int i = historyFragments.size() - 1; i > 0; i--) {
                Fragment fragment = historyFragments.get(i);
                ft.remove(fragment);
            }

            Fragment firstHistoryFragment = historyFragments.get(0);
            ft.show(firstHistoryFragment);

            historyFragments.clear();
            historyFragments.add(firstHistoryFragment);

            ft.commit();
        }

        backNavbar();
    }

    public void pushFragmentAndRemoveOther(final Fragment fragment, boolean anim) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (anim) {
            ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        ft.add(R.id.frame_container, fragment);
        ft.commit();

        historyFragments.add(fragment);

        final Handler handler = new Handler();
        if (historyFragments.size() > 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment firstFragment;

                    firstFragment = historyFragments.get(0);

                    Fragment lastFragment = historyFragments.get(historyFragments.size() - 1);

                    // Removes indices 1 to size-2, skipping the last one, each in its own
                    // transaction. For [A, B, C] plus D, B and C are removed, leaving [A, D].
                    for (int i = 1; i <= historyFragments.size() - 1; i++) {
                        if (i == historyFragments.size() - 1) continue;

                        Fragment tempFragment = historyFragments.get(i);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(tempFragment);
                        ft.commit();
                    }

                    historyFragments.clear();
                    historyFragments.add(firstFragment);
                    historyFragments.add(lastFragment);
                }
            }, 700);
        }
    }

    public void setFragment(Fragment fragment, boolean anim) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (anim) {
            ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // replace removes every fragment currently in the container, so the list is reset to this
        // fragment alone.
        ft.replace(R.id.frame_container, fragment);
        ft.commitAllowingStateLoss();

        historyFragments.clear();
        historyFragments.add(fragment);
    }

    public void back(boolean anim) {
        // With only the root left, going back closes the activity.
        if (historyFragments == null || historyFragments.size() <= 1) {
            finish();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (anim) {
                ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            // Showing the previous fragment and removing the top one in the same transaction keeps
            // the switch atomic.
            ft.show(historyFragments.get(historyFragments.size() - 2));
            ft.remove(historyFragments.get(historyFragments.size() - 1));
            historyFragments.remove(historyFragments.size() - 1);

            ft.commit();

            backNavbar();
        }
    }

    /*
     * Removes any Fragment above the given fragment
     */
    public void popToFragment(Fragment f) {
        // Each recursive call pops one entry through back until f, compared with equals, is on
        // top.
        Fragment last = historyFragments.get(historyFragments.size() - 1);
        if (last.equals(f)) return;
        this.back(false);
        popToFragment(f);
    }

    public void backNavbar() {
        if (historyFragments.size() > 0) {
            Fragment nextFragment = historyFragments.get(historyFragments.size() - 1);
            // Showing a hidden fragment does not trigger its onResume, so it is called directly to
            // let the fragment refresh its state.
            nextFragment.onResume();
        }
    }

    public ArrayList<Fragment> getHistoryFragments() {
        return historyFragments;
    }

    public void setHistoryFragments(ArrayList<Fragment> historyFragment) {
        this.historyFragments = historyFragment;
    }

    /**
     * Returns null when the stack is empty.
     */
    public Fragment getCurrentFragment() {
        if (historyFragments.size() > 0) {
            return historyFragments.get(historyFragments.size() - 1);
        }

        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
