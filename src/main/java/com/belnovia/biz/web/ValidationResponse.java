/*
 * Collects per-field error and warning messages for a view, in two maps from field name to a list
 * of entries that each hold a code and a localized text. Errors and warnings are added and read
 * the same way through shared private helpers, and callers test hasErrors or hasWarns to choose a
 * branch. Entries are de-duplicated per field by code alone.
 */
package com.belnovia.biz.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ValidationResponse {

	private static final Logger log = LogManager.getLogger();

	public static final ValidationResponse EMPTY_RESPONSE = new ValidationResponse();

	private Map<String, List<FieldData>> fieldsError = new HashMap<>();
	private Map<String, List<FieldData>> fieldsWarn = new HashMap<>();

	public void addWarn(String fieldName, String errorCode, String errorLocalization) {
		addData(fieldsWarn, fieldName, errorCode, errorLocalization);
	}

	public void addError(String fieldName, String errorCode, String errorLocalization) {
		addData(fieldsError, fieldName, errorCode, errorLocalization);
	}

	private void addData(Map<String, List<FieldData>> dataHolder, String fieldName, String errorCode, String errorLocalization) {
		// A new list is stored only after an entry is added to it, so the maps never hold an empty
		// list and hasErrors stays accurate.
		List<FieldData> fieldDatas = dataHolder.get(fieldName);
		if (fieldDatas == null) {
			fieldDatas = new ArrayList<>();
		}
		FieldData fieldData = new FieldData(errorCode, errorLocalization);
		// contains uses FieldData.equals, which compares codes only: adding ("", "", "A") and then
		// ("", "", "B") to the same field keeps just "A".
		if (!fieldDatas.contains(fieldData)) {
			fieldDatas.add(fieldData);
			dataHolder.put(fieldName, fieldDatas);
		}
	}

	public List<FieldData> getErrors(String fieldName) {
		return getData(fieldsError, fieldName);
	}

	public List<FieldData> getWarns(String fieldName) {
		return getData(fieldsWarn, fieldName);
	}

	private List<FieldData> getData(Map<String, List<FieldData>> dataHolder, String fieldName) {

		// Returns null both when the map has no entries and when the field has none, never an
		// empty list.
		if (dataHolder != null && !dataHolder.isEmpty()) {
			return dataHolder.get(fieldName);
		}

		return null;
	}

	public boolean hasErrors() {
		return !fieldsError.isEmpty();
	}

	public boolean hasWarns() {
		return !fieldsWarn.isEmpty();
	}

	public Map<String, List<FieldData>> getFieldsError() {
		return fieldsError;
	}

	public Map<String, List<FieldData>> getFieldsWarn() {
		return fieldsWarn;
	}


	public static final class FieldData {

		private String code;
		private String localization;

		private FieldData(String code) {
			this.code = code;
		}

		private FieldData(String code, String localization) {
			this.code = code;
			this.localization = localization;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getLocalization() {
			return localization;
		}

		public void setLocalization(String localization) {
			this.localization = localization;
		}

		@Override
		public boolean equals(Object o) {

			if (this == o) {
				return true;
			}

			if (!(o instanceof FieldData)) {
				return false;
			}

			FieldData that = (FieldData) o;

			// Localization is ignored here and in hashCode, which keeps the two consistent for
			// list and hash lookups.
			if (code != null ? !code.equals(that.code) : that.code != null) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return code != null ? code.hashCode() : 0;
		}
	}
}
