package fr.bramerel.id.idpro.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed answer of a web service call. code is the back-end error code, responseCode the HTTP
 * status; both read 0 until set, error false, the other fields null.
 */
public class APResultFlux {
	private boolean error;
	private int code;
	private int responseCode;
	private String type;
	private JSONObject data;
	private JSONArray dataArray;

	public boolean isError() {
		return error;
	}
	public void setError(boolean error) {
		this.error = error;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public JSONObject getData() {
		return data;
	}
	public void setData(JSONObject data) {
		this.data = data;
	}
	public JSONArray getDataArray() {
		return dataArray;
	}
	public void setDataArray(JSONArray dataArray) {
		this.dataArray = dataArray;
	}
}
