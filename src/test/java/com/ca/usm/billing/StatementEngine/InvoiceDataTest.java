package com.ca.usm.billing.StatementEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.CADate;
import com.ca.usm.xmlt.XmltImp;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class InvoiceDataTest {

	@Test
	public void monthlyCycleCountsWholeMonthsAndProratesTheRest() throws Exception {
		InvoiceData data = new InvoiceData();
		data.fromDate = new CADate("2023-01-01", "yyyy-MM-dd", CADate.GMT);
		data.postDate = new CADate("2023-03-16", "yyyy-MM-dd", CADate.GMT);
		data.previousFromDate = data.fromDate.clone();
		data.billingCycleInfo = new int[] { Calendar.MONTH, 1 };
		data.prorate = true;
		data.aggregate = true;

		int calls = 0;
		while (!data.done && calls++ < 10)
			data.computeInvoicePeriod();

		assertTrue(data.done);
		assertEquals(2, data.numPeriods);
		assertEquals(15, data.numDays);
		assertEquals(31, data.daysInPeriod);
		assertEquals(1.0 / 31, data.periodMultiplier, 1e-9);
		assertEquals(0, data.fromDate.compareTo(data.postDate, false));
	}

	/** The XML invoice is the statement content as XmltImp writes it (StatementEngine.outputInvoice). */
	@Test
	public void xmlInvoiceKeepsTextWithACDataEnd() throws Exception {
		Hashtable<String, String> line = new Hashtable<String, String>();
		line.put("description", "Storage [[tier]]> 2");
		Vector<Object> content = new Vector<Object>();
		content.add(line);
		String xml = new XmltImp().translateToValidXML(content, null);
		assertEquals("Storage [[tier]]> 2", new XmltImp().processDOM(xml).getDocumentElement().getTextContent());
	}
}
