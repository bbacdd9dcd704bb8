/*
 * Gives each sheet's row handler a single current-row slot that is reused for every row.
 * processRow stores the row and then calls the subclass hook, so every getter reads the row most
 * recently passed in. Cell reads go through ExcelUtil with a fallback value: "" for strings and -1
 * for integers, unless the caller supplies its own.
 */
package com.raltaro.crosstalk.core.element.si;

import com.raltaro.crosstalk.utility.ExcelUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.crosstalk.core.context.XTContext;

public abstract class AbstractExcelActiveRow {

	protected final XTContext context;

	/**
	 * Overwritten on each processRow call, so one instance walks a whole sheet. Before the first
	 * call it is null.
	 */
	protected Row currRow;

	public AbstractExcelActiveRow(XTContext context) {
		this.context = context;
	}

	public void processRow(Row currentRow) {
		this.currRow = currentRow;
		processCurrentRow();
	}

	public abstract void processCurrentRow();

	protected Row getRow() {
		return currRow;
	}

	protected int getRowNum() {
		return currRow.getRowNum();
	}

	protected Sheet getSheet() {
		return currRow.getSheet();
	}

	protected String getSheetName() {
		return getSheet().getSheetName();
	}

	protected String getCellContentAsString(int index) {
		return ExcelUtil.getCellValueAsString(currRow, index, "");
	}

	protected String getCellContentAsString(int index, String defaultValue) {
		return ExcelUtil.getCellValueAsString(currRow, index, defaultValue);
	}

	protected Integer getCellContentAsInteger(int index) {
		return ExcelUtil.getCellValueAsInteger(currRow, index, -1);
	}

	protected Integer getCellContentAsInteger(int index, int defaultValue) {
		return ExcelUtil.getCellValueAsInteger(currRow, index, defaultValue);
	}
}
