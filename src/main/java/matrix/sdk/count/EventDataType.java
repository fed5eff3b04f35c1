/*
 * Gives each event kind the integer code stored in the type column, and maps a code back to the
 * kind's name.
 */
package matrix.sdk.count;

import android.util.SparseArray;

enum EventDataType {

	client_start(1), register(2), login(3), logout(4), pagepath(5), client_event(6);

	private final int type;

	EventDataType(int type) {
		this.type = type;
	}

	int get() {
		return type;
	}

	private static final SparseArray<String> typeToName = new SparseArray<String>();

	static {
		for (EventDataType type : values()) {
			typeToName.put(type.get(), type.name());
		}
	}

	/**
	 * Returns null for a code with no kind, such as 0.
	 */
	static String valueOf(int type) {
		return typeToName.get(type);
	}

}
