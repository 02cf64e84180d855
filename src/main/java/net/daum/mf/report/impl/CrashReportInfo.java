/*
 * EnumMap keyed by ReportField, iterated in enum order; getProperty returns null for an absent
 * field.
 */
package net.daum.mf.report.impl;

import java.util.EnumMap;

/**
 * 크래시 리포트 데이터 (필드 → 값).
 */
public class CrashReportInfo extends EnumMap<ReportField, String> {

	private static final long serialVersionUID = 1L;

	public CrashReportInfo() {
		super(ReportField.class);
	}

	public String getProperty(ReportField field) {
		return get(field);
	}
}
