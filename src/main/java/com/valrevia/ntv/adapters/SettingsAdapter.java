/*
 * Builds a fixed settings screen for a RecyclerView from section headers, tappable action rows and
 * a footer line. The constructor calls initSettingsItems once, and the mail row's text is read
 * from the shared DataManager config, so that config must be loaded before the adapter is made.
 * Each item's type is used directly as its view type. Headers and the footer share one layout,
 * while action rows get an icon and report taps through OnClickListener. The caller reads the
 * tapped row's action with getItem to decide what to open.
 */
package com.valrevia.ntv.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevia.ntv.R;
import com.valrevia.ntv.utility.DataManager;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types; each SettingsItem stores one of these as its own type.
     */
    final public static int TYPE_ITEM=1;
    final public static int TYPE_HEADER=2;
    final public static int TYPE_FOOTER=3;

    /**
     * Actions attached to item rows; headers and the footer keep action 0, which matches none of
     * these values.
     */
    final public static int ACTION_FACEBOOK=1;
    final public static int ACTION_TWITTER=2;
    final public static int ACTION_MAIL=3;

    final public static int ACTION_TERMS =4;
    final public static int ACTION_PRIVACY=5;

    final public static int ACTION_IMPRESUM=6;

    /**
     * One row of the settings list; action stays 0 unless it is set after construction.
     */
    public class SettingsItem{
        public int action;
        public int type;
        public String title;

        public SettingsItem(int type,String title)
        {
            this.type=type;
            this.title=title;
            this.action=0;
        }
    }

    public SettingsAdapter(Context context)
    {
        super();
        // The application context is kept instead of the given one, so the adapter holds no
        // reference to an activity; it is used for inflating rows and loading drawables.
        currentContext=context.getApplicationContext();

        initSettingsItems();
    }

    /**
     * Rebuilds the list from scratch in a fixed order: three header rows, each followed by its
     * action rows, then the footer, which makes ten rows in all. Positions reported by taps index
     * into this order.
     */
    public void initSettingsItems()
    {
        this.list=new ArrayList<>(10);

        SettingsItem social=new SettingsItem(TYPE_HEADER,"SOSYAL MEDYA");
        list.add(social);

        SettingsItem facebookItem=new SettingsItem(TYPE_ITEM,"samplefm");
        facebookItem.action=ACTION_FACEBOOK;
        list.add(facebookItem);

        SettingsItem twitterItem=new SettingsItem(TYPE_ITEM,"samplefm");
        twitterItem.action=ACTION_TWITTER;
        list.add(twitterItem);

        SettingsItem feedback=new SettingsItem(TYPE_HEADER,"GÖRÜŞ VE ÖNERİLER");
        list.add(feedback);

        // The shared instance and its config must be non-null at this point, or construction
        // throws.
        SettingsItem emailItem=new SettingsItem(TYPE_ITEM, DataManager.getSharedInstance().config.supportEmail);
        emailItem.action=ACTION_MAIL;
        list.add(emailItem);

        SettingsItem media=new SettingsItem(TYPE_HEADER,"SAMPLE MEDIA GROUP");
        list.add(media);

        SettingsItem impresum=new SettingsItem(TYPE_ITEM,"Künye");
        impresum.action=ACTION_IMPRESUM;
        list.add(impresum);

        SettingsItem terms=new SettingsItem(TYPE_ITEM,"Kullanım Koşulları");
        terms.action=ACTION_TERMS;
        list.add(terms);

        SettingsItem privacy=new SettingsItem(TYPE_ITEM,"Gizlilik Politikası");
        privacy.action=ACTION_PRIVACY;
        list.add(privacy);

        SettingsItem footerItem=new SettingsItem(TYPE_FOOTER,"2017 Sample FM © tüm hakları saklıdır.");
        list.add(footerItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Headers and the footer use the same layout and holder; only their text differs.
        if (viewType==TYPE_FOOTER || viewType==TYPE_HEADER) {
            View view = LayoutInflater.from(currentContext).inflate(R.layout.settings_header_item, parent, false);

            return new SettingsHeaderFooterViewHolder(view);
        }

        View view = LayoutInflater.from(currentContext).inflate(R.layout.settings_list_item, parent, false);

        SettingsViewHolder settingsViewHolder = new SettingsViewHolder(view);
        // The listener is copied into the holder at creation, so it must be set before the list is
        // first laid out.
        settingsViewHolder.clickListener=onClickListener;
        return settingsViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (list.size()>0) {
            SettingsItem item = list.get(position);
            if (getItemViewType(position)==TYPE_FOOTER || getItemViewType(position)==TYPE_HEADER) {
                SettingsHeaderFooterViewHolder headerFooterViewHolder = (SettingsHeaderFooterViewHolder)holder;
                headerFooterViewHolder.titleTextView.setText(item.title);
            }
            else {
                SettingsViewHolder settingsViewHolder=(SettingsViewHolder)holder;
                settingsViewHolder.titleTextView.setText(item.title);

                // Only the two social rows show an icon. Every other row hides it explicitly,
                // because a recycled holder may still show an icon from an earlier row.
                if (item.action==ACTION_FACEBOOK) {
                    settingsViewHolder.iconImageView.setVisibility(View.VISIBLE);

                    // Resources.getDrawable with a theme exists from API 21 onward; below that the
                    // older single-argument form is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        settingsViewHolder.iconImageView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.icon_facebook, currentContext.getTheme()));
                    } else {
                        settingsViewHolder.iconImageView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.icon_facebook));
                    }
                }
                else if (item.action==ACTION_TWITTER)
                {
                    settingsViewHolder.iconImageView.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        settingsViewHolder.iconImageView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.icon_twitter, currentContext.getTheme()));
                    } else {
                        settingsViewHolder.iconImageView.setImageDrawable(currentContext.getResources().getDrawable(R.drawable.icon_twitter));
                    }
                }
                else
                {
                    settingsViewHolder.iconImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {

        if (this.list!=null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {

        // There is no bounds check here, so the position must come from the RecyclerView or lie
        // within the ten rows.
        return list.get(position).type;
    }

    public void setOnClickListener(OnClickListener listener){
        onClickListener=listener;
    }

    /**
     * Returns the row at a tapped position so the caller can switch on its action; header and
     * footer rows return action 0.
     */
    public SettingsItem getItem(int position)
    {
        return list.get(position);
    }

    static class SettingsHeaderFooterViewHolder extends RecyclerView.ViewHolder {

        public SettingsHeaderFooterViewHolder(View itemView) {
            super(itemView);

            this.titleTextView=itemView.findViewById(R.id.settingsHeaderTitleTextView);
        }

        public TextView titleTextView;
    }

    /**
     * Holder of an action row; a tap anywhere on the row passes its layout position to the
     * adapter's listener.
     */
    static class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SettingsViewHolder(View itemView) {
            super(itemView);

            this.iconImageView=itemView.findViewById(R.id.iconImageView);
            this.titleTextView=itemView.findViewById(R.id.settingsTitleTextView);
            this.gotoImageView=itemView.findViewById(R.id.settingsGoImageView);

            itemView.setOnClickListener(this);
        }

        public ImageView iconImageView;
        public TextView titleTextView;
        public AppCompatImageView gotoImageView;

        public OnClickListener clickListener;

        @Override
        public void onClick(View v) {
            if(clickListener != null){
                clickListener.onClick(v,getLayoutPosition());
            }
        }
    }

    Context currentContext;
    ArrayList<SettingsItem> list;

    // onClickListener
    OnClickListener onClickListener;
    public interface OnClickListener{
        public void onClick(View view,int position);
    }


}
