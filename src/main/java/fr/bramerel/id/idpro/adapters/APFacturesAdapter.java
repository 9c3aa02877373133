/*
 * Each bind reuses the recycled row if one is given, otherwise it inflates the layout id passed to
 * the constructor. It then fills the title, date and detail views from the invoice, so the layout
 * must contain all three ids.
 */
package fr.bramerel.id.idpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.bramerel.id.idpro.R;
import fr.bramerel.id.idpro.models.APFacture;
import fr.bramerel.id.idpro.utils.APFonts;
import fr.bramerel.id.idpro.utils.APUtils;

import java.util.ArrayList;

/**
 * One row per invoice: its motive, its date and its amount. It uses the order row layout without
 * the state dot and the delete button.
 */
public class APFacturesAdapter extends ArrayAdapter<APFacture> {

	private int resource;

	public APFacturesAdapter(Context context, int resource, ArrayList<APFacture> factures) {
		super(context, resource, factures);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		APFacture facture = getItem(position);

		TextView titreTextView = (TextView) convertView.findViewById(R.id.rowTitreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(getContext()));
		// The motive is shown as is; TextView shows a null as empty text.
		titreTextView.setText(facture.getMotif());

		TextView dateTextView = (TextView) convertView.findViewById(R.id.rowDateTextView);
		dateTextView.setTypeface(APFonts.getLatoRegular(getContext()));
		dateTextView.setText(getContext().getString(R.string.row_date, APUtils.getDateFormatee(facture.getDateEntry())));

		TextView detailTextView = (TextView) convertView.findViewById(R.id.rowDetailTextView);
		detailTextView.setTypeface(APFonts.getLatoRegular(getContext()));
		detailTextView.setText(getContext().getString(R.string.row_montant, facture.getMontant()));
		// Made visible on every bind, so the amount shows whatever the layout's default visibility
		// is.
		detailTextView.setVisibility(View.VISIBLE);

		return convertView;
	}
}
