/*
 * Builds a filter panel: a FrameLayout holding a RecyclerView with a single row. That row's holder
 * inflates filter_desktop_list and fills it with checkbox rows taken from
 * FilterListResourceManager lists, and which rows appear depends on the tab passed to the
 * constructor. Each checkbox starts from a default SharedPreferences value whose key ends with "_"
 * plus the tab. The starting value and every later toggle are written into static fields of
 * MainActivity, together with MainActivity.tab. Tab 1 shows play area, players, category, price
 * and genre; tab 0 shows headsets, price and genre, plus a controller list that is built but
 * hidden. The list and its holder are built in onAttachedToWindow, so no preference is read for
 * the checkboxes until the view is attached.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.vpc.MainActivity;
import com.htc.vpc.R;
import com.htc.vpc.facade.FacadeManager;
import com.htc.vpc.facade.cms.CmsFacade;
import com.htc.vpc.facade.cms.CmsFilter;
import com.htc.vpc.ui.util.CommonUtil;
import com.htc.vpc.utils.i18n.FilterListResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tab chosen at construction picks the layout branch in FilterHolder and also the preference
 * key suffix, so instances for different tabs keep their saved selections apart.
 */
public class FilterList extends FrameLayout {

    /**
     * Null until the view is first attached, and replaced with a new instance on every attach.
     */
    private RecyclerView mRecyclerView;
    private CmsFilter    mCmsFilter;
    private String[]     mAppIds;
    private CommonUtil.AppType mAppType;
    private Fragment mFragment;
    /**
     * The int and string getters below reassign this to the default preferences before reading;
     * getPlayValues and getFreeValues read through a local instead.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Only 0 and 1 select a branch in FilterHolder; any other value leaves the row as the bare
     * inflated layout. It also ends every preference key, e.g. category index 2 on tab 1 reads
     * category_2_1.
     */
    int tab;


    /**
     * Before the first attach there is no RecyclerView, so this does nothing. After it, the single
     * row is rebound, and since onBindViewHolder is empty no checkbox changes.
     */
    public void notifyDataSetChanged() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void setFragment(Fragment fragment){
        mFragment = fragment;
    }

    /**
     * Runs updateData at once, which branches on mAppType, so setAppType decides which branch runs
     * only if it is called before this.
     */
    public void setFilter(CmsFilter cmsFilter) {
        this.mCmsFilter = cmsFilter;
        updateData();
    }

    public void setAppType(CommonUtil.AppType appType){
        mAppType = appType;
    }

    public void updateData() {
        CmsFacade cmsFacade = (CmsFacade) FacadeManager.get(getContext(), 1);
        if (mAppType == CommonUtil.AppType.MOBILEVR) {
            if (mAppIds == null && mCmsFilter != null) {
            }
        } else {
            if (mAppIds == null && mCmsFilter != null) {
            }
        }
    }

    /**
     * loadSavedPreferences runs before tab is assigned, but it only fetches the default
     * preferences, which do not depend on tab.
     */
    public FilterList(Context context,int tab) {
        super(context);
        loadSavedPreferences();
        this.tab=tab;
    }

    /**
     * Clears the whole default preference file, not just this view's keys, so saved filter state
     * for every tab goes along with anything else stored there; commit writes synchronously.
     */
    static public void clearPreferences(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        sharedPrefsEditor.clear().commit();
    }

    @Override
    protected void onAttachedToWindow() {
        // Each attach builds a fresh RecyclerView and adapter and adds it as a child. This is
        // where the holder is created, reads saved preferences and replaces the MainActivity
        // arrays, rather than in the constructor.
        super.onAttachedToWindow();
        this.mRecyclerView = new RecyclerView(getContext());
        this.mRecyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRecyclerView.setBackgroundResource(R.color.colorPrimaryLight);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter reports one item, so the list holds a single FilterHolder carrying the whole
        // filter form.
        FliterAdapter fliterAdapter=new FliterAdapter();
        mRecyclerView.setAdapter(fliterAdapter);

        addView(mRecyclerView);
    }


    // Restore preferences
    private void loadSavedPreferences() {
        mSharedPreferences =  PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    /**
     * onBindViewHolder is empty because FilterHolder wires every view in its constructor; binding
     * adds nothing per position.
     */
    public class FliterAdapter extends RecyclerView.Adapter<FilterHolder> {

        @Override
        public FilterHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
            // Inflated with the parent for layout params but not attached, since RecyclerView
            // attaches item views itself.
            View itemHolder = li.inflate(R.layout.filter_desktop_list, viewGroup, false);
            FilterHolder filterHolder = new FilterHolder(itemHolder);
            return filterHolder;
        }

        @Override
        public void onBindViewHolder(FilterHolder filterHolder, final int i) {
        }

        @Override
        public int getItemCount() {
            // One row: the entire filter form is a single item.
            return 1;
        }
    }

    /**
     * Reads the outer tab field, so the branch taken depends on the FilterList constructor
     * argument. tv_genre_info and checkBox are reassigned for each generated row and end up
     * pointing at the last one built; each listener uses its own captured index instead.
     */
    public class FilterHolder extends RecyclerView.ViewHolder {


        private TextView tv_genre_info,tv_area,tv_player,tv_category,tv_genre,tv_content,tv_head;
        private TextView tv_single,tv_multi,tv_free,tv_paid;

        private LinearLayout item_play,play_single, category_ll,paid_content,item_head,all;

        private RelativeLayout single_ll,multi_ll,free_ll,paid_ll;
        private CheckBox cb_single,cb_multi,cb_free,cb_paid;
        private CheckBox checkBox;


        public FilterHolder(View itemView) {
            super(itemView);
            if(tab==1) {
                all = (LinearLayout) itemView.findViewById(R.id.all);

                item_play = (LinearLayout) itemView.findViewById(R.id.play_seated);
                play_single = (LinearLayout) itemView.findViewById(R.id.play_single);
                paid_content = (LinearLayout) itemView.findViewById(R.id.paid_content);
                category_ll = (LinearLayout) itemView.findViewById(R.id.category);
                single_ll = (RelativeLayout) itemView.findViewById(R.id.single_ll);
                // This branch makes all four single, multi, free and paid rows visible; tab 0
                // shows only single_ll and multi_ll and reuses them for price.
                single_ll.setVisibility(View.VISIBLE);
                multi_ll = (RelativeLayout) itemView.findViewById(R.id.multi_ll);
                multi_ll.setVisibility(View.VISIBLE);
                free_ll = (RelativeLayout) itemView.findViewById(R.id.free_ll);
                free_ll.setVisibility(View.VISIBLE);
                paid_ll = (RelativeLayout) itemView.findViewById(R.id.paid_ll);
                paid_ll.setVisibility(View.VISIBLE);
                tv_area = (TextView) itemView.findViewById(R.id.item_play);
                tv_area.setVisibility(View.VISIBLE);
                tv_area.setText(R.string.narrow);

                tv_player = (TextView) itemView.findViewById(R.id.item_num);
                tv_player.setVisibility(View.VISIBLE);
                tv_player.setText(R.string.narrow_player);

                tv_single = (TextView) itemView.findViewById(R.id.tv_single);
                tv_single.setText(R.string.singleplayer);

                tv_multi = (TextView) itemView.findViewById(R.id.tv_multi);
                tv_multi.setText(R.string.multipleplayer);

                tv_category = (TextView) itemView.findViewById(R.id.item_category);
                tv_category.setVisibility(View.VISIBLE);
                tv_category.setText(R.string.category);

                tv_genre = (TextView) itemView.findViewById(R.id.item_genre);
                tv_genre.setVisibility(View.VISIBLE);
                tv_genre.setText(R.string.genre);


                tv_content = (TextView) itemView.findViewById(R.id.item_content);
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(R.string.price);


                tv_free = (TextView) itemView.findViewById(R.id.tv_free);
                tv_free.setText(R.string.free);
                tv_paid = (TextView) itemView.findViewById(R.id.tv_paid);
                tv_paid.setText(R.string.paid);

                FilterListResourceManager mFilterListResourceManager = FilterListResourceManager.getInstance(getContext());
                // Each list maps a label to a value. The keySet order gives each label its index,
                // which is also the slot in the matching MainActivity array and the index in its
                // preference key. Saved selections line up with labels only while that order stays
                // the same.
                String[] genre_items = mFilterListResourceManager.getGenresList().keySet().toArray(new String[0]);
                String[] play_area_items = mFilterListResourceManager.getPlayAreaSystemList().keySet().toArray(new String[0]);
                String[] category_items = mFilterListResourceManager.getCategoriesList().keySet().toArray(new String[0]);
                HashMap<String,Integer> play_item=mFilterListResourceManager.getNumberOfPlayersList();
                // A value of 1 labels the single player entry, anything else the multiplayer one
                for(Map.Entry<String,Integer> play_items:play_item.entrySet()){
                    if(play_items.getValue()==1)
                        tv_single.setText(play_items.getKey());
                    else
                        tv_multi.setText(play_items.getKey());

                }

                // Play areas are stored as strings: only the exact, case-sensitive "check" means
                // selected; anything else, including the default "not check", means not selected.
                List<String> savedAreaValues = getPlayAreaValues(play_area_items.length);

                // A new array replaces any earlier one each time a holder is built, sized to the
                // current number of play areas, and every slot is then set from the saved value.
                MainActivity.playarea = new boolean[play_area_items.length];
                for (int areanum = 0; areanum < play_area_items.length; areanum++) {
                    String  savedNumValue = savedAreaValues.get(areanum);
                    LayoutInflater inflaterarea = LayoutInflater.from(getContext());
                    View areaview = inflaterarea.inflate(R.layout.fliter_item, null);
                     tv_genre_info = (TextView) areaview.findViewById(R.id.tv_adventure);

                    this.checkBox = (CheckBox) areaview.findViewById(R.id.cb_adventure);
                    checkBox.setChecked(savedNumValue.equals("check"));
                    // A per-iteration copy, so each listener writes its own slot; areanum itself
                    // changes and cannot be captured.
                    int index = areanum;
                    MainActivity.playarea[index] = savedNumValue.equals("check");
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            MainActivity.playarea[index] = isChecked;
                            // Every toggle also records which tab the change came from.
                            MainActivity.tab = tab;
                        }
                    });
                    tv_genre_info.setText(play_area_items[areanum]);
                    // Generated rows are appended under play_seated in list order.
                    item_play.addView(areaview);

                    Log.d("FilterHolder", "areanum=" + areanum);
                }

                 cb_single = (CheckBox) itemView.findViewById(R.id.cb_single);
                 cb_multi = (CheckBox) itemView.findViewById(R.id.cb_multi);
                // The MainActivity flags are seeded from the saved values, as the arrays above
                // are. This restore runs before the listeners are set, so it disables neither box.
                // If both saved flags are true, the later block wins: single_player_0 and
                // single_player_1 both true ends with multi checked and single unchecked.
                MainActivity.singleisCheck = getPlayValues(0);
                MainActivity.multiisCheck = getPlayValues(1);
                if(getPlayValues(0)){
                    cb_single.setChecked(true);
                    cb_multi.setChecked(false);
                }

                // Trace with multi checked when the user checks single: singleisCheck becomes true
                // and multi is disabled. Unchecking multi then fires its listener, which sets
                // multiisCheck false and re-enables single. If multi was already unchecked,
                // setChecked(false) changes nothing and fires no listener.
                cb_single.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MainActivity.singleisCheck = isChecked;
                        MainActivity.tab = tab;
                        if(isChecked){
                            cb_multi.setEnabled(false);
                            cb_multi.setChecked(false);
                        }else{
                            cb_multi.setEnabled(true);
                        }

                    }
                });
                // cb_single's listener is already attached here, so clearing a restored single
                // check fires it: singleisCheck becomes false and cb_multi is enabled. With both
                // saved flags true, this ends with singleisCheck false and multiisCheck true.
                if(getPlayValues(1)){
                    cb_multi.setChecked(true);
                    cb_single.setChecked(false);
                }

                // Mirrors the single listener: checking multi disables and clears single, and
                // unchecking multi re-enables single.
                cb_multi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MainActivity.multiisCheck = isChecked;
                        MainActivity.tab = tab;
                        if(isChecked){
                            cb_single.setEnabled(false);
                            cb_single.setChecked(false);
                        }else{
                            cb_single.setEnabled(true);
                        }
                    }
                });

                cb_free = (CheckBox) itemView.findViewById(R.id.cb_free);
                cb_paid = (CheckBox) itemView.findViewById(R.id.cb_paid);
                // Same pattern as the player pair, using the keys free_0_ and free_1_ plus the
                // tab.
                MainActivity.freeisCheck = getFreeValues(0);
                MainActivity.paidisCheck = getFreeValues(1);
                if(getFreeValues(0)){
                    cb_free.setChecked(true);
                    cb_paid.setChecked(false);
                }
                cb_free.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MainActivity.freeisCheck = isChecked;
                        MainActivity.tab = tab;
                        if(isChecked){
                            cb_paid.setEnabled(false);
                            cb_paid.setChecked(false);
                        }else{
                            cb_paid.setEnabled(true);
                        }
                    }
                });
                // cb_free's listener is attached before this block, so clearing a restored free
                // check here fires it, setting freeisCheck false and enabling cb_paid.
                if(getFreeValues(1)){
                    cb_paid.setChecked(true);
                    cb_free.setChecked(false);
                }

                cb_paid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MainActivity.paidisCheck = isChecked;
                        MainActivity.tab = tab;
                        if(isChecked){
                            cb_free.setEnabled(false);
                            cb_free.setChecked(false);
                        }else{
                            cb_free.setEnabled(true);
                        }
                    }
                });
                // Categories use ints: 1 is selected, and anything else, including the default 0,
                // is not.
                int[] savedCateValues = getCategoryValues(category_items.length);
                MainActivity.cate = new boolean[category_items.length];
                for (int cateno = 0; cateno < category_items.length; cateno++) {
                    int savedNumValue = savedCateValues[cateno];
                    LayoutInflater inflaterx = LayoutInflater.from(getContext());
                    View allview = inflaterx.inflate(R.layout.fliter_item, null);
                    tv_genre_info = (TextView) allview.findViewById(R.id.tv_adventure);

                    this.checkBox = (CheckBox) allview.findViewById(R.id.cb_adventure);
                    checkBox.setChecked((savedNumValue == 1));
                    int index = cateno;
                    MainActivity.cate[index] = savedNumValue == 1;
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            MainActivity.cate[index] = isChecked;
                            MainActivity.tab = tab;
                        }
                    });
                    tv_genre_info.setText(category_items[cateno]);
                    // Category rows go under the category container.
                    category_ll.addView(allview);
                    Log.d("FilterHolder", "num=" + cateno);
                }
                // Tab 1 keeps genre choices in MainActivity.genre with genre_ keys. Tab 0 stores
                // the same genre labels in MainActivity.adventure under adventure_ keys, so each
                // tab keeps its own genre selections.
                int[] saved_values = getGenreValues(genre_items.length);
                MainActivity.genre = new boolean[genre_items.length];

                for (int num=0;num<genre_items.length;num++){
                    int savedNumValue = saved_values[num];
                    LayoutInflater inflaterx = LayoutInflater.from(getContext());
                    View allview=inflaterx.inflate(R.layout.fliter_item,null);
                    tv_genre_info=(TextView)allview.findViewById(R.id.tv_adventure);

                    this.checkBox=(CheckBox)allview.findViewById(R.id.cb_adventure);
                    checkBox.setChecked((savedNumValue == 1));
                    int index=num;
                    MainActivity.genre[index]=savedNumValue==1;
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            MainActivity.genre[index] = isChecked;
                            MainActivity.tab = tab;
                        }
                    });
                    tv_genre_info.setText(genre_items[num]);
                    // Genre rows are appended under the all container.
                    all.addView(allview);
                    Log.d("FilterHolder","num="+num);
                }

            }else if(tab==0){
                // Tab 0 branch: headsets, a hidden controller block, price and genre.
                item_play=(LinearLayout)itemView.findViewById(R.id.play_seated);
                all=(LinearLayout)itemView.findViewById(R.id.all);

                item_head=(LinearLayout)itemView.findViewById(R.id.play_head);
                single_ll=(RelativeLayout)itemView.findViewById(R.id.single_ll);
                single_ll.setVisibility(View.VISIBLE);
                multi_ll=(RelativeLayout)itemView.findViewById(R.id.multi_ll);
                multi_ll.setVisibility(View.VISIBLE);

                tv_head=(TextView)itemView.findViewById(R.id.item_head);
                tv_head.setVisibility(View.VISIBLE);
                tv_head.setText(R.string.platform);

                tv_area = (TextView) itemView.findViewById(R.id.item_play);
                tv_area.setVisibility(View.VISIBLE);
                tv_area.setText(R.string.controller);

                // Here the item_num header and the tv_single and tv_multi labels are reused for
                // the price filter, and the player checkboxes serve as free and paid below.
                tv_content=(TextView)itemView.findViewById(R.id.item_num);
                tv_content.setVisibility(View.VISIBLE);
                tv_content.setText(R.string.price);

                tv_free=(TextView)itemView.findViewById(R.id.tv_single);
                tv_free.setText(R.string.free);
                tv_paid=(TextView)itemView.findViewById(R.id.tv_multi);
                tv_paid.setText(R.string.paid);

                tv_genre=(TextView)itemView.findViewById(R.id.item_genre);
                tv_genre.setVisibility(View.VISIBLE);
                tv_genre.setText(R.string.genre);

                FilterListResourceManager mFilterListResourceManager=FilterListResourceManager.getInstance(getContext());
                String[] head_items =mFilterListResourceManager.getRuntimeHeadsetsList().keySet().toArray(new String[0]);
                String[] genre_item = mFilterListResourceManager.getGenresList().keySet().toArray(new String[0]);
                String[] controller = mFilterListResourceManager.getControlCapabilitiesList().keySet().toArray(new String[0]);


                // A saved value is read for every headset, including ones the loop below skips.
                int[] savedHeadsetValues = getHeadValues(head_items.length);
                HashMap<String,Integer> headSetMap=mFilterListResourceManager.getRuntimeHeadsetsList();
                boolean isDaydreamphone= CommonUtil.isDaydreamPhone(getContext());
                boolean isLinkPhone=CommonUtil.isLinkPhone(getContext());

                // Skipped headsets keep the default false in their slot: a type 3 headset at index
                // 2 leaves headset[2] false even if headset_2_0 holds 1.
                MainActivity.headset = new boolean[head_items.length];
                // Headset type 1 needs a Daydream phone, type 2 a Link phone, type 3 is never listed
                for(int headsetnum=0;headsetnum<head_items.length;headsetnum++){
                    int savedHeadsetValue = savedHeadsetValues[headsetnum];
                    // Each lookup uses a key taken from headSetMap itself, so it finds an Integer
                    // to compare.
                    if(isDaydreamphone||headSetMap.get(head_items[headsetnum])!=1) {
                        if(isLinkPhone||headSetMap.get(head_items[headsetnum])!=2) {
                            if (!(headSetMap.get(head_items[headsetnum]) == 3)) {
                                LayoutInflater inflaterHead = LayoutInflater.from(getContext());
                                View headsetview = inflaterHead.inflate(R.layout.fliter_item, null);
                                tv_genre_info = (TextView) headsetview.findViewById(R.id.tv_adventure);

                                this.checkBox = (CheckBox) headsetview.findViewById(R.id.cb_adventure);
                                checkBox.setChecked((savedHeadsetValue==1));
                                int index = headsetnum;
                                MainActivity.headset[index]=savedHeadsetValue==1;
                                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        MainActivity.headset[index] = isChecked;
                                        MainActivity.tab = tab;

                                    }
                                });
                                tv_genre_info.setText(head_items[headsetnum]);
                                // Headset rows go under play_head.
                                item_head.addView(headsetview);

                                Log.d("FilterHolder", "headsetnum=" + headsetnum);
                            }
                        }
                    }
                }
                // Controllers are read, copied into MainActivity.controller and listed under
                // play_seated, but the code right after the loop hides that block and its header.
                // Users cannot toggle them, yet the array still holds the saved values.
                int[] savedControllerValues = getControllerValues(controller.length);
                MainActivity.controller = new boolean[controller.length];
                for(int controllernum=0;controllernum<controller.length;controllernum++){
                    int savedControllerValue = savedControllerValues[controllernum];
                    LayoutInflater inflatercontroller = LayoutInflater.from(getContext());
                    View controllerview = inflatercontroller.inflate(R.layout.fliter_item, null);
                    tv_genre_info = (TextView) controllerview.findViewById(R.id.tv_adventure);

                    this.checkBox = (CheckBox) controllerview.findViewById(R.id.cb_adventure);
                    checkBox.setChecked((savedControllerValue==1));
                    int index = controllernum;
                    MainActivity.controller[index] = savedControllerValue==1;
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            MainActivity.controller[index] = isChecked;
                            MainActivity.tab = tab;
                        }
                    });
                    tv_genre_info.setText(controller[controllernum]);

                    item_play.addView(controllerview);
                    Log.d("FilterHolder", "controllernum=" + controllernum);
                }
                // Hides the controller rows and their header after they are built.
                item_play.setVisibility(View.GONE);
                tv_area.setVisibility(View.GONE);
                // These ids are the player checkboxes of the shared layout, used here as free and
                // paid.
                cb_free = (CheckBox) itemView.findViewById(R.id.cb_single);
                cb_paid = (CheckBox) itemView.findViewById(R.id.cb_multi);
                MainActivity.freeisCheck = getFreeValues(0);
                MainActivity.paidisCheck = getFreeValues(1);
                if(getFreeValues(0)){
                    cb_free.setChecked(true);
                    cb_paid.setChecked(false);
                }
                cb_free.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MainActivity.freeisCheck = isChecked;
                        MainActivity.tab = tab;
                        if(isChecked){
                            cb_paid.setEnabled(false);
                            cb_paid.setChecked(false);
                        }else{
                            cb_paid.setEnabled(true);
                        }
                    }
                });
                // As on tab 1, cb_free's listener is attached before this block, so clearing a
                // restored free check sets freeisCheck false and enables cb_paid.
                if(getFreeValues(1)){
                    cb_paid.setChecked(true);
                    cb_free.setChecked(false);
                }
                cb_paid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MainActivity.paidisCheck = isChecked;
                        MainActivity.tab = tab;
                        if(isChecked){
                            cb_free.setEnabled(false);
                            cb_free.setChecked(false);
                        }else{
                            cb_free.setEnabled(true);
                        }
                    }
                });

                // Same int encoding as categories; keys start with adventure_ and end with _0 on
                // this tab.
                int[] saved_values = getAdventureValues(genre_item.length);
                MainActivity.adventure = new boolean[genre_item.length];

                for (int num=0;num<genre_item.length;num++){
                    int savedNumValue =  saved_values[num];
                    LayoutInflater inflaterx = LayoutInflater.from(getContext());
                    View allview=inflaterx.inflate(R.layout.fliter_item,null);
                    tv_genre_info=(TextView)allview.findViewById(R.id.tv_adventure);

                    this.checkBox=(CheckBox)allview.findViewById(R.id.cb_adventure);
                    checkBox.setChecked((savedNumValue==1));
                    int index=num;
                    MainActivity.adventure[index]=savedNumValue==1;
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            MainActivity.adventure[index]=isChecked;
                            MainActivity.tab = tab;
                        }
                    });
                    tv_genre_info.setText(genre_item[num]);
                    all.addView(allview);
                    Log.d("FilterHolder","num="+num);
                }
            }

        }
    }



    /**
     * Returns one int per index, 0 when nothing is stored; num 0 gives an empty array.
     */
    private int[] getCategoryValues(int num) {
        int[] savedValues = new int[num];
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < num; i++) {
            savedValues[i] = mSharedPreferences.getInt("category_" + i + "_" + tab, 0);
        }
        return savedValues;
    }

    private int[] getGenreValues(int num) {
        int[] savedValues = new int[num];
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < num; i++) {
            savedValues[i] = mSharedPreferences.getInt("genre_" + i + "_" + tab, 0);
        }
        return savedValues;
    }

    private int[] getAdventureValues(int num) {
        int[] savedValues = new int[num];
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < num; i++) {
            savedValues[i] = mSharedPreferences.getInt("adventure_" + i + "_" + tab, 0);
        }
        return savedValues;
    }

    /**
     * Only num 0 and 1 read a key; any other num returns false. The boxed result is unboxed when
     * assigned to the MainActivity flags.
     */
    private Boolean getPlayValues(int num) {
        Boolean savedValues = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (num == 0) {
            savedValues = sharedPreferences.getBoolean("single_player_0_" + tab, false);
        } else if(num == 1){
            savedValues = sharedPreferences.getBoolean("single_player_1_" + tab, false);
        }
        return savedValues;
    }

    /**
     * Same shape as getPlayValues: only num 0 and 1 read a key, and any other num returns false.
     */
    private Boolean getFreeValues(int num) {
        Boolean savedValues = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (num == 0) {
            savedValues = sharedPreferences.getBoolean("free_0_" + tab, false);
        } else if(num == 1){
            savedValues = sharedPreferences.getBoolean("free_1_" + tab, false);
        }
        return savedValues;
    }

    /**
     * Returns num strings in index order, using "not check" for any missing key.
     */
    private List<String> getPlayAreaValues(int num){
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
         List<String> arealists = new ArrayList<String>();
        for (int i = 0; i < num; i++){
            String[] savedValues  = new String[num];
            savedValues[i] = mSharedPreferences.getString("play_area_" + i + "_" + tab, "not check");
            arealists.add(savedValues[i]);
        }
        return arealists;
    }

    /**
     * Keys have the form headset_ plus index plus _ plus tab, e.g. headset_0_0 for the first
     * headset on tab 0.
     */
    private int[] getHeadValues(int num) {
        int[] savedValues = new int[num];
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < num; i++) {
            savedValues[i] = mSharedPreferences.getInt("headset_" + i + "_" + tab, 0);
        }
        return savedValues;
    }

    /**
     * Controller values live under target_device_ keys: index 1 on tab 0 reads target_device_1_0.
     */
    private int[] getControllerValues(int num) {
        int[] savedValues = new int[num];
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < num; i++) {
            savedValues[i] = mSharedPreferences.getInt("target_device_" + i+ "_" + tab, 0);
        }
        return savedValues;
    }

}
