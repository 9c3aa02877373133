package fr.bramerel.id.idpro.models;

/**
 * Mutable holder for a payment sent to the web services. The amount is kept as text, as it is
 * sent.
 */
public class APPayment {
	private String token;
	private String amount;
	private int typeEnvoi;
	private String nonce;
	private String createTime;
	private String trans;
	private String intent;
	private String state;

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getAmount() {
		return amount;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public int getTypeEnvoi() {
		return typeEnvoi;
	}
	public void setTypeEnvoi(int typeEnvoi) {
		this.typeEnvoi = typeEnvoi;
	}
	public String getNonce() {
		return nonce;
	}
	public String getCreateTime() {
		return createTime;
	}
	public String getTrans() {
		return trans;
	}
	public String getIntent() {
		return intent;
	}
	public String getState() {
		return state;
	}
}
