/* Part of the stand-in for jdt.ls: the current preferences and the client's capabilities. */
package org.eclipse.jdt.ls.core.internal.preferences;

import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.corext.codemanipulation.CodeGenerationSettings;
import org.eclipse.jdt.internal.corext.util.CodeFormatterUtil;

public final class PreferenceManager {
	private volatile Preferences preferences = new Preferences(Preferences.SearchScope.all, true, true);

	public Preferences getPreferences() {
		return preferences;
	}

	/** Applies a settings request; keys it does not name keep their value. */
	public void update(Map<String, Object> settings) {
		preferences = preferences.with(settings);
	}

	/** The host's client is taken to show class file contents. */
	public boolean isClientSupportsClassFileContent() {
		return true;
	}

	/** Code generation follows the formatter settings of the unit's project. */
	public static CodeGenerationSettings getCodeGenerationSettings(ICompilationUnit unit) {
		CodeGenerationSettings settings = new CodeGenerationSettings();
		settings.overrideAnnotation = true;
		settings.importIgnoreLowercase = true;
		settings.tabWidth = CodeFormatterUtil.getTabWidth(unit);
		settings.indentWidth = CodeFormatterUtil.getIndentWidth(unit);
		return settings;
	}
}
