/* Stand-in for the Bukkit API, written from the plugin's calls for the console server in stubs/; not Bukkit's source. */
package org.bukkit;

/** Chat colours; each one prints as the section sign and its code. */
public enum ChatColor {
    DARK_RED('4'), RED('c'), GOLD('6'), YELLOW('e'), GREEN('a'), GRAY('7'), DARK_GRAY('8'), WHITE('f');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** Turns altColorChar followed by a colour code into the section sign and the code. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes every section sign and the code after it. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll(COLOR_CHAR + ".", "");
    }
}
