package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.activities.APMessagerieActivity;
import fr.bramerel.id.idpro.fragments.APAccueilFragment;
import fr.bramerel.id.idpro.fragments.APAvantagesFragment;
import fr.bramerel.id.idpro.fragments.APCGVFragment;
import fr.bramerel.id.idpro.fragments.APCommentCaMarcheFragment;
import fr.bramerel.id.idpro.fragments.APControleFragment;
import fr.bramerel.id.idpro.fragments.APDemandeEnLigneFragment;
import fr.bramerel.id.idpro.fragments.APFaireControleFragment;
import fr.bramerel.id.idpro.fragments.APMonCompteFragment;
import fr.bramerel.id.idpro.fragments.APSeConnecterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoPagesTest extends APTestCase {

    @Test
    public void textPagesShowTheirTexts() {
        start();
        openMenuEntry(8);
        screen(APAvantagesFragment.class);
        assertEquals(string(R.string.avantages_texte), text(R.id.cgvuTextView));
        openMenuEntry(9);
        screen(APCGVFragment.class);
        assertEquals(string(R.string.TEXT_CGVU) + string(R.string.TEXT_CGVU2) + string(R.string.TEXT_CGVU3)
                + string(R.string.TEXT_CGVU4), text(R.id.cgvuTextView));
        openMenuEntry(10);
        screen(APCommentCaMarcheFragment.class);
        assertEquals(string(R.string.comment_texte), text(R.id.cgvuTextView));
    }

    @Test
    public void buttonsSetTheOrderTypeAndGoOnToTheNextStep() {
        start();
        waitUntil(() -> activity.prixControle > 0);

        openMenuEntry(11);
        screen(APControleFragment.class);
        assertEquals(string(R.string.TEXT_CONTROLE, 3.90), text(R.id.cgvuTextView));
        click(R.id.bottom2TextView);
        screen(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypeControle, activity.typePhoto);

        openMenuEntry(12);
        screen(APDemandeEnLigneFragment.class);
        click(R.id.bottom2TextView);
        screen(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypePermis, activity.typePhoto);

        openMenuEntry(13);
        screen(APFaireControleFragment.class);
        click(R.id.bottom2TextView);
        screen(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypePhotoControlePoste, activity.typePhoto);

        openMenuEntry(5);
        screen(APMonCompteFragment.class);
        click(R.id.bottom2TextView);
        screen(APSeConnecterFragment.class);
        assertEquals(APMainActivity.kTypePhotoChoix, activity.typePhoto);
    }

    @Test
    public void chatButtonOpensTheChatScreen() {
        start();
        screen(APAccueilFragment.class);
        click(R.id.crispImageView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(APMessagerieActivity.class.getName(), intent.getComponent().getClassName());
        APMessagerieActivity chat = Robolectric.buildActivity(APMessagerieActivity.class, intent).setup().get();
        assertEquals(string(R.string.Chat_support),
                ((TextView) chat.findViewById(R.id.titreTextView)).getText().toString());
    }

    /** The current screen's menu button, then the entry at this position of the side menu. */
    private void openMenuEntry(int position) {
        click(R.id.btnMenuImageView);
        ((ViewGroup) activity.findViewById(R.id.menuEntriesLayout)).getChildAt(position).performClick();
        settle();
    }
}
