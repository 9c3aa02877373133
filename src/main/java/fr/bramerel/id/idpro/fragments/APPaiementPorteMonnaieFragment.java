package fr.bramerel.id.idpro.fragments;

import android.view.View;
import android.widget.TextView;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.models.APPayment;
import fr.bramerel.id.idpro.models.APResultFlux;
import fr.bramerel.id.idpro.utils.APAsyncTask;
import fr.bramerel.id.idpro.webservices.APWebServicesCommande;

/**
 * Card payment of a wallet top-up of prix whole euros, set by APAchatPorteMonnaieFragment before
 * the push. A success goes back to the wallet screen, which reloads its balance.
 */
public class APPaiementPorteMonnaieFragment extends APPaiementFragment {

    @Override
    public void initViews() {
        super.initViews();
        ((TextView) getView().findViewById(R.id.titreTextView)).setText(R.string.paiement_porte_monnaie_titre);
    }

    @Override
    protected String montant() {
        return String.format(getString(R.string.paiement_porte_monnaie_montant), (int) prix);
    }

    @Override
    protected void envoyer(APPayment payment) {
        payment.setAmount(String.valueOf((int) prix));

        CrediterPorteMonnaie crediterPorteMonnaie = new CrediterPorteMonnaie();
        crediterPorteMonnaie.payment = payment;
        crediterPorteMonnaie.startTask();
    }

    /**
     * Credits the wallet with the paid amount. A success goes back to the wallet screen and
     * reloads it; a failure stays here with the error bar.
     */
    public class CrediterPorteMonnaie extends APAsyncTask {

        public APPayment payment;

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = APWebServicesCommande.validatePaymentCreditCardPorteMonnaie(payment, activity);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) return;

            if (resultFlux != null && !resultFlux.isError()) {

                // The history is: wallet screen, amount screen, this screen.
                APGestionPorteMonnaieFragment gestionPorteMonnaieFragment = (APGestionPorteMonnaieFragment) activity.historyFragments.get(activity.historyFragments.size() - 3);
                activity.popToFragment(gestionPorteMonnaieFragment);
                gestionPorteMonnaieFragment.initViews();
                return;
            }

            errorTextView.setText(getString(R.string.error_message));
            showErrorView();
        }
    }
}
