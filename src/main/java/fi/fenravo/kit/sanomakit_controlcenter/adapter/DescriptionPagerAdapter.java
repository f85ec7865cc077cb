/*
 * Supplies description pages to a ViewPager, one per description string while enabled. When
 * disabled, it shows a single page with disabledText, or no pages if that text is empty.
 */
package fi.fenravo.kit.sanomakit_controlcenter.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_controlcenter.fragment.DescriptionFragment;

import java.util.List;

public class DescriptionPagerAdapter extends FragmentStatePagerAdapter {
    private List<String> descriptions;
    private String disabledText;
    private boolean enabled = true;

    public DescriptionPagerAdapter(FragmentManager fm, List<String> descriptions, String disabledText) {
        super(fm);
        this.descriptions = descriptions;
        this.disabledText = disabledText;
    }

    @Override
    public Fragment getItem(int position) {
        String description = getDescription(position);
        // Empty or missing descriptions yield a null fragment instead of an empty page.
        return !TextUtils.isEmpty(description) ? DescriptionFragment.newInstance(description) : null;
    }

    private String getDescription(int position) {
        if (!enabled) {
            return disabledText;
        }
        return descriptions != null && descriptions.size() > position ? descriptions.get(position) : null;
    }

    @Override
    public int getCount() {
        int size = descriptions != null ? descriptions.size() : 0;
        // Example: disabled with non-empty disabledText gives 1 page; disabled with empty text
        // gives 0. While enabled, a null list gives 0.
        return enabled ? size : (!TextUtils.isEmpty(disabledText) ? 1 : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so
        // toggling enabled actually swaps the shown content.
        return POSITION_NONE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }
}
