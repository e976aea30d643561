// Stand-in for the form-designer shared library: type codes of folders, forms and components.
package com.ca.share.formsdesigner.base.dto;

import com.ca.share.formsdesigner.base.dto.field.LookupField;

public class FDConstants {
	public static final String FOLDER = "1";
	public static final String FORM = "2";
	/** Type of the catalog view form, which is also built as a Form. */
	public static final String VIEW_CATALOG_FORM = "18";
	/** Position given to read-only system forms (content-pack forms); other system forms keep their slot number. */
	public static final int READ_ONLY_SYS_FORM = -1;
	/** Locale under which attributes that hold for every locale are kept. */
	public static final String SYSTEM_LOCALE = "_system";

	/** A new, empty DTO of the class for the type code. */
	public static Component newComponent(String type) {
		int t;
		try {
			t = Integer.parseInt(type);
		} catch (NumberFormatException e) {
			return new Component();
		}
		Component c;
		switch (t) {
		case 2: case 18: c = new Form(); break;
		case 3: c = new ColumnLayout(); break;
		case 4: c = new Column(); break;
		case 5: c = new TextField(); break;
		case 7: c = new CheckBox(); break;
		case 8: c = new TextArea(); break;
		case 9: c = new SimpleComboBox(); break;
		case 10: c = new LabelField(); break;
		case 11: c = new SimpleComboValue(); break;
		case 12: c = new RadioGroup(); break;
		case 13: c = new Radio(); break;
		case 14: c = new DateField(); break;
		case 15: c = new Image(); break;
		case 16: c = new FieldSet(); break;
		case 17: c = new LookupField(); break;
		case 19: c = new DualList(); break;
		case 20: c = new SpinnerField(); break;
		case 21: c = new Table(); break;
		case 22: c = new TableRow(); break;
		case 23: c = new Slider(); break;
		case 24: c = new PageLayout(); break;
		case 25: c = new Page(); break;
		default: c = new Component(); break;
		}
		c.setType(type);
		return c;
	}
}
