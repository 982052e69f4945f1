/*
 * Formats an int as plain decimal text: 1234 gives "1234" and -5 gives "-5".
 */
package base.common.text;

public final class TextUtil {
	public static final TextUtil INSTANCE = new TextUtil();

	private TextUtil() {
	}

	public final String formatInt(int value) {
		return String.valueOf(value);
	}
}
