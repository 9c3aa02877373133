package fr.bramerel.id.idpro.models;

/**
 * One invoice. dateEntry is the server's text ("yyyy-MM-dd HH:mm:ss"); facture is the file name
 * passed to the invoice download service.
 */
public class APFacture {
	private int idFacture;
	private int idCommande;
	private String dateEntry;
	private double montant;
	private String motif;
	private String facture;

	public void setIdFacture(int idFacture) {
		this.idFacture = idFacture;
	}
	public void setIdCommande(int idCommande) {
		this.idCommande = idCommande;
	}
	public String getDateEntry() {
		return dateEntry;
	}
	public void setDateEntry(String dateEntry) {
		this.dateEntry = dateEntry;
	}
	public double getMontant() {
		return montant;
	}
	public void setMontant(double montant) {
		this.montant = montant;
	}
	public String getMotif() {
		return motif;
	}
	public void setMotif(String motif) {
		this.motif = motif;
	}
	public String getFacture() {
		return facture;
	}
	public void setFacture(String facture) {
		this.facture = facture;
	}
}
