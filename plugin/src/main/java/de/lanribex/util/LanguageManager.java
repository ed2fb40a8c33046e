package de.lanribex.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;

/**
 * Singleton holding language maps keyed by file name without ".txt". "__en" holds the bundled
 * default that every lookup falls back to.
 */
public class LanguageManager {
	private static LanguageManager instance;
	private final Map<String, Map<String, String>> languages;
	private String currencyName;

	// Singleton pattern
	private LanguageManager() {
		this.currencyName = "$";
		this.languages = new HashMap<String, Map<String, String>>();
	}

	public static LanguageManager getInstance() {
		if (instance == null) {
			instance = new LanguageManager();
		}
		return instance;
	}

	/**
	 * Sets the name representing the currency, e.g. $.
	 * 
	 * @param name
	 *            The currency-name
	 */
	public void setCurrencyName(String name) {
		this.currencyName = name;
	}

	/**
	 * Checks whether the given language file was loaded previously
	 * 
	 * @param language
	 *            The name of the language
	 */
	public boolean isLangLoaded(String language) {
		if (this.languages.get(language) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reloads the language file cache dictionary
	 * 
	 * @param dataFolder
	 *            The plugin's data-folder
	 */
	public void reloadFiles(File dataFolder) {
		languages.clear();
		
		// The bundled default is stored as "__en", the key GetRaw falls back to.
		Map<String, String> langMap = this.loadLanguage(new InputStreamReader(getClass().getResourceAsStream("/resource/defaultlanguage.txt")), "Default language file.");
		this.languages.put("__en", langMap);
		System.out.println("Default language loaded.");
		// Load the language-files
		final File langDir = new File(dataFolder, "/lang/");
		if (!langDir.exists()) {
			langDir.mkdir();
		}
		final File[] files = langDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (files == null) {
			System.out.println("[KrimBuy] Language-File-Directory pointer isn't pointing to a directory.");
			return;
		}
		boolean languageFound = false;
		for (File file : files) {
			if (file.isDirectory()) {
				continue;
			}
			langMap = null;
			try {
				FileReader fReader = new FileReader(file);
				langMap = this.loadLanguage(fReader, file.getName());
			}
			catch (FileNotFoundException e1) {
				System.out.println("Could not open file reader to " + file.getName());
			}
			if (langMap != null) {
				String filename = file.getName();
				// Removes every ".txt" in the name, e.g. "de.txt" becomes "de".
				filename = filename.replace(".txt", ""); // strip the extension
				this.languages.put(filename, langMap);
				languageFound = true;
				System.out.println("[KrimBuy] Language " + filename + " loaded.");
			}
		}
		
		// en.txt is written only when no file in lang could be loaded.
		if (!languageFound) {
			this.createDefaultFile(dataFolder);
		}
	}

	/**
	 * Retrieves the specified 'raw' string from the specified language. If the
	 * language does not exist or does not contain the specified tag, this falls
	 * back to the default language.
	 * 
	 * @param language
	 *            The language to use
	 * @param tag
	 *            The language tag
	 * @param player
	 *            The player-name to send the message to
	 * @param args
	 *            Replacements
	 * @return The translated message
	 */
	public String GetTranslated(final String language, final String tag, final String player, final String... args) {
		String lang = language;
		// If no language was passed, use the default language
		if (lang == null) {
			lang = configManager.getLang();
		}

		String text = "";
		try {
			// Can the specified language string be retrieved?
			text = this.GetRaw(tag, lang);
		}
		catch (Exception e) {
			// Probably missing token: fallback
			// Make a semi-pleasant fallback string instead
			text = tag;
			// The fallback keeps the placeholders so the arguments still show. Example: tag "foo"
			// with two args gives "foo $1 $2".
			for (int i = 0; args != null && i < args.length; i++) {
				text += " $" + Integer.toString(i + 1);
			}
		}

		// Check if the text has placeholders
		if (args != null) {
			// Replaces from the highest index down. Going upward, "$1" would hit "$10" first and
			// turn it into arg 1 followed by "0".
			for (int i = args.length; i > 0; i--) {
				String token = args[i - 1];

				// If the token starts with #, it is another language
				// variable
				if (token.startsWith("#")) {
					// Retrieve the value of this language variable
					// Strip # from string
					token = token.substring(1);
					try {
						// Get the tokens's value
						token = this.GetRaw(token, lang);
					}
					catch (Exception e) {
						// Anything went wrong: write out the error and
						// keep the stripped token
						System.out.println("[KB] Error while parsing subtoken " + token + " of " + tag + ": " + e.getMessage());
					}
				}

				// Do the replacement
				text = text.replace("$" + i, token);
			}
		}

		text = text.replace("$currency", this.currencyName);
		text = text.replace("$player", (player == null) ? "" : player);
		// "$$" is unescaped only after all placeholders, so a literal dollar sign made here is
		// never read as one.
		text = text.replace("$$", "$"); // escaping for actual dollar signs
		// Example: "&a" becomes "§a", the Minecraft formatting code.
		text = text.replaceAll("(&([a-f0-9lmnor]))", "\u00A7$2");
		// Replace conditional language parts
		// Max search depth is 10, i.e. 10 conditional blocks at most.
		int iterations = 0;
		// Syntax is ^(op|param|test|ifTrue|ifFalse). lastIndexOf picks the last block first, so
		// nested blocks resolve from the inside out. At most 10 blocks are processed.
		while (text.contains("^(") && iterations++ < 10) {
			int pos = text.lastIndexOf("^(") + 2;
			// A "^(" with no ")" after it stops all further conditional processing.
			if (text.indexOf(')', pos) < 0) {
				break;
			}
			String content = text.substring(pos, text.indexOf(')', pos));
			String[] tokens = new String[5];
			String current = "", leadingLogic = "";
			boolean valid = true;
			int ti = 0;
			for (int x = 0; x < content.length(); x++) {
				if (content.charAt(x) == '|') {
					tokens[ti++] = current;
					current = "";
					
					// More than four separators stop all further conditional processing. The text
					// is returned as it is.
					if (ti == 5) {
						valid = false;
						break;
					}
					continue;
				}
				current += content.charAt(x);
			}
			
			tokens[4] = current;
			
			// Fewer than four separators leave fields unset, so such a block stops processing too.
			if (ti != 4 || !valid) {
				break;
			}
			
			leadingLogic = tokens[0];
			String param = tokens[1];
			String toTest = tokens[2];
			String ifTrue = tokens[3];
			String ifFalse = tokens[4];
			boolean testResult = false;
			
			// An unknown operator leaves testResult false, so ifFalse is used. "empty" looks only
			// at the third field.
			switch (leadingLogic) {
				case "eq":
					testResult = param.equals(toTest);
					break;
				case "empty":
					testResult = toTest.isEmpty();
					break;
				// Compares as numbers, e.g. "10" > "9" is true. If either side is not numeric, the
				// test is equality instead.
				case ">":
					try {
						final double toTestValue = Double.parseDouble(toTest);
						final double paramValue = Double.parseDouble(param);
						testResult = paramValue > toTestValue;
					}
					catch (NumberFormatException e) {
						// Not numeric: fall back to equality
						testResult = param.equals(toTest);
					}
					break;
				case "<":
					try {
						final double toTestValue = Double.parseDouble(toTest);
						final double paramValue = Double.parseDouble(param);
						testResult = paramValue < toTestValue;
					}
					catch (NumberFormatException e) {
						// Not numeric: fall back to equality
						testResult = param.equals(toTest);
					}
					break;
			}
			
			// String.replace swaps every identical copy of this block, not only the one found.
			text = text.replace(text.substring(pos - 2, text.indexOf(')', pos) + 1), testResult ? ifTrue : ifFalse);
		}

		return text;
	}

	/**
	 * Creates the default language file if no language file is present
	 */
	private void createDefaultFile(File dataFolder) {
		// Writes the "__en" map as key#value lines. An existing en.txt is left untouched.
		final Map<String, String> defaultTags = this.languages.get("__en");
		System.out.println("[KrimBuy] No default language file exists. Attempting to create one.");
		final File file = new File(dataFolder + "/lang/en.txt");
		if (file.exists()) {
			return;
		}
		try {
			file.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
			return;
		}

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			Set<Map.Entry<String, String>> entryset = defaultTags.entrySet();
			Iterator<Map.Entry<String, String>> iterator = entryset.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				writer.write(entry.getKey() + "#" + entry.getValue() + "\n");
			}
			writer.flush();
		}
		catch (IOException e) {
			System.out.println("[KrimBuy] Exception while writing to " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Loads the given language file
	 * 
	 * @param languageFileReader
	 *            The Reader object to access the language file
	 * @param source
	 *            The name of the source for informative and debug purposes.
	 * @return Returns a dictionary of all loaded language tags if the file
	 *         could be read, null if something went wrong.
	 */
	private Map<String, String> loadLanguage(Reader languageFileReader, String source) {
		final Map<String, String> langMap = new HashMap<String, String>();
		try (BufferedReader buff = new BufferedReader(languageFileReader)) {
			String line = null;
			while ((line = buff.readLine()) != null) {
				// split drops trailing empty parts, so "foo#" gives one token and is skipped as
				// invalid.
				String[] tokens = line.split("#");
				// Token and value are seperated by #
				// e.g. foo#bar translates to a token foo and the localized
				// string bar
				if (tokens.length <= 1) {
					System.out.println("[KrimBuy] Found invalid language token: " + line + " in source " + source);
					continue;
				}

				String value = tokens[1]; // special case: "foo#bar#baz" -> foo,
											// barbaz
				if (tokens.length > 2) {
					for (int j = 2; j < tokens.length; j++) {
						value += tokens[j];
					}
				}
				// A key that appears again overwrites the earlier value.
				langMap.put(tokens[0], value);
			}
		}
		catch (IOException e) {
			System.out.println("[KrimBuy] Reading from source '" + source + "' failed. " + e.getCause());
			return null; // something went wrong
		}
		return langMap;
	}

	/**
	 * Gets the raw string for the specified language tag
	 * 
	 * @param tag
	 *            The language tag
	 * @param lang
	 *            The language file
	 * @return Returns the raw language-string
	 */
	private String GetRaw(String tag, String lang) throws IllegalArgumentException {
		// Falls back to "__en" when the language or the tag is missing. Throws
		// IllegalArgumentException when "__en" lacks the tag too.
		Map<String, String> tags = this.languages.get(lang);
		// The language cannot be retrieved, fall back to english

		if (tags == null) {
			System.out.println("[KrimBuy] Couldn't retrieve language tokens. (lang == " + lang + ";tag==" + tag + ")");
			tags = this.languages.get("__en");
			// The english language file was not found
			if (tags == null) {
				throw new IllegalArgumentException("Default Language not found(tag==" + tag + ";lang==" + lang + ")");
			}
		}

		// The Language file does not contain the correct token
		String value = tags.get(tag);
		if (value == null) {
			System.out.println("[KrimBuy] Couldn't retrieve language token. (lang == " + lang + ";tag==" + tag + ")");
			tags = this.languages.get("__en");
			if (tags == null) {
				throw new IllegalArgumentException("Defaualt Language not found(tag==" + tag + ";lang==" + lang + ")");
			}
			value = tags.get(tag);
			if (value == null) {
				throw new IllegalArgumentException("Defaualt Language's tag not found(tag==" + tag + ";lang==" + lang + ")");
			}
		}
		return value;
	}

	/**
	 * Sends a message to the recipient with the given tag.
	 * 
	 * @param recipient
	 *            The recipient
	 * @param tag
	 *            The language tag to send
	 * @param args
	 *            Arguments
	 */
	public void sendMessage(CommandSender recipient, String tag, String[] args) {
		if (recipient == null) {
			return;
		}
		final String msg = this.getTranslatedFor(recipient, tag, args);
		// A message that translates to "" or a single space is not sent.
		if (msg.isEmpty() || msg.equals(" ")) {
			return;
		}
		// Splits on a literal backslash followed by "n", as written in language files, and sends
		// each part as its own line.
		recipient.sendMessage(msg.split("\\\\n"));
	}

	/**
	 * Sends a message to the recipient with the given tag.
	 * 
	 * @param recipient
	 *            The recipient
	 * @param tag
	 *            The language tag
	 */
	public void sendMessage(CommandSender recipient, String tag) {
		this.sendMessage(recipient, tag, new String[] {});
	}

	public void sendMessage(CommandSender recipient, String tag, String arg0) {
		this.sendMessage(recipient, tag, new String[] { arg0 });
	}

	/**
	 * Retrieves the tag
	 * 
	 * @param recipient
	 *            The recipient of the text
	 * @param tag
	 *            The language tag
	 * @param args
	 *            Replacements.
	 * @return Returns the translated and text-replaced string from The given
	 *         language tag.
	 */
	public String getTranslatedFor(CommandSender recipient, String tag, String... args) {
		if (recipient == null) {
			return "";
		}

		// A null language means the configured default language is used.
		return this.GetTranslated(null, tag, recipient.getName(), args).replaceAll("\\n", "\n");
	}
}
