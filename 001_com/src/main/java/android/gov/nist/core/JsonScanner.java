package android.gov.nist.core;

import com.torrato.ddz.LoaderException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The app's small JSON reader. parseValue() reads one value at pos: an object gives a
 * LinkedHashMap&lt;String, Object&gt; (key order kept), an array an ArrayList, a number a Double,
 * then String, Boolean, or null for JSON null. Callers then skip whitespace and treat anything left
 * (pos &lt; text.length()) as an error. Malformed text throws LoaderException.
 * Also known by its R8 name u3c2, with the members ε = parseValue, pϳχ = skipWhitespace,
 * іx = pos, and γ = skip whitespace and require the end of the text.
 */
public class JsonScanner {

    public final String text;
    /** Which caller family built it (1: app replies and files, 2: the P2P tracker); the reading is the same. */
    public final int kind;
    /** The read position. */
    public int іx;

    public JsonScanner(String text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    public int getPos() {
        return іx;
    }

    public Serializable ε() throws LoaderException {
        return parseValue();
    }

    public void pϳχ() {
        skipWhitespace();
    }

    /** Skips trailing whitespace; anything else left after the value is an error. */
    public void γ() throws LoaderException {
        skipWhitespace();
        if (іx < text.length()) throw fail("内容后面还有多余的东西");
    }

    public void skipWhitespace() {
        while (іx < text.length()) {
            char c = text.charAt(іx);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
            іx++;
        }
    }

    public Serializable parseValue() throws LoaderException {
        skipWhitespace();
        if (іx >= text.length()) throw fail("内容不完整");
        char c = text.charAt(іx);
        switch (c) {
            case '{': return parseObject();
            case '[': return parseArray();
            case '"': return parseString();
            case 't': word("true"); return Boolean.TRUE;
            case 'f': word("false"); return Boolean.FALSE;
            case 'n': word("null"); return null;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return parseNumber();
                throw fail("这里不该出现「" + c + "」");
        }
    }

    private LinkedHashMap<String, Object> parseObject() throws LoaderException {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        іx++; // '{'
        skipWhitespace();
        if (іx < text.length() && text.charAt(іx) == '}') { іx++; return map; }
        while (true) {
            skipWhitespace();
            if (іx >= text.length() || text.charAt(іx) != '"') throw fail("这里应该是一个带引号的键名");
            String key = parseString();
            skipWhitespace();
            expect(':');
            map.put(key, parseValue());
            skipWhitespace();
            if (іx >= text.length()) throw fail("内容不完整");
            char c = text.charAt(іx++);
            if (c == '}') return map;
            if (c != ',') throw fail("这里应该是「,」或「}」");
        }
    }

    private ArrayList<Object> parseArray() throws LoaderException {
        ArrayList<Object> list = new ArrayList<>();
        іx++; // '['
        skipWhitespace();
        if (іx < text.length() && text.charAt(іx) == ']') { іx++; return list; }
        while (true) {
            list.add(parseValue());
            skipWhitespace();
            if (іx >= text.length()) throw fail("内容不完整");
            char c = text.charAt(іx++);
            if (c == ']') return list;
            if (c != ',') throw fail("这里应该是「,」或「]」");
        }
    }

    private String parseString() throws LoaderException {
        іx++; // opening quote
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (іx >= text.length()) throw fail("字符串没有结束的引号");
            char c = text.charAt(іx++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (іx >= text.length()) throw fail("字符串没有结束的引号");
            char e = text.charAt(іx++);
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (іx + 4 > text.length()) throw fail("\\u 后面要有 4 位十六进制");
                    try {
                        sb.append((char) Integer.parseInt(text.substring(іx, іx + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw fail("\\u 后面要有 4 位十六进制");
                    }
                    іx += 4;
                    break;
                default: throw fail("不认识的转义「\\" + e + "」");
            }
        }
    }

    private Double parseNumber() throws LoaderException {
        int start = іx;
        while (іx < text.length()) {
            char c = text.charAt(іx);
            if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E') іx++;
            else break;
        }
        try {
            return Double.valueOf(text.substring(start, іx));
        } catch (NumberFormatException ex) {
            іx = start;
            throw fail("数字写得不对");
        }
    }

    private void word(String w) throws LoaderException {
        if (!text.startsWith(w, іx)) throw fail("这里应该是 " + w);
        іx += w.length();
    }

    private void expect(char c) throws LoaderException {
        if (іx >= text.length() || text.charAt(іx) != c) throw fail("这里应该是「" + c + "」");
        іx++;
    }

    private LoaderException fail(String why) {
        return new LoaderException("JSON 第 " + іx + " 个字符：" + why, іx);
    }
}
