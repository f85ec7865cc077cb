/*
 * Turns data keywords into localized text by looking up string resources named "keyword_" plus the
 * keyword with hyphens changed to underscores, and falls back to the keyword itself when no such
 * resource exists. The list method joins the results into one comma-separated line with a
 * capitalized first letter, while the array method keeps one result per slot.
 */
package fi.fenravo.huutonet.utils;

import android.content.Context;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;

import java.util.List;

public class LocalizationUtils
{
    /**
     * Example with no matching resources: ["a-b", "c"] becomes "a_b, c, ", then "a_b, c", then
     * "A_b, c".
     */
    public static String translateDataKeywordList(Context context, List<String> keywordList)
    {
        String output = "";
        for (String keyword : keywordList)
        {
            String translation = translateDataKeyword(context, keyword);
            output += translation + ", ";
        }

        // Output is empty only for an empty list, since each entry adds at least ", "; an empty
        // list yields the not_available string.
        if (!Strings.isNullOrEmpty(output))
        {
            output = output.replaceAll(", $", "");
            output = output.substring(0,1).toUpperCase() + output.substring(1);
        }
        else
        {
            output = context.getResources().getString(R.string.not_available);
        }
        return output;
    }
    public static String[] translateDataKeywordArray(Context context, List<String> keywordList)
    {
        String[] output = new String[keywordList.size()];

        for (int i = 0; i < keywordList.size(); i++)
        {
            String keyword = keywordList.get(i);
            String translation = translateDataKeyword(context, keyword);
            output[i] = translation;
        }

        return output;
    }

    public static String translateDataKeyword(Context context, String keyword)
    {
        try
        {
            keyword = keyword.replaceAll("-", "_");
        }
        catch (Exception e)
        {
            // Reached when keyword is null, so null is returned.
            return keyword;
        }
        try
        {
            int id = context.getResources().getIdentifier("keyword_" + keyword, "string", context.getPackageName());
            return context.getResources().getString(id);
        }
        catch (Exception e)
        {
            // Reached when no resource matches (getIdentifier gives 0 and getString throws); it
            // returns the underscored form, so "a-b" comes back as "a_b".
            return keyword;
        }
    }
}
