/*
 * Shows each key of the given option-to-content map as a row, in the map's iteration order. Header
 * options use the header layout with uppercased titles and are not clickable. Other options are
 * clickable and highlighted when they match the selected option. Clicks pass the option and its
 * content to the item-selected listener. setSelectedItem stores the choice and rebinds every row
 * so the highlight moves.
 */
package fi.fenravo.kit.sanomakit_controlcenter.adapter;

import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

import java.util.Locale;
import java.util.Map;

public class PrivacySettingsAdapter extends RecyclerView.Adapter<PrivacySettingsAdapter.PrivacySettingHolder> {
    private Map<PrivacyOption, PrivacyContent> contentMap;
    private OnPrivacySettingItemSelectedListener onPrivacySettingItemSelectedListener;
    private PrivacyOption selectedPrivacyOption;

    public PrivacySettingsAdapter(Map<PrivacyOption, PrivacyContent> contentMap, OnPrivacySettingItemSelectedListener onPrivacySettingItemSelectedListener) {
        this.contentMap = contentMap;
        this.onPrivacySettingItemSelectedListener = onPrivacySettingItemSelectedListener;
    }

    @Override
    public PrivacySettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 means header and anything else means content, matching getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.listitem_privacy_header : R.layout.listitem_privacy_content, parent, false);
        return new PrivacySettingHolder(view);
    }

    @Override
    public void onBindViewHolder(PrivacySettingHolder holder, int position) {
        PrivacyContent content = getItem(position);
        PrivacyOption privacyOption = getPrivacyContentForPosition(position);
        // getItem returns null for header options, so null content marks a header row. Its title
        // string resource is uppercased with the default locale.
        if (content == null) {
            String headerText = holder.itemView.getContext().getString(privacyOption.getTitle()).toUpperCase(Locale.getDefault());
            holder.title.setText(headerText);
        } else {
            holder.title.setText(privacyOption.getTitle());
            // The click listener is set only on content rows; headers use a separate view type, so
            // recycled header holders never receive one.
            holder.itemView.setOnClickListener(getPrivacyOnClickListener(privacyOption, content));
            // Background and text color are set on every bind because recycled holders may still
            // show a previous row's selection.
            holder.itemView.setBackgroundResource(selectedPrivacyOption != null && selectedPrivacyOption == privacyOption ? R.color.privacy_list_selection_color : android.R.color.white);
            int color = selectedPrivacyOption != null && selectedPrivacyOption == privacyOption ? R.color.privacy_list_selected_text_color : android.R.color.black;
            // The theme-aware getColor overload exists from API 23 (M); older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.title.setTextColor(holder.itemView.getResources().getColor(color, holder.itemView.getContext().getTheme()));
            } else {
                holder.title.setTextColor(holder.itemView.getResources().getColor(color));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null or empty map, otherwise one row per key, headers included.
        return contentMap == null || contentMap.isEmpty() ? 0 : contentMap.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(getPrivacyContentForPosition(position)) ? 0 : 1;
    }

    private boolean isHeader(PrivacyOption privacyOption) {
        return privacyOption == PrivacyOption.PRIVACY_SETTINGS_HEADER || privacyOption == PrivacyOption.ABOUT_HEADER;
    }

    private PrivacyContent getItem(int position) {
        PrivacyOption option = getPrivacyContentForPosition(position);
        return isHeader(option) ? null : contentMap.get(option);
    }

    /**
     * Walks the key set to the requested index, so each lookup takes time linear in the map size
     * and runs several times per bind. Example: for keys [PRIVACY_SETTINGS_HEADER, LOCATION,
     * TARGETING], position 2 gives TARGETING. A position past the end falls back to
     * PRIVACY_SETTINGS_HEADER.
     */
    private PrivacyOption getPrivacyContentForPosition(int position) {
        int index = 0;
        PrivacyOption privacyOption = PrivacyOption.PRIVACY_SETTINGS_HEADER;
        for (PrivacyOption key : contentMap.keySet()) {
            if (index++ == position) {
                privacyOption = key;
            }
        }
        return privacyOption;
    }

    private View.OnClickListener getPrivacyOnClickListener(final PrivacyOption privacyOption, final PrivacyContent privacyContent) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored when no listener was supplied.
                if (onPrivacySettingItemSelectedListener == null) {
                    return;
                }
                onPrivacySettingItemSelectedListener.onItemSelected(privacyOption, privacyContent);
            }
        };
    }

    /**
     * Rebinding all rows removes the highlight from the previously selected row; passing null
     * clears the selection.
     */
    public void setSelectedItem(PrivacyOption privacyOption) {
        selectedPrivacyOption = privacyOption;
        notifyDataSetChanged();
    }

    public class PrivacySettingHolder extends RecyclerView.ViewHolder {
        AppCompatTextView title;

        public PrivacySettingHolder(View itemView) {
            super(itemView);
            // Both row layouts must contain an AppCompatTextView with id title, or this cast or
            // later setText calls fail.
            title = (AppCompatTextView) itemView.findViewById(R.id.title);
        }
    }

    public interface OnPrivacySettingItemSelectedListener {
        void onItemSelected(PrivacyOption privacyOption, PrivacyContent privacyContent);
    }
}
