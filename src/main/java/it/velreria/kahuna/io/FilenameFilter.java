package it.velreria.kahuna.io;

import java.util.regex.Pattern;

/**
 * Filtro sul nome dei file: "*" vale qualsiasi sequenza di caratteri, "?" un carattere,
 * ad es. new FilenameFilter("*.log"). Il nome deve corrispondere per intero.
 */
public class FilenameFilter implements java.io.FilenameFilter {

	private Pattern pattern;

	public FilenameFilter(String filtro) {
		StringBuilder regex = new StringBuilder();
		for (char c : filtro.toCharArray()) {
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		pattern = Pattern.compile(regex.toString());
	}

	public boolean accept(java.io.File dir, String name) {
		return pattern.matcher(name).matches();
	}
}
