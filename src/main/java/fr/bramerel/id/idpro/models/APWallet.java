package fr.bramerel.id.idpro.models;

/**
 * A wallet (porte-monnaie) the user may pay with: its id, its owner and the owner's email, and
 * its credit in euros.
 */
public class APWallet {
	private int walletId;
	private int ownerId;
	private String email;
	private double credit;

	public int getWalletId() {
		return walletId;
	}
	public void setWalletId(int walletId) {
		this.walletId = walletId;
	}
	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public double getCredit() {
		return credit;
	}
	public void setCredit(double credit) {
		this.credit = credit;
	}
}
