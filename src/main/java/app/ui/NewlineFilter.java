/*
 * Input filter that discards an insertion only when it is exactly one newline; any other text,
 * including multi-line pastes, passes through unchanged.
 */
package app.ui;

import android.text.InputFilter;
import android.text.Spanned;

public final class NewlineFilter implements InputFilter {

	@Override
	public final CharSequence filter(CharSequence charsequence, int i, int j,
			Spanned spanned, int k, int l) {

		CharSequence charsequence1 = charsequence.subSequence(i, j);
		if ("\n".equals(charsequence1.toString()))
			charsequence1 = "";
		return charsequence1;
	}

	public NewlineFilter() {

	}
}
