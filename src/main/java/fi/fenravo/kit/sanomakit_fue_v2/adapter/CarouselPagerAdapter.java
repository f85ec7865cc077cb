/*
 * Supplies a view pager with one page fragment per carousel page in the given list, building each
 * fragment on demand from the page at its position; a null list counts as zero pages.
 */
package fi.fenravo.kit.sanomakit_fue_v2.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import fi.fenravo.kit.sanomakit_fue_v2.fragment.CarouselPageFragment;
import fi.fenravo.kit.sanomakit_fue_v2.model.CarouselPage;

import java.util.List;

public class CarouselPagerAdapter extends FragmentStatePagerAdapter {

    private List<CarouselPage> mCarouselPageList;

    public CarouselPagerAdapter(FragmentManager fm, List<CarouselPage> data) {
        super(fm);
        this.mCarouselPageList = data;
    }


    @Override
    public Fragment getItem(int position) {
        CarouselPage carouselItem = getCarouselItem(position);
        return carouselItem != null ? CarouselPageFragment.newInstance(carouselItem) : null;
    }

    /**
     * Returns null for a null or empty list, or for a position at or beyond the size, so getItem
     * then yields no fragment.
     */
    private CarouselPage getCarouselItem(int position) {
        return mCarouselPageList != null
                && !mCarouselPageList.isEmpty()
                && mCarouselPageList.size() > position ? mCarouselPageList.get(position) : null;
    }

    @Override
    public int getCount() {
        return mCarouselPageList != null ? mCarouselPageList.size() : 0;
    }
}
