/*
 * Checks the tutorial pager. On a first launch it shows thirteen pages, each with an image and the
 * strings named tuto_<n>_1 and tuto_<n>_2, then hands over to home. It is not shown again on the
 * next first-launch start. From home, a link opens the tutorial on its first page, and its back
 * arrow returns to the same home fragment.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APObligations1Fragment;
import fr.bramerel.id.idpro.fragments.APTutoDetailFragment;

import org.junit.Test;

public class TutorialTest extends APTestCase {

    @Test
    public void firstLaunchShowsThirteenPagesUntilJaiComprisAndNotOnTheNextStart() {
        startFirstLaunch();
        screen(APObligations1Fragment.class);
        ViewPager pager = view(R.id.viewpager);
        assertEquals(13, pager.getAdapter().getCount());
        for (int page = 0; page < 13; page++) {
            assertEquals(page, pager.getCurrentItem());
            // instantiateItem gives back the fragment for this page, so its view can be read
            // without swiping.
            APTutoDetailFragment detail = (APTutoDetailFragment) pager.getAdapter().instantiateItem(pager, page);
            assertNotNull(((ImageView) detail.getView().findViewById(R.id.tutoImageView)).getDrawable());
            // String ids are looked up by name: page 0 reads tuto_1_1 and tuto_1_2, and page 12
            // reads tuto_13_1 and tuto_13_2.
            assertEquals(string(resource("tuto_" + (page + 1) + "_1")), textOf(detail, R.id.detail1TextView));
            assertEquals(string(resource("tuto_" + (page + 1) + "_2")), textOf(detail, R.id.detail2TextView));
            // Pages 0 to 11 show SUIVANT, and only page 12 shows J_AI_COMPRIS.
            assertEquals(string(page < 12 ? R.string.SUIVANT : R.string.J_AI_COMPRIS),
                    text(R.id.suivantButtonTextView));
            click(R.id.suivantButtonTextView);
        }
        assertTrue(screen(APAccueilFragment.class).isVisible());
        // Home is then the only history entry. After the activity finishes and starts again, the
        // tutorial is skipped.
        assertEquals(1, activity.historyFragments.size());

        activity.finish();
        startFirstLaunch();
        screen(APAccueilFragment.class);
        assertEquals(1, activity.historyFragments.size());
    }

    @Test
    public void homeLinkOpensTheTutorialAndItsBackArrowReturnsHome() {
        start();
        APAccueilFragment home = screen(APAccueilFragment.class);
        click(R.id.bottom2TextView);
        screen(APObligations1Fragment.class);
        ViewPager pager = view(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(string(R.string.SUIVANT), text(R.id.suivantButtonTextView));
        click(R.id.backImageView);
        // The same fragment object as before comes back, not hidden, so the back arrow shows the
        // existing home.
        assertEquals(home, screen(APAccueilFragment.class));
        assertFalse(home.isHidden());
    }

    private int resource(String name) {
        // Returns 0 when no string resource has that name.
        return activity.getResources().getIdentifier(name, "string", activity.getPackageName());
    }

    private String textOf(APTutoDetailFragment detail, int id) {
        return ((TextView) detail.getView().findViewById(id)).getText().toString();
    }
}
