package com.ti.et.phoenix.license.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON through Gson; a field named licenseToken is "license_token" in JSON
 */
public class TIJsonImplementation {

	/**
	 * The policy applies both ways: saved and received JSON use snake_case, so expiresIn is read
	 * from "expires_in".
	 */
	private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

	/**
	 * Reads an object from JSON
	 */
	public <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	/**
	 * Writes an object as JSON
	 */
	public String toJson(Object value) {
		return gson.toJson(value);
	}
}
