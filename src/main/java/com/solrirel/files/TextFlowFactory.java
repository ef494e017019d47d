package com.solrirel.files;

import com.solrirel.SolriRelApplication;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.logging.ErrorReporter;

import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Wrapping texts with a link. The part of the text between {@code <a>} and {@code </a>} becomes
 * the link; a text without it gets the link's target as a link at its end.
 */
public final class TextFlowFactory {

	private static final String START = "<a>";
	private static final String END = "</a>";

	private TextFlowFactory() {
	}

	/** The link opens the address in the user's browser. */
	public static TextFlow createTextFlow(ITranslationKey key, String url) {
		String text = key.translation();
		int start = text.indexOf(START);
		int end = text.indexOf(END, start + 1);
		if (start < 0 || end < 0) {
			return flow(text + " ", url, "", url);
		}
		return flow(text.substring(0, start), text.substring(start + START.length(), end), text.substring(end + END.length()), url);
	}

	/**
	 * The link runs the action. A text without {@code <a>} becomes a link as a whole.
	 */
	public static TextFlow createTextFlow(ITranslationKey key, Runnable action) {
		String text = key.translation();
		TextFlow flow = text != null && text.contains(START) ? createTextFlow(key, (String) null) : flow("", text, "", null);
		((Hyperlink) flow.getChildren().get(1)).setOnAction(e -> action.run());
		return flow;
	}

	private static TextFlow flow(String before, String linkText, String after, String url) {
		Hyperlink link = new Hyperlink(linkText);
		link.setOnAction(e -> {
			try {
				SolriRelApplication.openUrlInExternalBrowser(url);
			} catch (RuntimeException failure) {
				ErrorReporter.report(failure);
			}
		});
		return new TextFlow(new Text(before), link, new Text(after));
	}
}
