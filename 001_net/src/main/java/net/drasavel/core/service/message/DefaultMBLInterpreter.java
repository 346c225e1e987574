/*
 * Interprets a small message markup. The input is split into segments by a '+' with whitespace on
 * both sides, and plain segments are copied as text. A segment whose word is key: is replaced by
 * the translation of the following key for the given language. After the key, a block may hold
 * default: with fallback text and replace: with a comma-separated list of search and replacement
 * pairs. A backslash makes the next character literal and is removed from the output. executeMBL
 * makes one pass with a state machine, and the helpers below build the pieces.
 */
package net.drasavel.core.service.message;

import java.util.ArrayList;
import java.util.List;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.MessageService;

import org.apache.commons.lang3.StringUtils;

public class DefaultMBLInterpreter implements MBLInterpreter {

    private final MessageService messageService;
    /**
     * Parser states: plain text scanning, reading the key up to whitespace, waiting for an
     * operator or block end, and collecting default or replace values.
     */
    private final static int stateDetectType = 0;
    private final static int stateDetectOperator = 1;
    private final static int stateReadKeyValue = 2;
    private final static int stateReadDefaultValue = 3;
    private final static int stateReadReplaceValue = 4;
    private final static char[] operatorKey = "key:".toCharArray();
    private final static char[] operatorDefault = "default:".toCharArray();
    private final static char[] operatorReplace = "replace:".toCharArray();

    public DefaultMBLInterpreter(MessageService messageService) {
        this.messageService = messageService;
    }

    /**
     * Looks up the translation with defaultValue as fallback, then applies replace as consecutive
     * pairs, each replacing every occurrence of the first string with the second, in order. A
     * trailing unpaired item is ignored; for example, ["{n}", "Bob", "{x}"] replaces only {n}.
     */
    private String translate(String key, Lang lang, String defaultValue, List<String> replace) {
        String translation = messageService.getTranslationOrDefault(key, lang, defaultValue);
        if (replace != null) {
            for (int i = 0; i < replace.size() - 1; i += 2) {
                translation = StringUtils.replace(translation, replace.get(i), replace.get(i + 1));
            }
        }
        return translation;
    }

    @Override
    public String executeMBL(String mblCode, Lang lang) {
        // Inputs under five characters cannot hold key: plus a name, so they only have their
        // backslashes removed.
        if (mblCode.length() < 5) {
            int firstEraseIndex = mblCode.indexOf('\\');
            if(firstEraseIndex == -1) return mblCode;
            return createStringErase(mblCode.toCharArray(), 0, mblCode.length(), firstEraseIndex);
        }
        char[] chars = mblCode.toCharArray();
        StringBuilder result = new StringBuilder();
        String key = null;
        String defaultValue = null;
        boolean defineDefault = false;
        List<String> replace = null;
        boolean defineReplace = false;
        // operatorCursor marks the start of the current word for operator matching. segmentCursor
        // marks the start of the current segment or value. firstEraseIndex holds the first
        // backslash inside the current piece, or -1, and is reset whenever a new piece starts.
        int operatorCursor = 0;
        int segmentCursor = 0;
        int state = stateDetectType;
        int firstEraseIndex = -1;
        read:
        for (int i = 0; i < chars.length; i++) {
            // Checked before any state, so an escaped character is never taken as syntax: the
            // backslash is noted and the next character is skipped, and the erase helpers resolve
            // both later. For example, key\: is not an operator.
            if (chars[i] == '\\') {
                if(firstEraseIndex == -1) firstEraseIndex = i;
                i++;
                continue read;
            }
            switch (state) {
                case stateDetectType: {
                    // Separator: the literal text up to the whitespace before '+' is flushed, and
                    // a new segment starts after the trailing whitespace. For example, "Hi +
                    // there" yields "Hithere".
                    if (i >= 2 && chars[i - 1] == '+' && Character.isWhitespace(chars[i]) && Character.isWhitespace(chars[i - 2])) {
                        int length = i - 2 - segmentCursor;
                        if(length > 0) appendErase(result, chars, segmentCursor, length, firstEraseIndex);
                        operatorCursor = segmentCursor = i + 1;
                        firstEraseIndex = -1;
                        state = stateDetectType;
                        break;
                    }
                    // The word from operatorCursor through this ':' must be exactly key: to open a
                    // block; plain text before it in the same segment is not copied to the output.
                    if (chars[i] == ':') {
                        int length = i - operatorCursor + 1;
                        if (length == operatorKey.length) {
                            int j;
                            for (j = 0; j < length && chars[operatorCursor + j] == operatorKey[j]; j++) ;
                            if (j == length) {
                                operatorCursor = i + 1;
                                state = stateReadKeyValue;
                                firstEraseIndex = -1;
                            }
                        }
                        break;
                    }
                    if (Character.isWhitespace(chars[i])) {
                        operatorCursor = i + 1;
                    }
                    break;
                }
                case stateReadKeyValue: {
                    // The key ends at the first unescaped whitespace; after it only operators or
                    // the block end are expected.
                    if (Character.isWhitespace(chars[i])) {
                        key = createStringErase(chars, operatorCursor, i - operatorCursor, firstEraseIndex);
                        state = stateDetectOperator;
                        operatorCursor = i + 1;
                    }
                    break;
                }
                case stateDetectOperator:
                case stateReadDefaultValue:
                case stateReadReplaceValue:
                    // завершение блока
                    if (chars[i - 1] == '+' && Character.isWhitespace(chars[i]) && i >= 2 && Character.isWhitespace(chars[i - 2])) {
                        if (state == stateReadDefaultValue) defaultValue = createStringErase(chars, segmentCursor, i - 2 - segmentCursor, firstEraseIndex);
                        if (state == stateReadReplaceValue) {
                            if (replace == null) {
                                replace = new ArrayList<>();
                            }
                            addReplace(replace, segmentCursor, i - 2 - segmentCursor, chars, lang, firstEraseIndex);
                        }
                        result.append(translate(key, lang, defaultValue, replace));

                        operatorCursor = segmentCursor = i + 1;
                        firstEraseIndex =  -1;
                        defaultValue = null;
                        key = null;
                        defineDefault = false;
                        defineReplace = false;
                        if (replace != null) replace.clear();
                        state = stateDetectType;
                        break;
                    }
                    // A word ending in ':' switches to default: or replace:, each accepted at most
                    // once per block; a repeat or any other word stays value text. For example,
                    // "default:Time: 5" keeps "Time: 5".
                    if (chars[i] == ':') {
                        int previouslyCursor = -1;
                        int previouslyState = state;
                        int length = i - operatorCursor + 1;
                        if (!defineDefault && length == operatorDefault.length) {
                            int j;
                            for (j = 0; j < length && chars[operatorCursor + j] == operatorDefault[j]; j++) ;
                            if (j == length) {
                                previouslyCursor = segmentCursor;
                                operatorCursor = segmentCursor = i + 1;
                                defineDefault = true;
                                state = stateReadDefaultValue;
                            }
                        }
                        if (previouslyCursor == -1 && !defineReplace && length == operatorReplace.length) {
                            int j;
                            for (j = 0; j < length && chars[operatorCursor + j] == operatorReplace[j]; j++) ;
                            if (j == length) {
                                previouslyCursor = segmentCursor;
                                operatorCursor = segmentCursor = i + 1;
                                defineReplace = true;
                                state = stateReadReplaceValue;
                            }
                        }
                        // On a switch, the previous value ends before the whitespace preceding the
                        // new operator word. For example, in "default:Hi replace:a,b" the default
                        // is "Hi" without the space.
                        if (previouslyCursor != -1) {
                            if (previouslyState == stateReadDefaultValue) {
                                defaultValue = createStringErase(chars, previouslyCursor, i - length - previouslyCursor, firstEraseIndex);
                                firstEraseIndex = -1;
                                break;
                            }
                            if (previouslyState == stateReadReplaceValue) {
                                if (replace == null) {
                                    replace = new ArrayList<>();
                                }
                                addReplace(replace, previouslyCursor, i - length - previouslyCursor, chars, lang, firstEraseIndex);
                                firstEraseIndex = -1;
                                break;
                            }
                            firstEraseIndex = -1;
                        }
                        break;
                    }
                    // Whitespace only starts a new word for operator matching; it stays part of a
                    // default or replace value.
                    if (Character.isWhitespace(chars[i])) {
                        operatorCursor = i + 1;
                        break;
                    }
                    // A comma ends one replace item; for example, replace:{n},Bob,{m},key:x gives
                    // {n} to Bob and {m} to the translation of x.
                    if (chars[i] == ',' && state == stateReadReplaceValue) {
                        if (replace == null) {
                            replace = new ArrayList<>();
                        }
                        addReplace(replace, segmentCursor, i - segmentCursor, chars, lang, firstEraseIndex);
                        operatorCursor = segmentCursor = i + 1;
                        firstEraseIndex = -1;
                    }
                    break;
            }
        }

        // Input may end inside any state, so the pending literal, key or value is completed here
        // just as a block end would.
        switch (state) {
            case stateDetectType:{
                appendErase(result, chars, segmentCursor, chars.length - segmentCursor, firstEraseIndex);
                break;
            }
            case stateDetectOperator: {
                result.append(translate(key, lang, defaultValue, replace));
                break;
            }
            case stateReadKeyValue: {
                key = createStringErase(chars, operatorCursor, chars.length - operatorCursor, firstEraseIndex);
                result.append(translate(key, lang, defaultValue, replace));
                break;
            }
            case stateReadDefaultValue: {
                defaultValue = createStringErase(chars, segmentCursor, chars.length - segmentCursor, firstEraseIndex);
                result.append(translate(key, lang, defaultValue, replace));
                break;
            }
            case stateReadReplaceValue: {
                if (replace == null) {
                    replace = new ArrayList<>();
                }
                addReplace(replace, segmentCursor, chars.length - segmentCursor, chars, lang, firstEraseIndex);
                result.append(translate(key, lang, defaultValue, replace));
                break;
            }
        }

        return result.toString();
    }

    /**
     * Adds one replace item. An item at an odd index is the replacement half of a pair; if it
     * begins with key:, it becomes the plain translation of the rest, with no default or
     * replacements. Every other item is added with its backslashes removed. The key: test reads
     * raw characters, so an escaped \key: prefix is not a lookup.
     */
    public void addReplace(List<String> replace, int sectorCursor, int length, char[] chars, Lang lang, int firstEraseIndex){
        if ((replace.size() & 1) != 0 && length >= operatorKey.length) {
            int j;
            for (j = 0; j < operatorKey.length && chars[sectorCursor + j] == operatorKey[j]; j++) {
            }
            if (j == operatorKey.length) {
                replace.add(
                        translate(
                                createStringErase(
                                        chars,
                                        sectorCursor + operatorKey.length, length - operatorKey.length,
                                        firstEraseIndex
                                ), lang, null, null
                        )
                );
            } else replace.add(createStringErase(chars, sectorCursor, length, firstEraseIndex));
        }
        else replace.add(createStringErase(chars, sectorCursor, length, firstEraseIndex));
    }

    /**
     * Appends src[start, start+len) with each escaping backslash dropped and the character after
     * it kept. firstEraseIndex must be -1 or the first backslash in that range, and scanning
     * resumes one past the kept character. For example, a, backslash, +, b gives a+b, and two
     * backslashes give one.
     */
    private void appendErase(StringBuilder result, char[] src, int start, int len, int firstEraseIndex){
        if(firstEraseIndex == -1){
            result.append(src, start, len);
            return;
        }
        result.append(src, start, firstEraseIndex - start);

        len -= (firstEraseIndex - start + 1);
        start = firstEraseIndex + 1;
        final int end = start+len;
        for(int i = start+1;i<end;i++){
            if(src[i] == '\\'){
                result.append(src, start, i-start);
                start = i+1;
                i++;
            }
        }
        if (start < end) result.append(src, start, end - start);
    }

    /**
     * Same unescaping as appendErase, returned as a new String. With -1 the range is copied
     * unchanged; otherwise the buffer, sized from the whole source less one, fits because at least
     * one backslash is dropped.
     */
    private String createStringErase(char[] src, int start, int len, int firstEraseIndex){
        if(firstEraseIndex == -1) return new String(src, start, len);
        char[] result = new char[src.length-1];
        int resultCursor = firstEraseIndex - start;
        System.arraycopy(src, start, result, 0,resultCursor);
        len -= (resultCursor+1);
        start = firstEraseIndex + 1;
        final int end = start+len;
        for(int i = start+1;i<end;i++){
            if(src[i] == '\\'){
                System.arraycopy(src, start, result, resultCursor, i-start);
                resultCursor+=(i-start);
                start = i+1;
                i++;
            }
        }
        if (start < end) {
            System.arraycopy(src, start, result, resultCursor, end-start);
            resultCursor+=(end-start);
        }
        return new String(result, 0, resultCursor);
    }
}
