package fr.bramerel.id.idpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.activities.APMainActivity;
import fr.bramerel.id.idpro.fragments.APHistoriqueFragment;
import fr.bramerel.id.idpro.models.APCommande;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

import java.util.ArrayList;

/**
 * One row per order: its number, its date, a dot for its state (the legend of the history
 * screen: red refused, green validated, orange in progress) and a delete button. historiqueFragment
 * must be set before a delete is tapped.
 */
public class APCommandesAdapter extends ArrayAdapter<APCommande> {

	public APHistoriqueFragment historiqueFragment;
	private int resource;

	public APCommandesAdapter(Context context, int resource, ArrayList<APCommande> commandes) {
		super(context, resource, commandes);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		final APCommande commande = getItem(position);

		TextView titreTextView = (TextView) convertView.findViewById(R.id.rowTitreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(getContext()));
		titreTextView.setText(getContext().getString(R.string.row_commande_numero, commande.getDocumentId()));

		TextView dateTextView = (TextView) convertView.findViewById(R.id.rowDateTextView);
		dateTextView.setTypeface(APFonts.getLatoRegular(getContext()));
		dateTextView.setText(getContext().getString(R.string.row_date, APUtils.getDateFormatee(commande.getDatePrise())));

		View etatView = convertView.findViewById(R.id.rowEtatView);
		etatView.setBackgroundResource(getEtatDrawable(commande));
		etatView.setVisibility(View.VISIBLE);

		ImageView deleteImageView = (ImageView) convertView.findViewById(R.id.rowDeleteImageView);
		deleteImageView.setVisibility(View.VISIBLE);
		deleteImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				historiqueFragment.deleteCommande(commande);
			}
		});

		return convertView;
	}

	/**
	 * Only the checked orders (types 3 to 5) can be refused or pending: photoOk (and signaOk for
	 * type 5, unless photoOk is 5) at 2 or 5 is refused, at 0 is pending. Every other order is
	 * green.
	 */
	private int getEtatDrawable(APCommande commande) {
		if (commande.getTypeEnvoi() < APMainActivity.kTypeControle || commande.getTypeEnvoi() > APMainActivity.kTypePermis) {
			return R.drawable.row_dot_green;
		}
		int photo = commande.getPhotoOk();
		int signa = (commande.getTypeEnvoi() == APMainActivity.kTypePermis && photo != 5) ? commande.getSignaOk() : 1;
		if (photo == 2 || photo == 5 || signa == 2 || signa == 5) {
			return R.drawable.row_dot_red;
		}
		if (photo == 0 || signa == 0) {
			return R.drawable.row_dot_orange;
		}
		return R.drawable.row_dot_green;
	}
}
