package fr.bramerel.id.idpro.models;

/**
 * Raw answer of an HTTP call: the status code (0 until set) and the body text.
 */
public class APFlux {
	private int code;
	private String result;

	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
}
