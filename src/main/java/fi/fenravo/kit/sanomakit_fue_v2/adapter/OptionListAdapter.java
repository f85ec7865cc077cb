/*
 * Shows option groups as one flat scrolling list, with each group as a header row followed by its
 * item rows. The constructor collects every item of every group for the change callback. A lazily
 * built flat list maps each adapter position to a group or an item, and count, view type and
 * binding all read it. Toggling an item row sets the item's selected flag and passes the view, the
 * item and all items to the hosting screen's action listener.
 */
package fi.fenravo.kit.sanomakit_fue_v2.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TintContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.model.OptionGroup;
import fi.fenravo.kit.sanomakit_fue_v2.model.OptionItem;
import fi.fenravo.kit.sanomakit_fue_v2.model.Text;
import fi.fenravo.kit.sanomakit_fue_v2.screen.BaseScreen;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FileUtils;
import fi.fenravo.kit.sanomakit_fue_v2.utils.ViewUtils;
import fi.fenravo.kit.sanomakit_fue_v2.view.FueOptionItem;

import java.util.ArrayList;
import java.util.List;

public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.ViewHolder> {

    /**
     * Every item of every group in group order, built once in the constructor and handed to the
     * listener so it receives all items, not just the one toggled.
     */
    private List<OptionItem> allTextItem;
    /**
     * Flat cache built by getListFromMap; for groups A (a1, a2) and B (b1) it holds A, a1, a2, B,
     * b1, so position 3 is header B.
     */
    private List<Object> optionList;

    private enum Type {
        HEADER, ITEM;
    }

    public OptionListAdapter(List<OptionGroup> options) {
        this.options = options;
        prepareAllTextItems();
    }

    private void prepareAllTextItems() {
        allTextItem = new ArrayList<>();

        if (options != null && !options.isEmpty()) {
            for (OptionGroup optionGroup : options) {
                if(optionGroup.getItems() != null && !optionGroup.getItems().isEmpty()) {
                    allTextItem.addAll(optionGroup.getItems());
                }
            }
        }
    }

    private List<OptionGroup> options;

    @Override
    public OptionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean isHeader = viewType == Type.HEADER.ordinal();
        int layoutId = isHeader ? R.layout.v2_list_item_option_header : R.layout.v2_list_item_option;


        return new ViewHolder(LayoutInflater.from(parent.getContext())
                                            .inflate(layoutId, parent, false), isHeader);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder.isHeader) {
            holder.updateHeader(getHeaderForPosition(position));
        } else {
            final OptionItem optionItem = getItemForPosition(position);
            // The listener is cleared before the recycled row takes the new item, so any checked
            // change made while binding reaches no listener left over from the row's previous
            // item.
            holder.option.setOnCheckedChangeListener(null);
            holder.option.setOptionItem(optionItem);
            holder.option.setDividerVisible(shouldShowDivider(optionItem));
            holder.option.setOnCheckedChangeListener(getOnCheckedChangeListener(holder.option, optionItem));
            holder.applyBackground(optionItem);
        }
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(final View view,
                                                                              final OptionItem optionItem) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BaseScreen baseScreen;
                // Views inflated by AppCompat may carry a TintContextWrapper, so it is unwrapped
                // to reach the screen underneath; either way the context is cast to BaseScreen.
                if (buttonView.getContext() instanceof TintContextWrapper) {
                     baseScreen = (BaseScreen) ((TintContextWrapper) buttonView.getContext()).getBaseContext();
                } else {
                    baseScreen = (BaseScreen) buttonView.getContext();
                }
                optionItem.setSelected(isChecked);
                if(baseScreen != null) {
                    baseScreen.getActionListener().onOptionItemCheckedChanged(view, optionItem, allTextItem);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // Counts groups plus all their items; with groups A (two items) and B (one item) this is
        // 5.
        return options != null && !options.isEmpty() ? getListFromMap(options).size() : 0;
    }

    private OptionGroup getHeaderForPosition(int position) {
        return (OptionGroup) getListFromMap(options).get(position);
    }

    private OptionItem getItemForPosition(int position) {
        return (OptionItem) getListFromMap(options).get(position);
    }

    /**
     * Finds the item's group by indexOf, so matching follows OptionItem.equals. The last item of a
     * group uses the group divider flag, every other item the item divider flag, and an item in no
     * group gets no divider.
     */
    private boolean shouldShowDivider(OptionItem item) {
        for (OptionGroup optionGroup : options) {
            int index = optionGroup.getItems().indexOf(item);

            if (index != -1) {
                if (optionGroup.getItems().size() - 1 == index) {
                    return optionGroup.isShowGroupDivider();
                }

                return optionGroup.isShowItemDivider();
            }
        }

        return false;
    }

    @Override
    public int getItemViewType(int position) {
        if (options == null || options.isEmpty()) {
            return Type.HEADER.ordinal();
        }

        Object item = getListFromMap(options).get(position);

        return (item != null && !(item instanceof OptionGroup) ? Type.ITEM : Type.HEADER).ordinal();
    }

    private List<Object> getListFromMap(List<OptionGroup> options) {
        // The cache is reused once filled; it stays empty, and is rebuilt on each call, only when
        // there are no groups.
        if (optionList != null && !optionList.isEmpty()) {
            return optionList;
        }

        optionList = new ArrayList<>();

        if (options != null && !options.isEmpty()) {
            for (OptionGroup optionGroup : options) {
                optionList.add(optionGroup);
                // Unlike the constructor, this adds getItems() without a null check, so each group
                // needs a non-null item list here.
                optionList.addAll(optionGroup.getItems());
            }
        }

        return optionList;
    }

    /**
     * Wraps either a header row (a text view) or an option row; only the field matching isHeader
     * is set, and the other stays null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        boolean isHeader;
        FueOptionItem option;
        AppCompatTextView title;
        private final ViewGroup.LayoutParams defaultLayoutParams;
        private final Drawable defaultBackground;

        ViewHolder(View view, boolean isHeader) {
            super(view);
            // The inflated layout's params and background are kept so that recycled rows can be
            // restored after a header was collapsed or an item had a custom background.
            defaultLayoutParams = view.getLayoutParams();
            defaultBackground = view.getBackground();

            this.isHeader = isHeader;
            if (isHeader) {
                title = (AppCompatTextView) view;
            } else {
                option = (FueOptionItem) view;
            }
        }

        void applyBackground(OptionItem item) {
            if (item == null) { return;}

            // A background asset that resolves to a resource wins, and the colour is only a
            // fallback. With neither, the row gets its layout's background back.
            int resId = FileUtils.getResourceByName(itemView.getContext(), item.getBackgroundAsset());

            if (resId != 0) {
                itemView.setBackgroundResource(resId);
            } else if (item.getBackgroundColor() != null) {
                itemView.setBackgroundColor(item.getBackgroundColor().toInt());
            } else {
                itemView.setBackground(defaultBackground);
            }
        }

        void updateHeader(OptionGroup optionGroup) {
            Text t = optionGroup != null ? optionGroup.getTitle() : null;

            if (t != null) {
                title.setText(t.getValue());
                ViewUtils.setFontStyle(title, t.getFontStyle());
                ViewUtils.setPadding(title, t.getPadding());
            }

            // A header is hidden when there is no group or the group asks for it. It is then set
            // to GONE and given zero height. Showing it again puts the original params back, since
            // the holder may be recycled from a hidden header.
            boolean hideHeader = optionGroup == null || optionGroup.isHideHeader();

            itemView.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
            if(hideHeader) {
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .MATCH_PARENT, 0));
            } else if (defaultLayoutParams != null) {
                itemView.setLayoutParams(defaultLayoutParams);
            }
        }
    }
}
