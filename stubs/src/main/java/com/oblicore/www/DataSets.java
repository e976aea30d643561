// Part of the stand-in for the SLA server's older web services: writes a result table the way those
// services return it, as two elements (the table's schema, then a diffgram holding the rows).
package com.oblicore.www;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DataSets {

	static MessageElement[] table(String tableName, String[] columns, List<String[]> rows) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		String xs = "http://www.w3.org/2001/XMLSchema";
		Element schema = doc.createElementNS(xs, "xs:schema");
		schema.setAttribute("id", "NewDataSet");
		Element table = doc.createElementNS(xs, "xs:element");
		table.setAttribute("name", tableName);
		schema.appendChild(table);
		for (String c : columns) {
			Element column = doc.createElementNS(xs, "xs:element");
			column.setAttribute("name", c);
			column.setAttribute("type", "xs:string");
			table.appendChild(column);
		}
		Element diffgram = doc.createElementNS("urn:schemas-microsoft-com:xml-diffgram-v1", "diffgr:diffgram");
		Element dataSet = doc.createElement("NewDataSet");
		diffgram.appendChild(dataSet);
		for (String[] row : rows) {
			Element r = doc.createElement(tableName);
			for (int i = 0; i < columns.length; i++) {
				Element cell = doc.createElement(columns[i]);
				cell.setTextContent(row[i]);
				r.appendChild(cell);
			}
			dataSet.appendChild(r);
		}
		return new MessageElement[] { new MessageElement(schema), new MessageElement(diffgram) };
	}
}
