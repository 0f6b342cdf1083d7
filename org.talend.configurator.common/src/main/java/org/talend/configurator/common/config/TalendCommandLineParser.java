/*
 * Reads Talend options from the Eclipse launch command line held in the eclipse.commands system
 * property by splitting it into tokens and taking the token after a given flag. The reload and
 * generic property lookups first try Utils.readTalendArgs when Utils reports the flag present, the
 * OS is Windows and it is not powered by Talend. They fall back to the tokenized command line when
 * that condition is false or the call throws. Each call reads and tokenizes the property again;
 * nothing is cached.
 */
package org.talend.configurator.common.config;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.talend.commons.model.KeyConstants;
import org.talend.configurator.common.utils.LogUtil;
import org.talend.configurator.common.utils.Utils;

public class TalendCommandLineParser {

    public static final String TALEND_RELOAD_ARG_KEY = "-talendReload"; //$NON-NLS-1$

    public static final String TALEND_PROJECT_TYPE_ARG_KEY = "-talendProjectType"; //$NON-NLS-1$

    public static final String PROP_PROJ_TYPE = "talend.branding.type"; //$NON-NLS-1$

    public static final String ECLIPSE_COMMAND = "eclipse.commands"; //$NON-NLS-1$

    public static final String PROP_CLEAN = "-clean"; //$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(TalendCommandLineParser.class.getCanonicalName());

    /**
     * Returns the enum constant named by the token after -talendProjectType, or null when the flag
     * is absent or is the last token; a name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public KeyConstants.ProjectType getCommandLineProductType() {
        String[] arguments = getEclipseCommands();

        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];
            if (TALEND_PROJECT_TYPE_ARG_KEY.equals(arg)) {
                return i + 1 < arguments.length ? KeyConstants.ProjectType.valueOf(arguments[i + 1]) : null;
            }
        }

        return null;
    }

    public boolean getCommandLineTalendReload() {
        try {
            if (Utils.containsTalendArg(TALEND_RELOAD_ARG_KEY) && Utils.isWindows() && !Utils.isPoweredByTalend()) {
                return Boolean.parseBoolean(Utils.readTalendArgs(TALEND_RELOAD_ARG_KEY));
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }

        // The fallback parses the token after -talendReload as a boolean, so any text other than
        // "true" (in any case) and a missing value both give false.
        String[] arguments = getEclipseCommands();
        for (int i = 0; i < arguments.length; i++) {
            String arg = arguments[i];
            if (TALEND_RELOAD_ARG_KEY.equals(arg)) {
                return i + 1 < arguments.length ? Boolean.parseBoolean(arguments[i + 1]) : false;
            }
        }
        return false;
    }

    /**
     * Returns null when prop is absent, an empty string when it is the last token or is followed
     * by another option, and otherwise the next token. Example: with tokens [-a, x, -b], -a gives
     * x, -b gives an empty string and -c gives null.
     */
    public static String getEclipseCommandProperty(String prop) {
        try {
            if (Utils.containsTalendArg(prop) && Utils.isWindows() && !Utils.isPoweredByTalend()) {
                return Utils.readTalendArgs(prop);
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }

        String[] args = getEclipseCommands();

        List<String> argList = Arrays.asList(args);
        int index = argList.indexOf(prop);
        if (index < 0) {
            return null;
        }
        int length = argList.size();
        if (length - 1 <= index) {
            return ""; //$NON-NLS-1$
        }
        String value = argList.get(index + 1);

        if (value.startsWith("-")) { //$NON-NLS-1$
            // means it is not the value, just another command
            return ""; //$NON-NLS-1$
        }

        return value;
    }

    /**
     * Returns the Eclipse commands in an appropriate format to send to the main method.
     *
     * @return String[]
     */
    public static String[] getEclipseCommands() {
        List<String> argList = new LinkedList<>();
        StringReader reader = null;
        try {
            final String commands = System.getProperty(ECLIPSE_COMMAND);
            if (commands != null) {
                reader = new StringReader(commands);
                final StreamTokenizer tokenizer = new StreamTokenizer(reader);
                tokenizer.resetSyntax();
                tokenizer.whitespaceChars(0, ' ');
                tokenizer.wordChars('!', '\u00FF');
                tokenizer.quoteChar('\"');
                tokenizer.quoteChar('\'');
                while (tokenizer.nextToken() != StreamTokenizer.TT_EOF) {
                    argList.add(tokenizer.sval);
                }
            }
        } catch (Exception e) {
            // Tokenizing errors are rethrown unchecked, so callers get a RuntimeException instead
            // of a partial array.
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // An unset property yields an empty array, never null.
        return argList.toArray(new String[0]);
    }
}
