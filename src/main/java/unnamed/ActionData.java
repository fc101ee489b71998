package unnamed;

import java.util.Hashtable;

/**
 * A server dialog ("gd"): texts {title, message, stop-dialog label} and up to two button rows
 * (0 yes, 1 no). Each row holds 7 fields: 0 label, 1 dialog code, 2 action type, 3 URL,
 * 4 opcode, 5 send-result, 6 confirmation.
 */
public final class ActionData {
	public String inputName;
	private String inputType;
	/** Initial state of the stop-dialog checkbox. */
	public boolean stopDefault;

	private String[] texts = new String[3];
	private final String[][] rows = new String[2][];
	private final Hashtable[] parameters = new Hashtable[2];

	public ActionData() {
	}

	public void setInputType(String type) {
		inputType = type;
	}

	public void setButton(int index, String[] fields, Hashtable params) {
		rows[index] = fields;
		parameters[index] = params;
	}

	public void setTexts(String[] texts, boolean stopDefault) {
		this.texts = texts;
		this.stopDefault = stopDefault;
	}

	public String getText(int i) {
		return texts[i];
	}

	public String[] getRow(int row) {
		return rows[row];
	}

	/**
	 * Field of a button row, or null when the row is missing.
	 */
	public String getCell(int row, int field) {
		return rows[row] == null ? null : rows[row][field];
	}

	public Hashtable getParameters(int row) {
		return parameters[row];
	}
}
