/*
 * Exercises the support tickets from end to end. Orders and tickets are set up in the back end,
 * tickets through its HTTP ticket/create path. The app is then started, the support menu opened,
 * and the list, detail, new-question, reply and close screens driven through their views. Several
 * tests hold the back end object's monitor around a click and a back press, then wait for the
 * loading overlay to reach GONE. The list helper waits until rows are laid out, and row texts are
 * read by view id.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubBackend;

import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.SISAVCommandeFragment;
import fr.bramerel.id.idpro.fragments.SISAVDetailFragment;
import fr.bramerel.id.idpro.fragments.SISAVFragment;
import fr.bramerel.id.idpro.fragments.SISAVQuestionFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The support tickets (SISAV* fragments and adapters). */
public class SupportTest extends APTestCase {

    @Test
    public void newTicketForAnOrderChosenByItsPhoto() {
        StubBackend.Compte compte = login("support-new@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40×50 JPEG becomes the order's photo, so the row's image can be checked by its
        // width of 40.
        Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        commande.photo = jpeg.toByteArray();
        start();
        openSupport();
        // This account has no ticket yet, so the support list starts empty.
        assertEquals(0, list(R.id.savListView).getAdapter().getCount());

        click(R.id.questionButtonTextView);
        screen(SISAVCommandeFragment.class);
        ListView commandes = list(R.id.commandesListView);
        View row = commandes.getChildAt(0);
        assertEquals(string(R.string.row_commande_numero, commande.id), rowText(row, R.id.rowTitreTextView));
        ImageView photo = row.findViewById(R.id.rowPhotoImageView);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The call passes the row, position 0 and the adapter's id for that position, as a tap
        // would.
        commandes.performItemClick(row, 0, commandes.getItemIdAtPosition(0));
        screen(SISAVQuestionFragment.class);

        // An empty question shows the empty-message alert and keeps the screen. Once text is
        // typed, sending shows the thanks.
        click(R.id.envoyerButtonTextView);
        assertEquals(string(R.string.Votre_message_est_vide), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        type(R.id.questionEditText, "Ma photo est-elle bonne ?");
        click(R.id.envoyerButtonTextView);
        assertEquals(string(R.string.Merci_pour_votre_message), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // After the thanks the list is shown again. The ticket is found in the back end by its
        // order id, and its first message is the typed question.
        screen(SISAVFragment.class);
        StubBackend.Ticket ticket = ticketOf(commande);
        assertEquals("Ma photo est-elle bonne ?", ticket.messages.get(0).message);
        View ticketRow = list(R.id.savListView).getChildAt(0);
        assertEquals(string(R.string.row_ticket_numero, ticket.id), rowText(ticketRow, R.id.rowTitreTextView));
        assertEquals(string(R.string.row_commande_numero, commande.id), rowText(ticketRow, R.id.rowDetailTextView));
        assertEquals("Ma photo est-elle bonne ?", rowText(ticketRow, R.id.rowMessageTextView));
    }

    @Test
    public void openTicketIsMarkedUnreadUntilItsMessagesAreRead() throws IOException {
        StubBackend.Compte compte = login("support-read@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        StubBackend.Ticket ticket = creerTicket(compte, commande, "Bonjour");
        backend.repondre(ticket.id, "Voici notre r\u00e9ponse");
        StubBackend.Ticket ferme = creerTicket(compte, backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste), "Ancien");
        ferme.status = "ferm\u00e9";
        start();
        openSupport();

        assertEquals(1, list(R.id.savListView).getAdapter().getCount());
        View row = list(R.id.savListView).getChildAt(0);
        assertEquals(string(R.string.row_ticket_numero, ticket.id), rowText(row, R.id.rowTitreTextView));
        // The row shows the latest message, here the back end's reply, and the unread marker is
        // visible.
        assertEquals("Voici notre r\u00e9ponse", rowText(row, R.id.rowMessageTextView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowNonLuView).getVisibility());

        tapTicket();
        screen(SISAVDetailFragment.class);
        // The detail header is the Commande_n_ text, a space and the order id.
        assertEquals(string(R.string.Commande_n_) + " " + commande.id, text(R.id.message1TextView));
        LinearLayout messages = view(R.id.messagesLayout);
        assertEquals(2, messages.getChildCount());
        // The client's message sits on the left and the back end's reply on the right, read from
        // each row's horizontal gravity.
        assertMessage(messages.getChildAt(0), "Bonjour", Gravity.LEFT);
        assertMessage(messages.getChildAt(1), "Voici notre r\u00e9ponse", Gravity.RIGHT);

        activity.onBackPressed();
        screen(SISAVFragment.class);
        // The marker is awaited rather than asserted at once, so a list update that lands after
        // the return is still seen.
        waitUntil(() -> list(R.id.savListView).getChildAt(0).findViewById(R.id.rowNonLuView).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void replyThenCloseTheTicket() throws IOException {
        StubBackend.Compte compte = login("support-reply@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste);
        StubBackend.Ticket ticket = creerTicket(compte, commande, "Bonjour");
        start();
        openSupport();

        openReply();
        // The text holds an accented letter and an ampersand, and is checked below to reach the
        // back end unchanged.
        type(R.id.questionEditText, "Une pr\u00e9cision & merci");
        click(R.id.envoyerButtonTextView);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        screen(SISAVFragment.class);
        assertEquals(2, ticket.messages.size());
        // sendByMe is true on the message just sent, the second one after Bonjour.
        assertTrue(ticket.messages.get(1).sendByMe);
        assertEquals("Une pr\u00e9cision & merci", ticket.messages.get(1).message);
        assertEquals("Une pr\u00e9cision & merci", rowText(list(R.id.savListView).getChildAt(0), R.id.rowMessageTextView));

        tapTicket();
        click(R.id.btnDeleteImageView);
        assertEquals(string(R.string.Souhaitez_vous_supprimer_cette_discussion), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        screen(SISAVFragment.class);
        assertEquals("ferm\u00e9", ticket.status);
        assertEquals(0, list(R.id.savListView).getAdapter().getCount());
    }

    /** A message whose date can't be read is listed without a date instead of crashing the list. */
    @Test
    public void ticketWithAnUnreadableDateIsListedWithoutIt() throws IOException {
        StubBackend.Compte compte = login("support-date-list@test.fr");
        StubBackend.Ticket ticket = creerTicket(compte, backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste), "Bonjour");
        // hier is not a date, so the row's date text must be empty while the message still shows.
        ticket.messages.get(0).createdAt = "hier";
        start();
        openSupport();

        View row = list(R.id.savListView).getChildAt(0);
        assertEquals("Bonjour", rowText(row, R.id.rowMessageTextView));
        assertEquals("", rowText(row, R.id.rowDateTextView));
    }

    /** Sent and received messages with a missing or unreadable date show without it; real dates still show. */
    @Test
    public void detailShowsMessagesWithUnreadableDatesWithoutThem() throws IOException {
        StubBackend.Compte compte = login("support-date-detail@test.fr");
        StubBackend.Ticket ticket = creerTicket(compte, backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste), "Bonjour");
        // There are three messages: one with no date, a reply with an unreadable date, and a reply
        // with the back end's own date. Characters 11 to 15 of that last date string are the text
        // the detail must show.
        ticket.messages.get(0).createdAt = null;
        backend.repondre(ticket.id, "Voici").createdAt = "hier";
        StubBackend.Message reponse = backend.repondre(ticket.id, "Autre chose ?");
        start();
        openSupport();

        tapTicket();
        LinearLayout messages = view(R.id.messagesLayout);
        assertMessage(messages.getChildAt(0), "Bonjour", Gravity.LEFT);
        assertEquals("", rowText(messages.getChildAt(0), R.id.dateTextView));
        assertMessage(messages.getChildAt(1), "Voici", Gravity.RIGHT);
        assertEquals("", rowText(messages.getChildAt(1), R.id.dateTextView));
        assertEquals(reponse.createdAt.substring(11, 16), rowText(messages.getChildAt(2), R.id.dateTextView));
    }

    /** Tapping a ticket that has no messages opens its detail. */
    @Test
    public void ticketWithoutMessagesOpens() throws IOException {
        StubBackend.Compte compte = login("support-empty@test.fr");
        // Clearing the messages after creation leaves a ticket with none at all.
        creerTicket(compte, backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste), "Bonjour").messages.clear();
        start();
        openSupport();

        tapTicket();
        assertEquals(0, ((LinearLayout) view(R.id.messagesLayout)).getChildCount());
    }

    /** An orders list that can't be loaded shows the error and takes the loading overlay away. */
    @Test
    public void ordersListThatFailsShowsTheErrorWithoutTheOverlay() {
        StubBackend.Compte compte = login("support-orders-fail@test.fr");
        start();
        openSupport();
        // Removing the account after support opens makes the orders request fail. The error dialog
        // shows, and mainLoadingLayout must end GONE.
        backend.comptes.remove(compte.id);

        click(R.id.questionButtonTextView);
        screen(SISAVCommandeFragment.class);
        assertEquals(string(R.string.error_message), message(dialog()));
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
    }

    /** Going back in the 2 s before the arrived orders list is shown neither crashes nor leaves the overlay. */
    @Test
    public void backRightAfterTheOrdersListArrives() {
        login("support-orders-back@test.fr");
        start();
        openSupport();

        // The click runs while the back end's monitor is held. This account has no order, so the
        // empty text is awaited before going back.
        synchronized (backend) {
            click(R.id.questionButtonTextView);
            screen(SISAVCommandeFragment.class);
        }
        waitUntil(() -> view(R.id.emptyTextView).getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        screen(SISAVFragment.class);
        assertEquals(View.GONE, activity.mainLoadingLayout.getVisibility());
    }

    /** Going back while the orders list loads neither crashes nor leaves the overlay. */
    @Test
    public void backWhileTheOrdersListLoads() {
        login("support-orders-leave@test.fr");
        start();
        openSupport();

        // Here both the click and the back press happen while the monitor is held. Afterwards the
        // overlay must still reach GONE.
        synchronized (backend) {
            click(R.id.questionButtonTextView);
            screen(SISAVCommandeFragment.class);
            activity.onBackPressed();
            screen(SISAVFragment.class);
        }
        waitUntil(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
    }

    /** A new ticket the server refuses shows the error, not the thanks, and keeps the question. */
    @Test
    public void newTicketRefusedShowsTheError() {
        StubBackend.Compte compte = login("support-new-fail@test.fr");
        StubBackend.Commande commande = backend.creerCommande(compte.id, APMainActivity.kTypeControle);
        start();
        openSupport();
        click(R.id.questionButtonTextView);
        screen(SISAVCommandeFragment.class);
        ListView commandes = list(R.id.commandesListView);
        commandes.performItemClick(commandes.getChildAt(0), 0, commandes.getItemIdAtPosition(0));
        screen(SISAVQuestionFragment.class);
        // The order is removed only after the question screen opens: the list could offer it, and
        // sending then fails.
        backend.commandes.remove(commande.id);

        assertRefusedAndKept("Ma photo est-elle bonne ?");
    }

    /** A reply the server refuses shows the error, not the thanks, and keeps the text. */
    @Test
    public void replyRefusedShowsTheError() throws IOException {
        StubBackend.Compte compte = login("support-reply-fail@test.fr");
        StubBackend.Ticket ticket = creerTicket(compte, backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste), "Bonjour");
        start();
        openSupport();
        openReply();
        // Likewise, the ticket is removed only once the reply screen is open.
        backend.tickets.remove(ticket.id);

        assertRefusedAndKept("Une pr\u00e9cision");
    }

    /** Going back while a reply is sent neither crashes nor leaves the overlay. */
    @Test
    public void backWhileAReplyIsSent() throws IOException {
        StubBackend.Compte compte = login("support-reply-leave@test.fr");
        StubBackend.Ticket ticket = creerTicket(compte, backend.creerCommande(compte.id, APMainActivity.kTypePhotoPoste), "Bonjour");
        start();
        openSupport();
        openReply();

        synchronized (backend) {
            type(R.id.questionEditText, "Une pr\u00e9cision");
            click(R.id.envoyerButtonTextView);
            activity.onBackPressed();
            screen(SISAVDetailFragment.class);
        }
        // The reply still reaches the back end after the back press, and the overlay goes away.
        waitUntil(() -> ticket.messages.size() == 2 && activity.mainLoadingLayout.getVisibility() == View.GONE);
    }

    private void openSupport() {
        menu(R.string.menu_sav);
        screen(SISAVFragment.class);
    }

    /** The list once its adapter is set and its rows laid out (the orders list comes 2 s late). */
    private ListView list(int id) {
        ListView list = view(id);
        waitUntil(() -> {
            // settle() runs inside each poll, so pending layout is done before counting. The list
            // is ready once every adapter item has a child view.
            settle();
            return list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount();
        });
        return list;
    }

    private void tapTicket() {
        ListView list = list(R.id.savListView);
        // Always taps the first row, at position 0.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        screen(SISAVDetailFragment.class);
    }

    /** From the first ticket's detail to its reply screen. */
    private void openReply() {
        tapTicket();
        click(R.id.envoyerMessagButton);
        screen(SISAVQuestionFragment.class);
    }

    /** Sends this text: the server's refusal shows the error, and the text stays on the screen. */
    private void assertRefusedAndKept(String texte) {
        type(R.id.questionEditText, texte);
        click(R.id.envoyerButtonTextView);
        // The error_message dialog shows instead of the thanks. After it is dismissed, the
        // question screen and the typed text remain.
        assertEquals(string(R.string.error_message), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        screen(SISAVQuestionFragment.class);
        assertEquals(texte, text(R.id.questionEditText));
    }

    private static void assertMessage(View row, String texte, int cote) {
        assertEquals(texte, rowText(row, R.id.messageTextView));
        // Only the horizontal part of the gravity is compared, so a vertical setting does not
        // change the result.
        assertEquals(cote, ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static StubBackend.Ticket ticketOf(StubBackend.Commande commande) {
        // Finds the ticket whose documentId is the order's id. get() fails the test when there is
        // none.
        return backend.tickets.values().stream().filter(t -> t.documentId == commande.id).findFirst().get();
    }

    /** A ticket opened through the back end's own path (ticket/create), as the app does. */
    private static StubBackend.Ticket creerTicket(StubBackend.Compte compte, StubBackend.Commande commande, String message)
            throws IOException {
        // setDoOutput makes this a POST, with client_id and the URL-encoded message as the form
        // body, sent to ticket/create/ followed by the order id. The response must be 200 before
        // the new ticket is looked up.
        HttpURLConnection connexion = (HttpURLConnection) new URL(backend.url() + "ticket/create/" + commande.id).openConnection();
        connexion.setDoOutput(true);
        connexion.getOutputStream().write(("client_id=" + compte.id + "&message=" + URLEncoder.encode(message, "UTF-8"))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpURLConnection.HTTP_OK, connexion.getResponseCode());
        return ticketOf(commande);
    }
}
