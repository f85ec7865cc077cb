/*
 * Builds URL query strings from maps and reads a trailing number from a URL path.
 */
package fi.fenravo.huutonet.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLUtils
{
    public static String encodeUrlParameters(Map<String, String> parameters)
    {
        return encodeUrlParameters(parameters, true);
    }

    /**
     * Values are UTF-8 form-encoded, but keys are inserted as they are; entries with null values
     * are dropped, and order follows the map's iteration. For an ordered map, {q="a b", page="2"}
     * gives "?q=a+b&page=2". An empty map gives "" even when prefixQuestionMark is true, while a
     * map whose values are all null gives "?" alone.
     */
    public static String encodeUrlParameters(Map<String, String> parameters, boolean prefixQuestionMark)
    {
        if (parameters.isEmpty()) return "";

        List<String> encodedParameters = Lists.newArrayList();

        for (Map.Entry<String, String> stringStringEntry : parameters.entrySet())
        {
            try
            {
                if (stringStringEntry.getValue() != null)
                {
                    encodedParameters.add(stringStringEntry.getKey() + '=' + URLEncoder.encode(stringStringEntry.getValue(), "UTF-8"));
                }
            }
            catch (UnsupportedEncodingException ignored)
            {
            }
        }

        //noinspection HardCodedStringLiteral
        return (prefixQuestionMark ? "?" : "") + Joiner.on("&").join(encodedParameters);
    }

    /**
     * Takes the digits just before an optional trailing slash, so "/a/42" gives 42; returns 0 when
     * the path does not end in digits, and parseInt throws NumberFormatException when the digits
     * exceed the int range.
     */
    public static int getIntegerAtEndOfPath(String path)
    {   //Matches path like /v1/items/1000/
        Pattern p = Pattern.compile("(\\d+)/?$");
        Matcher m = p.matcher(path);
        if(!m.find())
        {
            return 0;
        }
        return Integer.parseInt(m.group(1));
    }

}
