/*
 * Shows one page of feature entries as a vertical list and starts the chosen screen when an entry
 * is tapped. The view is inflated once in onCreateView, but the list is rebuilt on every onResume:
 * the RecyclerView is looked up, and getData supplies the entries for this page by reading the
 * "id" argument and passing it to MainActivity.getData. Madapter binds the entries into ViewHolder
 * rows and is wrapped in a RecycleFooterAdapter that appends a footer view. Entries that need a
 * check are routed through the hosting MainActivity's validate before the target screen opens.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.RecycleFooterAdapter;

import java.util.List;

public class MListFragment extends Fragment{
    /**
     * Set in onCreateView and read by initView, so onResume relies on onCreateView having run
     * first.
     */
    View root;
    private RecyclerView recycleview;
    private RecycleFooterAdapter adapter;

    public MListFragment(){

    }

    /**
     * Reads the "id" argument as a string and parses it with Integer.valueOf, so a missing or
     * non-numeric value throws. The parsed number picks the entry list: 0 and 1 pick their own
     * lists, and any other number picks the third.
     */
    public List<MainActivity.bea> getData(){
        Logger.e("fdsa",this.getContext().toString()+Integer.valueOf(this.getArguments().getString("id")));
        return MainActivity.getData(this.getContext(),Integer.valueOf(this.getArguments().getString("id")));
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root =inflater.inflate(R.layout.frlist,container,false );
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the view lookup, the layout manager, the data and both adapters
        // are built again each time the page returns to the foreground.
        initView();

        recycleview.setLayoutManager(new LinearLayoutManager(this.getContext()));
        adapter = new RecycleFooterAdapter(new Madapter(this.getContext(),getData()));

        recycleview.setAdapter(adapter);
        // The footer is inflated against the RecyclerView with attachToRoot false, so it gets the
        // list's layout params without being added as a child directly.
        adapter.setFooterview(LayoutInflater.from(this.getContext()).inflate(R.layout.footer, recycleview, false));

    }

    private void initView(){
        recycleview = root.findViewById(R.id.recycleview);
    }
    /**
     * Caches the child views of one main_item row so binding does not repeat findViewById.
     */
    static  class ViewHolder extends RecyclerView.ViewHolder{
        FrameLayout mLay;
        RelativeLayout mLayContent;
        TextView mTitle;
        TextView mHint;
        ImageView mSrc;
        TextView mBdz;

        ViewHolder(View v) {
            super(v);
            initView(v);
        }

        private void initView(View v) {
            mLay = v.findViewById(R.id.lay);
            mLayContent = v.findViewById(R.id.lay_content);
            mTitle = v.findViewById(R.id.title);
            mHint = v.findViewById(R.id.hint);
            mSrc = v.findViewById(R.id.src);
            mBdz = v.findViewById(R.id.bdz);
        }
    }

    /**
     * Binds entries into ViewHolder rows; getItemCount treats a null list as empty.
     */
    private class Madapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        List<MainActivity.bea> data;
        Context context;
        public Madapter(Context context,List<MainActivity.bea> data){
            this.context = context;
            this.data = data;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(context).inflate(R.layout.main_item,parent,false);
            // Sizes the cyy child from the screen width using integer math, with the
            // multiplication done before the division. For example, a screenwidth of 1080 gives a
            // width of 1080*333/360 = 999 and a height of 1080*67/360 = 201.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.findViewById(R.id.cyy).getLayoutParams();
            layoutParams.width = (App.PhoneInfo.screenwidth * 333/360);
            layoutParams.height = (App.PhoneInfo.screenwidth * 67/360);
            v.findViewById(R.id.cyy).setLayoutParams(layoutParams);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder mHolder = (ViewHolder) holder;
            MainActivity.bea item = data.get(position);

            // Only entries that are enabled and carry an Intent become visible, tappable rows.
            if (item.isEnable() && item.getUrl() != null) {
                mHolder.mLayContent.setAlpha(1f);
                mHolder.mBdz.setVisibility(View.GONE);
                mHolder.mLay.setOnClickListener(v -> {
                    // Entries without the validate flag start directly; the others go through
                    // MainActivity.validate, which runs the start callback only once that check
                    // passes.
                    if (!item.isValidate()) {
                        context.startActivity(item.getUrl());
                    } else {
                        ((MainActivity) MListFragment.this.getActivity()).validate(() -> context.startActivity(item.getUrl()));
                    }
                });
                // Holders are recycled, so a row that was hidden with zero size must get its
                // visibility and size restored here.
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                holder.itemView.setVisibility(View.VISIBLE);
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                mHolder.mLayContent.setAlpha(0.3f);
                mHolder.mBdz.setText(item.getZhegai());
                mHolder.mBdz.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                // Disabled rows are collapsed to GONE with width and height 0, so they take no
                // space in the list. The alpha and bdz text set just above are therefore not
                // visible.
                holder.itemView.setVisibility(View.GONE);
                layoutParams.width = 0;
                layoutParams.height = 0;
            }

            // A src of 0 means the entry has no icon, so the image view is hidden. The else branch
            // is needed so that a recycled row does not keep an old icon.
            if (item.getSrc() != 0) {
                mHolder.mSrc.setVisibility(View.VISIBLE);
                mHolder.mSrc.setImageResource(item.getSrc());
            } else {
                mHolder.mSrc.setVisibility(View.GONE);
            }

            mHolder.mTitle.setText(item.getTag());
            mHolder.mHint.setText(item.getHint());
            mHolder.mLayContent.setBackgroundResource(item.getBac());
        }

        @Override
        public int getItemCount() {
            return data!=null?data.size():0;
        }
    }
}
